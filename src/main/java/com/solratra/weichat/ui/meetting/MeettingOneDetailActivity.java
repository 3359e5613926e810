/*
 * Shows the details of one meeting room, fetched with the roomId extra: name, time, number, host,
 * participant count and a space-separated list of member nicknames. The list first appears in a
 * collapsed view. When the list's measured width exceeds that view's width, a more button appears;
 * tapping it hides the collapsed view and the button and shows the full list in a second view. The
 * recording area always reports that no recording file exists.
 */
package com.solratra.weichat.ui.meetting;

import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.bean.message.MucRoomMember;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.Constants;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class MeettingOneDetailActivity extends BaseActivity {
    private String roomId;
    private  TextView nameText;
    private  TextView timeText;
    private  TextView codeText;
    private  TextView hostText;
    private  TextView countText;
    private TextView memberNames;
    private TextView memberNamesExpanded;
    private ImageView moreImage;
    private TextView audioFileText;
    private ImageView checkImage;
    private  RelativeLayout relativeLayout;
    private MucRoom room;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_one_detail);

        // The id is passed to the server as received, including null when the extra is missing.
        roomId =  getIntent().getStringExtra("roomId");
        initActionBar();
        initView();
        loadRoomDetail(roomId);
    }
    private void initActionBar() {

        getSupportActionBar().hide();
        // The layout's own title bar replaces the hidden action bar, and its left icon closes the
        // screen.
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText("会议详情");
    }
    private void initView() {
        nameText = (TextView) findViewById(R.id.dialog_select_tx);
        timeText = (TextView) findViewById(R.id.cf_audio_time);
        codeText = (TextView) findViewById(R.id.cf_audio_bh);
        hostText = (TextView) findViewById(R.id.cf_audio_zcr);
        countText = (TextView) findViewById(R.id.cf_audio_chr);
        memberNames = (TextView) findViewById(R.id.people_name);
        memberNamesExpanded = (TextView) findViewById(R.id.people_name2);
        moreImage = (ImageView) findViewById(R.id.cf_more_img);
        audioFileText = (TextView) findViewById(R.id.lvyin);
        checkImage = (ImageView) findViewById(R.id.cf_ck);
        relativeLayout =(RelativeLayout) findViewById(R.id.relatively);
        audioFileText.setText("无录音文件");
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanding only goes one way: nothing in this screen shows the collapsed view or
                // the button again.
                moreImage.setVisibility(View.GONE);
                memberNames.setVisibility(View.GONE);
                memberNamesExpanded.setVisibility(View.VISIBLE);

            }
        });

        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("无录音文件");
            }
        });
    }

    private   void loadRoomDetail(String mucRoomId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", mucRoomId);
        params.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);
        HttpUtils.get()
                .url(coreManager.getConfig().ROOM_GET)
                .params(params)
                .build()
                .execute(new BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            MucRoom room = result.getData();
                            nameText.setText(room.getName());
                            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                            // createTime is treated as seconds and scaled to milliseconds before
                            // formatting as month-day hour:minute.
                            String time = sdf.format(new Date(room.getCreateTime() * 1000));
                            timeText.setText("时间："+ time);
                            codeText.setText("编号："+room.getCall());
                            List<MucRoomMember> members = room.getMembers();
                            String hostName="";
                            String membersList="";
                            // Each nickname is followed by a space, so members A and B give "A B
                            // ". With no break in the loop, the host name comes from the last
                            // member matching txtHost, and it stays empty if none matches.
                            for(int i = 0;i<members.size();i++){
                                if(members.get(i).getUserId().equals(room.getTxtHost())) {
                                    hostName=members.get(i).getNickName();
                                }
                                membersList=membersList+members.get(i).getNickName()+" ";
                            }
                            // The (我) marker is added whenever the signed-in user is the host,
                            // even if no member matched and hostName is empty.
                            if(coreManager.getSelf().getUserId().equals(room.getTxtHost())) {
                                hostText.setText("主持人：" + hostName+"(我)");
                            }else{
                                hostText.setText("主持人："+hostName);
                            }
                            countText.setText("参会人："+room.getUserSize()+"人");
                            memberNames.setText(membersList);
                            memberNamesExpanded.setText(membersList);
                            TextPaint paint = memberNames.getPaint();
                            // 测量名单文本宽度，超出显示宽度时显示展开按钮
                            paint.setTextSize(memberNames.getTextSize());
                            // Measured with the view's paint at its own text size, so the width
                            // matches what the collapsed view would draw on one line.
                            int i  = (int) paint.measureText(membersList);
                            memberNames.setText(membersList);
                            // getWidth is the view's laid-out width in pixels. A list wider than
                            // that, say 620 pixels of text in a 500-pixel view, shows the more
                            // button, while a shorter list hides it.
                            if(i>memberNames.getWidth()){
                                moreImage.setVisibility(View.VISIBLE);
                            }else{
                                moreImage.setVisibility(View.GONE);

                            }
                        } else {
                            // A result code other than 1, or a missing room, leaves the fields
                            // unfilled and only shows a data error toast.
                            ToastUtil.showDataError(context);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });
    }

}
