/*
 * Shows the signed-in user's gift transactions as a paged list. loadData asks the giftRecordsUrl
 * endpoint for pages of 25 records and appends them to giftRecords. On the UI thread it then
 * rebuilds displayRecords, adding a synthetic type-4 "system gift" row in front of qualifying
 * records, and passes that list to showList. createViewHolder and onBindViewHolder hand off to
 * createViewHolder2 and bindRecord, which index displayRecords by position, so adapter positions
 * refer to displayRecords and not to giftRecords.
 */
package com.solratra.weichat.ui.me;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.Gift.GiftPackRecord;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseList2Activity;
import com.solratra.weichat.ui.mucfile.DateFormatter;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class MyGiftDetailActivity extends BaseList2Activity {
    private static final String TAG = "MygiftDetailAtivity";
    /**
     * Raw server records gathered across every loaded page; only a page-0 load clears them.
     */
    List<GiftPackRecord> giftRecords = new ArrayList<>();
    /**
     * Derived from giftRecords after each response, including the synthetic rows, and read by
     * bindRecord by adapter position.
     */
    List<GiftPackRecord> displayRecords = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createViewHolder2(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord((GiftRecordViewHolder) holder, position);
    }


    @Override
    public void initView() {
        super.initView();
        getSupportActionBar().hide();
        this.findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                MyGiftDetailActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText("礼物明细");
    }

    @Override
    public void loadData(int pageIndex) {
        // Page 0 means a fresh load, so records gathered earlier are dropped; later pages append
        // to them.
        if (pageIndex == 0) {
            giftRecords.clear();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("pageIndex", "" + pageIndex);
        // This page size has to match the 25 that onResponse checks when it decides whether more
        // pages remain.
        params.put("pageSize", "25");

        HttpUtils.get().url(coreManager.getConfig().giftRecordsUrl)
                .params(params)
                .build()
                .execute(new ListCallback<GiftPackRecord>(GiftPackRecord.class) {
                    @Override
                    public void onResponse(ArrayResult<GiftPackRecord> result) {
                        if (result.getResultCode() == 1)
                            if (result.getData().size() > 0) {
                                for (GiftPackRecord gift : result.getData())
                                    giftRecords.add(gift);
                                // A full page means more may follow: 25 items set hasData true, 12
                                // set it false. A result code other than 1 leaves hasData
                                // unchanged.
                                if (result.getData().size() == 25)
                                    hasData = true;
                                else
                                    hasData = false;
                            } else
                                hasData = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The display list is rebuilt from all accumulated pages each
                                // time, so synthetic rows from earlier responses are not repeated.
                                displayRecords.clear();
                                String userId = coreManager.getSelf().getUserId();
                                for (int i = 0, size = giftRecords.size(); i < size; i++) {
                                    GiftPackRecord temp = giftRecords.get(i);
                                    // Only records with a positive BaoJiCount whose recipient is
                                    // not the current user get an extra row. For example, a record
                                    // with BaoJiCount 3 sent to someone else becomes two rows: a
                                    // type-4 row with count 3, then the record itself.
                                    // Integer.valueOf throws if the user id is not numeric.
                                    if (temp.getBaoJiCount() > 0 && temp.getToUserId() != Integer.valueOf(userId)) {
                                        GiftPackRecord xitong = new GiftPackRecord();
                                        xitong.setCount(temp.getBaoJiCount());
                                        xitong.setUserName("系统赠送");
                                        xitong.setGiftName(temp.getGiftName());
                                        xitong.setSendTime(temp.getSendTime());
                                        // Type 4 is the branch in bindRecord that shows "系统赠送"
                                        // with a plus count.
                                        xitong.setType(4);
                                        displayRecords.add(xitong);
                                        displayRecords.add(temp);
                                    } else
                                        displayRecords.add(temp);
                                }
                                showList(displayRecords);
                            }
                        });
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        // Ends the refresh (and this load) on the rows already shown.
                        showList(displayRecords);
                        ToastUtil.showNetError(MyGiftDetailActivity.this);
                    }
                });
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
    }

    public GiftRecordViewHolder createViewHolder2(ViewGroup parent) {
        View itemView = this.inflater.inflate(R.layout.my_gift_detail_item, parent, false);
        return new GiftRecordViewHolder(itemView);
    }

    public void bindRecord(GiftRecordViewHolder holder, int position) {
        GiftPackRecord record = this.displayRecords.get(position);
        // sendTime is treated as seconds and multiplied by 1000 into milliseconds before it is
        // formatted as month-day hour:minute.
        String time = DateFormatter.format(1000L * Long.valueOf(record.getSendTime()), "MM-dd HH:mm");
        // The flag picks the income or outgoing colour. A type outside 1–4 keeps the empty name
        // and count and the income colour.
        boolean flag = true;
        String s = "";
        String name = "";
        String userId = coreManager.getSelf().getUserId();
        if (record.getType() == 1 || record.getType() == 2) {
            // For types 1 and 2 the direction comes from the recipient. When it is the current
            // user, the row shows the sender and "+count"; otherwise it shows the recipient and
            // "-count".
            if (record.getToUserId() == Integer.valueOf(userId)) {
                name = "TA人赠送（" + record.getUserName() + "）";
                s = "+" + record.getCount();
                flag = true;
            } else {
                name = "赠送TA人（" + record.getToUserName() + "）";
                s = "-" + record.getCount();
                flag = false;
            }
        } else if (record.getType() == 3) {
            name = "兑换元宝";
            s = "-" + record.getCount();
            flag = false;
        } else if (record.getType() == 4) {
            name = "系统赠送";
            s = "+" + record.getCount();
        }

        holder.nameText.setText(name);
        holder.timeText.setText(time);
        holder.countText.setText(s);
        holder.giftNameText.setText(record.getGiftName());
        // The same colour is applied to both the gift name and the count, so the two always match
        // for a row.
        if (flag) {
            holder.giftNameText.setTextColor(-22528);
            holder.countText.setTextColor(-22528);
        } else {
            holder.giftNameText.setTextColor(-60416);
            holder.countText.setTextColor(-60416);
        }
    }

    /**
     * Caches the four text views of my_gift_detail_item so that bindRecord does not look them up
     * on every bind.
     */
    public class GiftRecordViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView countText;
        public TextView giftNameText;

        public GiftRecordViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.textview_name);
            this.timeText = (TextView) itemView.findViewById(R.id.textview_time);
            this.countText = (TextView) itemView.findViewById(R.id.textview_describe);
            this.giftNameText = (TextView) itemView.findViewById(R.id.textview_describe_name);
        }
    }
}
