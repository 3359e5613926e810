/*
 * Shows the current user's saved items in a pull-to-refresh list and, when opened with the
 * IS_SEND_COLLECTION extra set, lets the user pick one to hand back to the caller. onCreate reads
 * the mode, builds the list, then starts loadCollections. Its response goes through
 * bindCollections, which turns server records into PublicMessage rows for the adapter to draw. Two
 * lists run in parallel: collections holds the raw records and messages holds the converted rows,
 * and the item click finds the record by the row's adapter position, so both lists must stay in
 * the same order. Leaving the page stops voice playback and releases video players before
 * finishing.
 */
package com.solratra.weichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solratra.weichat.Logger;
import com.solratra.weichat.R;
import com.solratra.weichat.adapter.CollectionAdapter;
import com.solratra.weichat.audio_x.VoicePlayer;
import com.solratra.weichat.bean.circle.PublicMessage;
import com.solratra.weichat.bean.collection.CollectionEvery;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.ConfirmDialog;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

//收藏
public class MyCollection extends BaseActivity {

    /**
     * True when the caller asked to pick an item to send; it selects adapter collection type 2 and
     * makes item clicks offer a send confirmation.
     */
    private boolean sendMode;

    private SmartRefreshLayout refreshLayout;
    private SwipeRecyclerView recyclerView;
    private CollectionAdapter adapter;
    /**
     * Rows shown by the adapter; this same instance is handed to the adapter and then cleared and
     * refilled in place on each successful load.
     */
    private List<PublicMessage> messages;
    /**
     * Raw records from the last bound load, in the same order as messages; null until the first
     * successful load reaches bindCollections.
     */
    private List<CollectionEvery> collections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_activity_my_collection);
        // The extra defaults to false, so a launch without it opens in plain browsing mode.
        if (getIntent() != null) {
            sendMode = getIntent().getBooleanExtra("IS_SEND_COLLECTION", false);
        }

        // Must exist before initViews, because the adapter is constructed around this list
        // instance.
        messages = new ArrayList<>();
        initTitleBar();
        initViews();
        loadCollections();
    }

    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.collection);
    }

    @Override
    public void onBackPressed() {
        exitPage();
        super.onBackPressed();
    }

    private void exitPage() {
        // Stops any voice clip and releases video players started from list rows, so playback does
        // not continue after the page closes.
        VoicePlayer.getInstance().stop();
        JCVideoPlayer.releaseAllVideos();
        finish();
    }

    private void initViews() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));// 布局管理器。
        adapter = new CollectionAdapter(this, coreManager, messages);
        // Type 2 is used for send mode and 1 for browsing; what each value changes is decided
        // inside CollectionAdapter.
        if (sendMode) {
            adapter.setCollectionType(2);
        } else {
            adapter.setCollectionType(1);
        }

        // Pull-to-refresh reruns the same full load; the response and error callbacks both end the
        // refresh animation.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            loadCollections();
        });

        recyclerView.setAdapter(adapter);
        // Outside send mode a click does nothing here.
        adapter.setOnItemClickListener(holder -> {
            if (sendMode) {
                int position = holder.getAdapterPosition();
                // The holder's adapter position indexes collections directly, which relies on
                // bindCollections adding one row per record in record order.
                final CollectionEvery collection = collections.get(position);
                if (collection != null) {
                    // 转发
                    ConfirmDialog dialog = new ConfirmDialog(MyCollection.this);
                    dialog.setContent(null, getString(R.string.tip_confirm_send), null, null, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent();
                            // The chosen raw record is serialized to JSON under "data" and
                            // returned with RESULT_OK before the page closes.
                            intent.putExtra("data", JSON.toJSONString(collection));
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                } else {
                    Logger.log();
                    ToastUtil.showToast(context, R.string.tip_server_error);
                }
            }
        });
    }

    /**
     * 获取收藏列表
     */
    public void loadCollections() {
        // The loading dialog is dismissed in both onResponse and onError.
        LoadingDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("access_token", coreManager.getSelfStatus().accessToken);
        map.put("userId", coreManager.getSelf().getUserId());

        HttpUtils.get().url(coreManager.getConfig().collectionListUrl).params(map)
                .build().execute(new ListCallback<CollectionEvery>(CollectionEvery.class) {
            @Override
            public void onResponse(ArrayResult<CollectionEvery> result) {
                LoadingDialog.dismiss();

                // The refresh animation ends whatever the outcome; a result code other than 1 or
                // null data leaves the current list as it is, with no message.
                refreshLayout.finishRefresh();
                if (result.getResultCode() == 1) {
                    if (result.getData() != null) {
                        // Cleared only when new rows came, so bindCollections appends to an empty
                        // list, and a refused refresh keeps the rows shown and their collections.
                        messages.clear();
                        bindCollections(result.getData());
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // Network failure keeps the existing rows and only shows a toast.
                LoadingDialog.dismiss();
                refreshLayout.finishRefresh();
                ToastUtil.showNetError(MyCollection.this.context);
            }
        });
    }

    /**
     * Appends one PublicMessage per record to messages and then pushes the list to the adapter.
     * Server types map to body types as 5 text to 1, 1 image to 2, 4 voice to 3, 2 video to 4 and
     * 3 file to 5; any other type gets a body with only its text set. Callers must clear messages
     * first, or the rows would stop lining up with collections.
     */
    public void bindCollections(List<CollectionEvery> data) {
        this.collections = data;
        for (int i = 0; i < data.size(); i++) {
            CollectionEvery every = data.get(i);
            PublicMessage message = new PublicMessage();
            // Every row shows the current user as its author, the record's creation time, and the
            // record's emojiId as its message id.
            message.setUserId(coreManager.getSelf().getUserId());
            message.setNickName(coreManager.getSelf().getNickName());
            message.setTime(data.get(i).getCreateTime());
            message.setMessageId(every.getEmojiId());
            message.setFileName(every.getFileName());

            // Keeps only the part after the last '/', so "a/b/c.pdf" becomes "c.pdf"; a name with
            // no slash stays whole because lastIndexOf gives -1 and substring starts at 0. A null
            // name throws here and the catch stores null.
            String url = every.getFileName();
            try {
                message.setFileName(url.substring(url.lastIndexOf('/') + 1));
            } catch (Exception e) {
                message.setFileName(url);
            }

            message.setEmojiId(data.get(i).getEmojiId());

            PublicMessage.Body body = new PublicMessage.Body();
            body.setText(every.getCollectContent());
            // Text records carry their content in msg, so it is copied into collectContent, which
            // also changes the record returned in send mode, and then into the body.
            if (every.getType() == 5) {
                body.setType(1);// 文本
                every.setCollectContent(every.getMsg());
                body.setText(every.getCollectContent());
            } else if (every.getType() == 1) {
                body.setType(2);// 图片
                List<PublicMessage.Resource> list = new ArrayList<>();
                // originalUrl
                String picUrl = every.getUrl();
                if (!TextUtils.isEmpty(picUrl)) {
                    // The url may hold several image addresses joined by commas, so "x,y" gives
                    // two resources; an empty or null url gives an empty image list.
                    String[] pics = picUrl.split(",");
                    for (String pic : pics) {
                        PublicMessage.Resource resource = new PublicMessage.Resource();
                        resource.setOriginalUrl(pic);
                        list.add(resource);
                    }
                }
                body.setImages(list);
            } else if (every.getType() == 4) {
                body.setType(3);// 声音
                List<PublicMessage.Resource> list = new ArrayList<>();
                PublicMessage.Resource resource = new PublicMessage.Resource();
                resource.setLength(every.getFileLength());
                resource.setSize(every.getFileSize());
                resource.setOriginalUrl(every.getUrl());
                list.add(resource);
                body.setAudios(list);
            } else if (every.getType() == 2) {
                body.setType(4);// 视频
                List<PublicMessage.Resource> list = new ArrayList<>();
                PublicMessage.Resource resource = new PublicMessage.Resource();
                resource.setOriginalUrl(every.getUrl());
                resource.setLength(every.getFileLength());
                resource.setSize(every.getFileSize());
                list.add(resource);
                body.setVideos(list);
            } else if (every.getType() == 3) {
                body.setType(5);// 文件
                List<PublicMessage.Resource> list = new ArrayList<>();
                PublicMessage.Resource resource = new PublicMessage.Resource();
                resource.setOriginalUrl(every.getUrl());
                resource.setLength(every.getFileLength());
                resource.setSize(every.getFileSize());
                list.add(resource);
                body.setFiles(list);
            }
            message.setBody(body);
            messages.add(message);
        }
        adapter.setData(messages);
    }
}
