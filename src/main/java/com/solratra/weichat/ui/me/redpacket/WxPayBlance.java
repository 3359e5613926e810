/*
 * Runs the wallet screen: it shows the server balance, offers a grid of preset recharge amounts
 * plus a free amount field, and starts an Alipay or WeChat Pay recharge for the chosen amount.
 * selectedMoney and selectedYuanBao hold the shared selection. Preset taps, through runnables from
 * makeSelectAction, and MoneyTextWatcher both write them, and the recharge button reads them.
 * showRechargeDialog picks the channel, and the WeChat path fetches a server order before handing
 * it to the WeChat app. The balance reloads on each resume and on each EventPaySuccess.
 */
package com.solratra.weichat.ui.me.redpacket;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.ConfigBean;
import com.solratra.weichat.bean.EventPaySuccess;
import com.solratra.weichat.bean.redpacket.Balance;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.me.redpacket.alipay.AlipayHelper;
import com.solratra.weichat.util.DensityUtil;
import com.solratra.weichat.util.KeyboardUtils;
import com.solratra.weichat.util.ScreenUtils;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.BadgeUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class WxPayBlance extends BaseActivity {

    private static final int MODE_TWO = 2;

    private static final int MODE_ONE = 1;

    public static final String EMPTY = "";

    public RecyclerView rechargeList;
    /**
     * Holds the preset options keyed by contiguous indexes 0..n-1 and is rebuilt by
     * buildRechargeItems; the index keys let the presets be read back in grid order.
     */
    private final HashMap<Integer, RechargeOption> options = new HashMap<>();
    private TextView balanceText, rechargeButton, payHintText;
    private EditText moneyInput;
    private TextView selectedMoneyText;
    private IWXAPI wxApi;
    /**
     * Starts at 0.1 money and 1 yuanbao, which matches the first built-in preset and the cell
     * highlighted at index 0.
     */
    private double selectedMoney = 0.1;
    private int selectedYuanBao = 1;
    private ActionAdapter adapter;
    private List<RechargeItem> items;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay_blance);
        initActionBar();
        initViews();
        // Registers the app with the WeChat SDK so payWithWeChat can send PayReq objects through
        // wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override protected void onResume() {
        super.onResume();

        // Refreshes the balance every time the screen comes back to the foreground, including when
        // the user returns from a payment app.
        loadBalance();
    }

    /**
     * Looks up the system status_bar_height dimension by name and returns 0 when the platform does
     * not define it.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private void initActionBar() {
        super.getSupportActionBar().hide();

        Toolbar toolbar = (Toolbar) findViewById(R.id.mergerStatus);
        int statusBarHeight = 0;

        // On KitKat and later the status bar height is added to the toolbar's top padding so the
        // title clears the status bar; older versions keep the padding unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = getStatusBarHeight();
        }

        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
            toolbar.getPaddingRight(), toolbar.getPaddingBottom());

        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                KeyboardUtils.hideSoftInput(getWindow().getDecorView(), context);
                finish();
            }
        });
        TextView centerTitle = (TextView) findViewById(R.id.tv_title_center);
        centerTitle.setText(getString(R.string.my_purse));

        ImageView iv_title_img = (ImageView) findViewById(R.id.tv_title_img);
        iv_title_img.setVisibility(View.VISIBLE);
        // Opens a full-width bottom sheet with cancel, consumption-record and change-pay-password
        // entries; each entry dismisses the sheet before it starts its screen.
        iv_title_img.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                final Dialog dialog = new Dialog(WxPayBlance.this, R.style.BottomDialog);
                View dialog_view =
                    LayoutInflater.from(WxPayBlance.this).inflate(R.layout.dialog_select_more, null);
                dialog.setContentView(dialog_view);
                ViewGroup.LayoutParams layoutParams = dialog_view.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                dialog_view.setLayoutParams(layoutParams);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                dialog.show();
                dialog_view.findViewById(R.id.dialog_select_cancel)
                    .setOnClickListener(v -> dialog.dismiss());
                dialog_view.findViewById(R.id.dialog_select_xfjl).setOnClickListener(v -> {
                    dialog.dismiss();
                    Intent intent = new Intent(WxPayBlance.this, MyConsumeRecord.class);
                    startActivity(intent);
                });
                dialog_view.findViewById(R.id.dialog_select_xgzfmm).setOnClickListener(v -> {
                    dialog.dismiss();
                    Intent intent = new Intent(WxPayBlance.this, ChangePayPasswordActivity.class);
                    startActivity(intent);
                });
            }
        });
        final TextView rightTitle = (TextView) findViewById(R.id.tv_title_right);
        // Kept hidden, so the consumption record is opened from the bottom sheet instead.
        rightTitle.setVisibility(View.GONE);
        rightTitle.setText(getString(R.string.expenses_record));
        rightTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                Intent intent = new Intent(WxPayBlance.this, MyConsumeRecord.class);
                startActivity(intent);
            }
        });
    }

    private void initViews() {
        balanceText = (TextView) findViewById(R.id.myblance);
        rechargeButton = (TextView) findViewById(R.id.chongzhi);
        payHintText = (TextView) findViewById(R.id.zf_xianshi);
        moneyInput = (EditText) findViewById(R.id.edit_money);
        selectedMoneyText = findViewById(R.id.select_money_tv);
        // Matches the initial selectedMoney of 0.1.
        selectedMoneyText.setText("0.1");
        MoneyTextWatcher addWatcher = new MoneyTextWatcher(moneyInput, payHintText);
        // Asks for a numeric keyboard with a decimal point; MoneyTextWatcher then trims the digits
        // and clamps the value.
        moneyInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        moneyInput.addTextChangedListener(addWatcher);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checks the shared selection: 0 comes from an empty field, a value below 0.1 such
                // as 0.05 is refused, and only then does the payment-channel dialog open.
                if (selectedMoney == 0) {
                    showToast("请输入具体金额");
                    return;
                } else if (selectedMoney < 0.1) {
                    showToast("最低充值金额为0.1元");
                    return;
                }
                showRechargeDialog(selectedYuanBao, selectedMoney);
            }
        });

        rechargeList = findViewById(R.id.recharge_lv);
        rechargeList.addItemDecoration(
            new GridSpacingDecoration(3, 50, true));
        rechargeList.setLayoutManager(
            new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        items = buildRechargeItems();
        adapter = new ActionAdapter();
        rechargeList.setAdapter(adapter);
        rechargeList.setItemAnimator(null);
    }


    private void loadBalance() {

        Map<String, String> params = new HashMap<>();
        // Authenticates with the current session token, and the balance URL comes from the server
        // config.
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        HttpUtils.get().url(coreManager.getConfig().balanceUrl).params(params).build()
            .execute(new BaseCallback<Balance>(Balance.class) {

                @Override public void onResponse(ObjectResult<Balance> result) {

                    // Counts only a result code of 1 that carries data as success; anything else
                    // shows a data-error toast.
                    if (result.getResultCode() == 1 && result.getData() != null) {
                        // Locale.ROOT fixes the decimal separator as '.', which Double.parseDouble
                        // needs. For example, a balance of 3.14159 becomes 3.14 both in the user
                        // record and on screen.
                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                        Balance balance = result.getData();
                        coreManager.getSelf()
                            .setBalance(Double.parseDouble(df.format(balance.getBalance())));
                        balanceText.setText(
                            df.format(Double.parseDouble(df.format(balance.getBalance()))));
                    } else {
                        ToastUtil.showDataError(WxPayBlance.this);
                    }
                }

                @Override public void onError(Call call, Exception e) {
                    ToastUtil.showNetError(WxPayBlance.this);
                }
            });
    }

    /**
     * Returns null for a null list or for a position whose holder is not currently laid out, so
     * callers must skip null results.
     */
    public static ActionViewHolder getViewHolder(RecyclerView rv, int position) {
        if (rv == null) {
            return null;
        }

        return (ActionViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Shows the chosen amount and opens a full-width bottom sheet where the two channel rows
     * toggle each other; the confirm button reads the selected state of the two check images.
     */
    private void showRechargeDialog(final int yuanBao, final double money) {
        selectedMoneyText.setText(String.valueOf(money));
        //支付方式
        final Dialog dialog = new Dialog(WxPayBlance.this, R.style.BottomDialog);
        final View dialog_view =
            LayoutInflater.from(WxPayBlance.this).inflate(R.layout.dialog_select_recharge, null);
        dialog.setContentView(dialog_view);
        ViewGroup.LayoutParams layoutParams = dialog_view.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        dialog_view.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();
        // Shows the amount with one decimal, so 12.34 appears as ¥12.3.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        ((TextView) dialog_view.findViewById(R.id.myblance)).setText("¥" +
            df.format(Double.parseDouble(df.format(money))));
        ((TextView) dialog_view.findViewById(R.id.myyuan)).setText(
            String.valueOf(yuanBao) + "元宝");
        // Alipay starts selected, so confirming without tapping a row pays by Alipay.
        dialog_view.findViewById(R.id.img_check_zfb).setSelected(true);
        ((ImageView) dialog_view.findViewById(R.id.img_check_zfb)).setImageResource(
            R.drawable.zf_xz);
        dialog_view.findViewById(R.id.img_check_wx).setSelected(false);
        ((ImageView) dialog_view.findViewById(R.id.img_check_wx)).setImageResource(
            R.drawable.zf_wxz);
        dialog_view.findViewById(R.id.dialog_select_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        // Choosing WeChat swaps both the selected flag and the check image of each row, so the two
        // rows never look selected together.
        dialog_view.findViewById(R.id.wx_check).setOnClickListener(v -> {

            dialog_view.findViewById(R.id.img_check_zfb).setSelected(false);
            ((ImageView) dialog_view.findViewById(R.id.img_check_zfb)).setImageResource(
                R.drawable.zf_wxz);
            dialog_view.findViewById(R.id.img_check_wx).setSelected(true);
            ((ImageView) dialog_view.findViewById(R.id.img_check_wx)).setImageResource(
                R.drawable.zf_xz);
        });
        dialog_view.findViewById(R.id.zfb_check).setOnClickListener(v -> {
            dialog_view.findViewById(R.id.img_check_zfb).setSelected(true);
            ((ImageView) dialog_view.findViewById(R.id.img_check_zfb)).setImageResource(
                R.drawable.zf_xz);
            dialog_view.findViewById(R.id.img_check_wx).setSelected(false);
            ((ImageView) dialog_view.findViewById(R.id.img_check_wx)).setImageResource(
                R.drawable.zf_wxz);
        });
        // Closes the sheet first, then sends the amount as a string to Alipay or to WeChat Pay,
        // depending on which check image is selected.
        dialog_view.findViewById(R.id.zf_queren).setOnClickListener(v -> {

            dialog.dismiss();
            if (dialog_view.findViewById(R.id.img_check_zfb).isSelected()) {
                AlipayHelper.recharge(WxPayBlance.this, coreManager, String.valueOf(money));
            } else if (dialog_view.findViewById(R.id.img_check_wx).isSelected()) {
                // Stops with a toast when the installed WeChat reports a supported API level below
                // this threshold.
                if (wxApi.getWXAppSupportAPI() < 570425345) {
                    Toast.makeText(getApplicationContext(), R.string.tip_no_wx_chat,
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                payWithWeChat(String.valueOf(money));
            }
        });
    }

    /**
     * Builds the tap action for one preset cell and captures that cell's values, so later taps
     * copy them into the shared selection. A preset with 0 yuanbao only shows a toast and leaves
     * the selection unchanged.
     */
    private Runnable makeSelectAction(final int yuanBao, final double money) {
        return () -> {
            if (yuanBao == 0) {
                showToast("请输入具体金额");
                return;
            }
            selectedMoney = money;
            selectedYuanBao = yuanBao;
            selectedMoneyText.setText(String.valueOf(money));
        };
    }

    /**
     * Asks the server for a WeChat order (payType 2) for the given price while a loading dialog
     * shows, then builds a PayReq from the returned fields and sends it to the WeChat app.
     */
    private void payWithWeChat(String content) {

        LoadingDialog.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("price", content + "");
        params.put("payType", "2");
        HttpUtils.get().url(coreManager.getConfig().rechargeUrl).params(params).build()
            .execute(new BaseCallback<Balance>(Balance.class) {
                @Override public void onResponse(ObjectResult<Balance> result) {
                    // Both the response and the error callbacks dismiss the loading dialog.
                    LoadingDialog.dismiss();
                    // Result.checkSuccess decides success; only then are the order fields copied,
                    // together with the fixed package value that WeChat Pay app requests use.
                    if (Result.checkSuccess(WxPayBlance.this.context, result)) {
                        PayReq request = new PayReq();
                        request.appId = result.getData().getAppId();
                        request.partnerId = result.getData().getPartnerId();
                        request.prepayId = result.getData().getPrepayId();
                        request.packageValue = "Sign=WXPay";
                        request.nonceStr = result.getData().getNonceStr();
                        request.timeStamp = result.getData().getTimeStamp();
                        request.sign = result.getData().getSign();
                        wxApi.sendReq(request);
                    }
                }

                @Override public void onError(Call call, Exception e) {
                    LoadingDialog.dismiss();
                    ToastUtil.showNetError(WxPayBlance.this);
                }
            });

    }

    /**
     * Fills options from the server's shopApp list, or from six built-in presets when that list is
     * empty. Each option then becomes a RechargeItem whose tap action comes from makeSelectAction.
     */
    private List<RechargeItem> buildRechargeItems() {
        List<RechargeItem> items = new LinkedList<>();
        ConfigBean.ShopApp shopConfig = coreManager.getConfig().shopAppConfig;
        options.clear();
        // 元宝充值配置
        if (shopConfig.shopApp.size() > 0) {
            for (int i = 0; i < shopConfig.shopApp.size(); i++) {
                // The config values are strings; a malformed entry makes Integer.valueOf or
                // Double.parseDouble throw NumberFormatException, which propagates out of this
                // method.
                options.put(i, new RechargeOption(Integer.valueOf(shopConfig.shopApp.get(i).mYuanBao),
                    Double.parseDouble(shopConfig.shopApp.get(i).mMoney)));
            }
        } else {
            // Built-in presets at 10 yuanbao per unit of money, so 50 gives 500 and 500 gives
            // 5000.
            options.put(0, new RechargeOption(1, 0.1));
            options.put(1, new RechargeOption(10, 1));
            options.put(2, new RechargeOption(100, 10));
            options.put(3, new RechargeOption(500, 50));
            options.put(4, new RechargeOption(1000, 100));
            options.put(5, new RechargeOption(5000, 500));
        }

        // Walks keys 0..size-1 in order, which relies on the contiguous keys put above.
        for (int index = 0; index < options.size(); index++) {
            items.add(new RechargeItem(options.get(index).yuanBao, options.get(index).money,
                makeSelectAction(options.get(index).yuanBao, options.get(index).money)));

        }

        // Copies into an ArrayList so the adapter and the watcher get cheap lookups by index.
        return new ArrayList<>(items);
    }

    /**
     * Reloads the balance on the main thread whenever an EventPaySuccess arrives.
     */
    @Subscribe(threadMode = ThreadMode.MainThread) public void onPaySuccess(EventPaySuccess payEvent) {

        loadBalance();
    }


    /**
     * Limits the free amount field to two decimals, with no bare leading dot and no leading zero
     * before a digit. It caps the value at 50000 and converts it to yuanbao at 10 per unit of
     * money.
     */
    public class MoneyTextWatcher implements TextWatcher {

        private EditText moneyInput;
        private TextView yuanBaoText;

        public MoneyTextWatcher(EditText moneyInput, TextView yuanBaoText) {
            this.moneyInput = moneyInput;
            this.yuanBaoText = yuanBaoText;
        }

        @Override public void afterTextChanged(Editable s) {

        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty input resets the selection to zero, which the recharge button then rejects.
            if (TextUtils.isEmpty(s)) {
                selectedMoney = 0;
                selectedYuanBao = 0;
                yuanBaoText.setText("0元宝");
                selectedMoneyText.setText("0");
                return;
            }
            if (s.toString().contains(".")) {
                // Cuts extra decimals. For 1.234 the dot is at index 1, and 5 - 1 - 1 = 3 is
                // greater than 2, so the text becomes 1.23. The setText call runs this watcher
                // again with the shortened text.
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                    moneyInput.setText(s);
                    moneyInput.setSelection(s.length());
                    yuanBaoText.setText(s);
                }
            }
            // A lone dot becomes 0. and the cursor moves after it.
            if (s.toString().trim().substring(0).equals(".")) {
                s = "0" + s;
                moneyInput.setText(s);
                moneyInput.setSelection(2);
                yuanBaoText.setText(s);
            }

            // A zero followed by anything but a dot, such as 05, is cut back to 0, and the method
            // returns without changing the selection.
            if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                if (!s.toString().substring(1, 2).equals(".")) {
                    moneyInput.setText(s.subSequence(0, 1));
                    moneyInput.setSelection(1);
                    yuanBaoText.setText(s.subSequence(0, 1));
                    return;
                }
            }
            // Uses a one-decimal format in the default locale, only for the summary text.
            DecimalFormat df = new DecimalFormat("0.0");
            selectedMoney = Double.parseDouble(s.toString());
            // Above 50000 the value is clamped and the field is rewritten to 50000.0, which gives
            // 500000 yuanbao.
            if (selectedMoney > 50000) {
                selectedMoney = 50000;
                selectedYuanBao = (int) (selectedMoney * 10);
                String content = String.valueOf(selectedYuanBao);
                yuanBaoText.setText(content + "元宝");
                moneyInput.setText("50000.0");
                selectedMoneyText.setText("50000.0");
            } else {
                // The cast truncates, so 12.34 gives 123 yuanbao and 0.05 gives 0.
                selectedYuanBao = (int) (selectedMoney * 10);
                String content = String.valueOf(selectedYuanBao);
                yuanBaoText.setText(content + "元宝");
                String content1 = df.format(selectedMoney);
                selectedMoneyText.setText(content1);
            }
            // Typing clears the highlight from every preset cell that is laid out, because the
            // field now sets the selection.
            for (int index = 0; index < items.size(); index++) {
                ActionViewHolder holder = getViewHolder(rechargeList, index);
                if (holder != null) {
                    holder.layout.setBackgroundResource(R.drawable.zf_text_yuanjiao);
                }
            }
        }
    }

    /**
     * Spreads the horizontal spacing across the columns and adds vertical gaps. With includeEdge,
     * the left inset starts from two thirds of the spacing.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        /**
         * Constructor
         *
         * @param spanCount   列数
         * @param spacing     item的空间
         * @param includeEdge 间隔是否从边缘开始
         */
        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                             RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);// item 的位置
            int column = position % spanCount;// item 所在的列

            if (includeEdge) {
                // With spacing 50 and 3 columns, integer division gives left insets of 33, 17 and
                // 0 and right insets of 16, 33 and 50 for columns 0, 1 and 2.
                outRect.left = (spacing * 2 / 3) - spacing * column / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // In that setup the first row gets 16 px above it, and every row gets 16 px below
                // it.
                if (position < spanCount) {//第一行
                    outRect.top = spacing / spanCount;
                }
                outRect.bottom = spacing / spanCount;
            } else {
                // Without includeEdge, the outer edges get no inset and each inner gap is split
                // between the two neighbours.
                outRect.left = spacing * column / spanCount;
                outRect.right = spacing - spacing * (column + 1) / spanCount;
                // Here only rows after the first get a top gap.
                if (position >= spanCount) {
                    outRect.top = spacing / spanCount;
                }
            }
        }
    }

    /**
     * Holds one grid cell: the yuanbao count and price it shows, plus the action it runs when
     * tapped.
     */
    private static class RechargeItem {
        private int yuanBao;

        private final Runnable action;

        private double money;

        RechargeItem(int yuanBao, double money, Runnable action) {
            this.yuanBao = yuanBao;
            this.money = money;
            this.action = action;
        }
    }

    /**
     * Caches the cell's views; layout carries the selected or normal background that the adapter
     * and the watcher swap.
     */
    private static class ActionViewHolder extends RecyclerView.ViewHolder {

        private final View root;
        private final TextView actionName;
        private final ImageView actionImage;
        private final TextView numberText;
        private final LinearLayout layout;

        public ActionViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.llRoot);
            actionName = (TextView) itemView.findViewById(R.id.tvActionName);
            actionImage = (ImageView) itemView.findViewById(R.id.ivActionImage);
            numberText = (TextView) itemView.findViewById(R.id.tvNumber);
            layout = itemView.findViewById(R.id.zf_layout);
        }
    }

    private class ActionAdapter extends RecyclerView.Adapter {

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ActionViewHolder) holder, position);

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createActionViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Sets the width to the larger of the number text plus 8 dp and a third of root's width,
         * and the height to three fifths of that width.
         */
        private void updateItemSize(View itemView, View root, View numberText) {
            // 确定矩形大小
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = Math.max(DensityUtil.dp2px(WxPayBlance.this, 8) + numberText.getWidth(),
                root.getWidth() / 3);
            layoutParams.height = layoutParams.width * 3 / 5;

            itemView.setLayoutParams(layoutParams);

        }

        @NonNull
        public ActionViewHolder createActionViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_cz_action, parent, false);
            ActionViewHolder holder = new ActionViewHolder(itemView);
            // Each cell takes a third of the screen width minus 100 px, with a height of three
            // fifths of the width, so a 1080 px screen gives 326 by 195.
            int width = ScreenUtils.getScreenWidth(parent.getContext()) - 100;
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = width / 3;
            layoutParams.height = layoutParams.width * 3 / 5;

            holder.itemView.setLayoutParams(layoutParams);

            return holder;
        }

        public void bindItem(@NonNull ActionViewHolder holder, final int index) {
            RechargeItem content = items.get(index);
            // Cell 0 starts highlighted to match the initial 0.1 selection.
            if (index == 0) {
                holder.layout.setBackgroundResource(R.drawable.zf_text_yuanjiao_click);
            }
            // Runs only when BadgeUtil.isFastClick allows it. It highlights the tapped cell and
            // resets the other attached cells, hides the keyboard, then applies the preset.
            holder.itemView.setOnClickListener(view -> {
                if (BadgeUtil.isFastClick()) {
                    for (int position = 0; position < items.size(); position++) {
                        ActionViewHolder viewHolder = getViewHolder(rechargeList, position);
                        if (viewHolder != null) {
                            if (position == index) {
                                viewHolder.layout.setBackgroundResource(
                                    R.drawable.zf_text_yuanjiao_click);
                            } else {
                                viewHolder.layout.setBackgroundResource(R.drawable.zf_text_yuanjiao);
                            }
                        }
                    }
                    KeyboardUtils.hideSoftInput(getWindow().getDecorView(), context);
                    content.action.run();
                }
            });
            // Shows the price with one decimal, so 500 appears as 500.0 and 0.1 as 0.1;
            // Locale.ROOT keeps the '.' separator so the reparse works.
            DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
            holder.numberText.setText(String.valueOf(content.yuanBao));
            holder.actionName.setText(df.format(Double.parseDouble(df.format(content.money))));
        }
    }

    /**
     * Holds a plain pair of yuanbao count and price, stored in options by index.
     */
    public class RechargeOption {
        private int yuanBao;
        private double money;

        RechargeOption(int yuanBao, double money) {
            this.yuanBao = yuanBao;
            this.money = money;
        }
    }

}
