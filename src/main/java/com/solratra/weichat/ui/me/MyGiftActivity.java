/*
 * Lists the user's gifts in a grid with pull-to-refresh and lets them exchange a chosen number of
 * one gift for currency, minus a service fee. onCreate starts two independent requests. loadGifts
 * fills the grid through bindGifts, which drops gifts with a zero count, and loadTaxRate replaces
 * the default fee rate. Tapping exchange on a gift stores its index in selectedIndex and opens a
 * quantity dialog, where QuantityWatcher keeps the typed count between 1 and the gift's count,
 * switches the plus and minus buttons and recomputes the fee and net total. Confirming calls
 * exchangeGift with the current user as both sender and receiver, and a successful result reloads
 * the list.
 */
package com.solratra.weichat.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cjt2325.cameralibrary.util.LogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solratra.weichat.R;
import com.solratra.weichat.adapter.MyGiftAdapter;
import com.solratra.weichat.bean.Gift.GiftPackRecord;
import com.solratra.weichat.bean.GiftTax;
import com.solratra.weichat.bean.MyGiftBean;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/*
 * 我的礼包
 */
public class MyGiftActivity extends BaseActivity {
    private SmartRefreshLayout refreshLayout;
    private GridView gridView;
    private TextView taxTv;
    private TextView totalTv;
    private TextView serviceFeeTv;
    private MyGiftAdapter adapter;
    /**
     * Replaced as a whole by bindGifts with the filtered list, so every selectedIndex value refers
     * to positions in that filtered order.
     */
    private List<MyGiftBean> gifts = new ArrayList<>();
    private EditText countEdit;
    /**
     * Only one exchange dialog is tracked; showExchangeDialog dismisses the previous one before
     * building a new one.
     */
    private Dialog exchangeDialog;
    /**
     * Position in gifts of the gift both dialogs act on; set by both click callbacks and read by
     * the price, watcher and confirm code.
     */
    private int selectedIndex = 0;
    /**
     * Plus and minus buttons of the current exchange dialog, bound again each time the dialog
     * opens and then enabled or disabled by QuantityWatcher.
     */
    private ImageButton subBtn;
    private ImageButton addBtn;
    /**
     * Rate as a fraction, 0.1 meaning 10%. It is used until loadTaxRate returns the
     * server value; dialogs read whatever is current.
     */
    private Double taxRate = new Double(0.1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_my_gift);
        // 头部
        initTitleBar();
        initViews();
        // 网络请求礼物列表
        loadGifts();
        loadTaxRate();
    }

    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView detailButton = (ImageView) findViewById(R.id.iv_title_right);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyGiftActivity.this, MyGiftDetailActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initViews() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        gridView = (GridView) findViewById(R.id.gridView);
        taxTv = (TextView) findViewById(R.id.exchange_tax_tv);
        // Shown without a percentage until loadTaxRate replaces it with the server rate.
        taxTv.setText("兑换礼物时，需要扣除服务费");
        adapter = new MyGiftAdapter(this, gifts, new MyGiftAdapter.OnGiftClickListener() {
            @Override
            public void onClickExchange(int pos) {
                LogUtil.i("onClickExchange -> " + pos);
                // Stored before the dialog opens, because showExchangeDialog reads the gift at
                // this index for its maximum count and price.
                selectedIndex = pos;
                showExchangeDialog();
            }

            @Override
            public void onClickGift(int pos) {
                LogUtil.i("onClickGift -> " + pos);
                selectedIndex = pos;
                // Sets the selection flag on pos and clears it on every other gift, and removes
                // the highlight from each item view, before the highlight is reapplied to pos
                // alone.
                for (int i = 0; i < gifts.size(); i++) {
                    if (i == pos) {
                        gifts.get(i).setSelect(true);
                    } else {
                        gifts.get(i).setSelect(false);
                    }
                    View itemView = getItemView(i, gridView);
                    if (itemView != null) {
                        adapter.setItemSelected(itemView, false);
                    }
                }
                View itemView = getItemView(pos, gridView);
                if (itemView != null) {
                    adapter.setItemSelected(itemView, true);
                }
            }
        });
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            loadGifts();
        });
        gridView.setAdapter(adapter);
    }

    /**
     * For a position on screen, returns the matching child; for example, with first visible 4 and
     * 6 children, positions 4 to 9 map to children 0 to 5. For any other position, it asks the
     * adapter to build a view with no recycled view passed in.
     */
    private View getItemView(int pos, GridView gridView) {
        int visiblePos = gridView.getFirstVisiblePosition();
        int last = gridView.getChildCount() + visiblePos - 1;
        if (pos >= visiblePos && pos <= last) {
            return gridView.getChildAt(pos - visiblePos);
        }
        return gridView.getAdapter().getView(pos, null, gridView);
    }

    /**
     * 获取礼物列表以及数量
     */
    public void loadGifts() {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        // Page 0 with size 999 asks for the whole list in one request; no further pages are
        // requested.
        params.put("pageIndex", "0");
        params.put("pageSize", "999");
        HttpUtils.get().url(coreManager.getConfig().myGiftListUrl)
                .params(params)
                .build()
                .execute(new ListCallback<MyGiftBean>(MyGiftBean.class) {
                    @Override
                    public void onResponse(ArrayResult<MyGiftBean> result) {
                        refreshLayout.finishRefresh();
                        if (result.getResultCode() == 1) {
                            if (result.getData() != null) {
                                // Sums the counts of all gifts; a total of 0 shows the empty-state
                                // layout in place of the grid. The data is bound either way, so
                                // the adapter always receives the filtered list.
                                int count = 0;
                                for (int i = 0; i < result.getData().size(); i++) {
                                    count += result.getData().get(i).getCount();
                                }
                                if (count == 0) {
                                    findViewById(R.id.gift_null_ll).setVisibility(View.VISIBLE);
                                    findViewById(R.id.gift_mygd).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.gift_null_ll).setVisibility(View.GONE);
                                    findViewById(R.id.gift_mygd).setVisibility(View.VISIBLE);
                                }
                                bindGifts(result.getData());
                            }
                        } else {
                            // On a refused request the grid keeps its previous contents and the
                            // server message is shown.
                            ToastUtil.showToast(context, result.getResultMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        refreshLayout.finishRefresh();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 获取兑换服务费率
     */
    public void loadTaxRate() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        HttpUtils.get().url(coreManager.getConfig().giftTaxUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<GiftTax>(GiftTax.class) {
                    @Override
                    public void onResponse(ObjectResult<GiftTax> result) {
                        Log.d(TAG, "onResponse() called with: result = [" + result + "]");
                        if (result.getResultCode() == 1) {
                            // The server value replaces the default as a fraction; the label
                            // multiplies it by 100 and prints the double, so it appears with a
                            // decimal part such as "10.0".
                            taxRate = result.getData().getGiftTax();
                            taxTv.setText("兑换礼物时，需要扣除" + taxRate * 100 + "%服务费");
                        } else {
                            // On a refused or failed request the previous rate stays in use for
                            // all fee calculations.
                            ToastUtil.showToast(context, "税率获取异常," + result.getResultMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d(TAG, "onError() called with: " +
                                "call = [" + call + "], " +
                                "e = [" + e + "]");
                        ToastUtil.showToast(context, "税率获取异常");
                    }
                });
    }

    /**
     * 礼物兑换
     */
    public void exchangeGift(String userId,
                             String toUserId,
                             String userName,
                             String toUserName,
                             String idType,
                             String giftName,
                             double price,
                             long sendTime,
                             int type,
                             int count) {
        // Every field is sent as a string request parameter; the dialog stays up until one of the
        // callbacks dismisses it.
        LoadingDialog.show(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("userId", userId);
        params.put("toUserId", toUserId);
        params.put("userName", userName);
        params.put("toUserName", toUserName);
        params.put("idType", idType);
        params.put("giftName", giftName);
        params.put("price", String.valueOf(price));
        params.put("sendTime", String.valueOf(sendTime));
        params.put("type", String.valueOf(type));
        params.put("count", String.valueOf(count));
        HttpUtils.get().url(coreManager.getConfig().giftExchangeUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<GiftPackRecord>(GiftPackRecord.class) {
                    @Override
                    public void onResponse(ObjectResult<GiftPackRecord> result) {
                        LoadingDialog.dismiss();
                        if (result.getResultCode() == 1) {
                            if (result.getData() != null) {
                                // Net gain is price times count minus the fee at the current rate,
                                // rounded to two decimals for display: price 5, count 3 and rate
                                // 0.1 give 15 - 1.5 = 13.5.
                                double totalPrice = result.getData().getPrice() * result.getData().getCount();
                                double totalPrice2 = totalPrice - taxRate * totalPrice;
                                ToastUtil.showToast(context, "您已获得" + (float) (Math.round(totalPrice2 * 100)) / 100 + "元宝");
                            } else {
                                // With a success code but no record, a generic message is shown;
                                // in both cases the gift list is then reloaded to show the new
                                // counts.
                                ToastUtil.showToast(context, "兑换成功");
                            }
                            // 刷新数据
                            loadGifts();
                        } else {
                            ToastUtil.showToast(context, result.getResultMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }


    public void bindGifts(List<MyGiftBean> data) {
        // Keeps only gifts with a positive count and marks the first as selected; selectedIndex is
        // not reset here and keeps its previous value.
        gifts = data;
        // 过滤掉数量为0的礼物
        List<MyGiftBean> myGifts = new ArrayList<>();
        for (MyGiftBean gift : data) {
            if (gift.getCount() > 0) {
                myGifts.add(gift);
            }
        }
        if (myGifts.size() > 0) {
            myGifts.get(0).setSelect(true);
        }
        gifts = myGifts;
        adapter.setData(gifts);
    }

    private void showExchangeDialog() {
        if (exchangeDialog != null) {
            exchangeDialog.dismiss();
        }
        // The gift's count is read once when the dialog opens and is the upper limit for the plus
        // button.
        final int maxCount = gifts.get(selectedIndex).getCount();
        exchangeDialog = new Dialog(this, R.style.BottomMeettingDialogNot);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_gift_exchange_edit, null);
        exchangeDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // The dialog content is stretched to the full screen width and centered.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        exchangeDialog.getWindow().setGravity(Gravity.CENTER);//可以设置显示的位置
        exchangeDialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim); //添加动画
        exchangeDialog.show();
        exchangeDialog.setCanceledOnTouchOutside(false);

        addBtn = (ImageButton) contentView.findViewById(R.id.btn_dialog_gift_ex_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加
                int currentCount = getExchangeCount();
                // Plus only raises the count while it is below the maximum; the text change then
                // triggers the watcher, which updates buttons and totals.
                if (currentCount < maxCount) {
                    countEdit.setText(String.valueOf(currentCount + 1));
                }
            }
        });
        // With a count of 1 or less, plus starts disabled because the starting value of 1 is
        // already the limit.
        if (maxCount <= 1) {
            addBtn.setEnabled(false);
            addBtn.setBackgroundResource(R.drawable.im_gift_ex_add_1);
        }

        subBtn = (ImageButton) contentView.findViewById(R.id.btn_dialog_gift_ex_sub);
        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentCount = getExchangeCount();
                // Minus never takes the count below 1.
                if (currentCount > 1) {
                    countEdit.setText(String.valueOf(currentCount - 1));
                }
            }
        });
        // Minus starts disabled because the dialog opens at a count of 1.
        subBtn.setEnabled(false);
        subBtn.setBackgroundResource(R.drawable.im_gift_ex_sub_1);
        countEdit = (EditText) contentView.findViewById(R.id.edit_gift_ex);
        // The watcher is attached before setText("1"), so that call runs it and sets the button
        // states for a count of 1; the two totals are then written below.
        QuantityWatcher watcher = new QuantityWatcher(countEdit);
        countEdit.addTextChangedListener(watcher);
        countEdit.setText("1");
        // Fee for one item is calcPrice(1) times the rate, rounded to two decimals. For example,
        // price 8 at rate 0.1 gives a fee of 0.8, and the int minus float below gives a total of
        // 7.2.
        float taxPrice = (float) (Math.round((float) calcPrice(1) * taxRate * 100)) / 100;
        totalTv = (TextView) contentView.findViewById(R.id.gift_ex_total);
        totalTv.setText("" + (calcPrice(1) - taxPrice));
        serviceFeeTv = (TextView) contentView.findViewById(R.id.gift_ex_fwf);
        serviceFeeTv.setText("服务费" + taxPrice + "元宝");

        TextView close = (TextView) contentView.findViewById(R.id.dialog_select_exit);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchangeDialog.dismiss();
            }
        });
        TextView query = (TextView) contentView.findViewById(R.id.dialog_select_query);
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });
    }

    /**
     * 计算总价
     */
    private int calcPrice(Integer count) {
        // Multiplies the selected gift's price by count and truncates to an int, so fractions are
        // dropped: price 2.5 times 3 is 7.5, which becomes 7. A null or negative count gives 0.
        if (count != null && count >= 0) {
            return (int) Double.valueOf(gifts
                    .get(selectedIndex)
                    .getPrice() * count)
                    .doubleValue();
        } else {
            return 0;
        }
    }

    private int getExchangeCount() {
        String s = countEdit.getText().toString().trim();
        int count;
        // Empty or non-numeric text gives 0; plus then moves it to 1 if the limit allows, and
        // minus leaves it unchanged.
        try {
            count = Integer.valueOf(s);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this, R.style.BottomMeettingDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
        dialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);//可以设置显示的位置
        dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim); //添加动画
        dialog.show();


        TextView cancel = (TextView) contentView.findViewById(R.id.dialog_select_tx);
        cancel.setText("再想想");
        TextView queding = (TextView) contentView.findViewById(R.id.dialog_select_xfjl);
        queding.setText("确定");
        TextView title = (TextView) contentView.findViewById(R.id.dialog_title);
        title.setText("确定要兑换元宝吗？");

        // Cancel closes both the confirm dialog and the exchange dialog, so the user has to reopen
        // the exchange dialog to change the count.
        contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(view -> {
            dialog.dismiss();
            exchangeDialog.dismiss();
        });
        // Both dialogs close before the request is sent. The current user is both sender and
        // receiver, the type is 3, and the count is read from the edit field when the user
        // confirms.
        contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(view -> {
            dialog.dismiss();
            exchangeDialog.dismiss();
            // 兑换礼物
            String userId = coreManager.getSelf().getUserId();
            String userName = coreManager.getSelf().getNickName();
            MyGiftBean gift = gifts.get(selectedIndex);
            long timeMillis = System.currentTimeMillis();
            exchangeGift(userId,
                    userId,
                    userName,
                    userName,
                    gift.getIdType(),
                    gift.getGiftName(),
                    gift.getPrice(),
                    timeMillis,
                    3,
                    getExchangeCount());
        });
    }


    /**
     * 个数监听的内部类
     */
    public class QuantityWatcher implements TextWatcher {
        private EditText editText;

        public QuantityWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtil.i("beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is skipped, so clearing the field leaves the buttons and totals at their
            // last values.
            if (s.length() == 0) {
                return;
            }
            Integer qyt = Integer.valueOf(s.toString().trim());
            MyGiftBean gift = gifts.get(selectedIndex);
            // Out-of-range values are clamped by writing the text back, which runs this method
            // again with the clamped value; for example, typing 12 when the gift's count is 10
            // becomes "10", and typing 0 becomes "1".
            if (qyt > gift.getCount()) {
                qyt = gift.getCount();
                countEdit.setText(qyt.toString());
            } else if (qyt < 1) {
                qyt = 1;
                countEdit.setText(qyt.toString());
            }
            // +-
            if (qyt <= 1) {
                subBtn.setEnabled(false);
                subBtn.setBackgroundResource(R.drawable.im_gift_ex_sub_1);
            } else if (qyt > 1) {
                subBtn.setEnabled(true);
                subBtn.setBackgroundResource(R.drawable.im_gift_ex_sub_0);
            }
            if (qyt >= gift.getCount()) {
                addBtn.setEnabled(false);
                addBtn.setBackgroundResource(R.drawable.im_gift_ex_add_1);
            } else if (qyt < gift.getCount()) {
                addBtn.setEnabled(true);
                addBtn.setBackgroundResource(R.drawable.im_gift_ex_add_0);
            }
            // Uses the same fee and net formula as the dialog setup: count 3 at price 8 and rate
            // 0.1 gives calcPrice 24, a fee of 2.4 and a total of 21.6.
            float taxPrice = (float) (Math.round((float) calcPrice(qyt) * taxRate * 100)) / 100;
            // The null checks cover the first time the dialog opens, when setText("1") runs this
            // before the total and fee views have been assigned.
            if (totalTv != null) {
                totalTv.setText("" + (calcPrice(qyt) - taxPrice));
            }
            if (serviceFeeTv != null) {
                serviceFeeTv.setText("服务费" + taxPrice + "元宝");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtil.i("afterTextChanged");
        }
    }
}
