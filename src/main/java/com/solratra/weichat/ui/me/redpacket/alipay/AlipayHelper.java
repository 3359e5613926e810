/*
 * Runs an Alipay recharge in two steps. First, a request with the session token, the amount and
 * payType 1 goes to the config's recharge URL and returns the signed order string. Then Alipay's
 * PayTask pays that order on a background thread. The result is read back on the UI thread: a
 * resultStatus equal to PAID posts EventPaySuccess on the EventBus, and any other status shows the
 * unpaid toast. The loading dialog covers only the server request and is dismissed on both of its
 * outcomes.
 */
package com.solratra.weichat.ui.me.redpacket.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.EventPaySuccess;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import okhttp3.Call;

/** Recharge through Alipay: the server makes and signs the order, Alipay's cashier takes the payment. */
public class AlipayHelper {
    /**
     * The one resultStatus value in the cashier's result map that counts as a finished payment.
     */
    private static final String PAID = "9000";

    /** Recharges money (yuan); once it is paid, EventPaySuccess is posted. */
    public static void recharge(Activity activity, CoreManager coreManager, String money) {
        LoadingDialog.show(activity);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("price", money);
        params.put("payType", "1");
        HttpUtils.get().url(coreManager.getConfig().rechargeUrl).params(params).build()
                .execute(new BaseCallback<String>(String.class) {
                    @Override
                    public void onResponse(ObjectResult<String> result) {
                        // Dismissed before the success check, so a failed result does not leave
                        // the dialog showing.
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(activity, result)) {
                            // the cashier blocks until the payment ends
                            new Thread(() -> {
                                // payV2 blocks until the payment ends, so it must stay off the UI
                                // thread; result.getData() is the order string the server signed.
                                Map<String, String> payment = new PayTask(activity).payV2(result.getData(), true);
                                // The toast and the event post run on the UI thread, so the
                                // event's subscribers are reached from the main thread.
                                activity.runOnUiThread(() -> {
                                    if (PAID.equals(payment.get("resultStatus"))) {
                                        EventBus.getDefault().post(new EventPaySuccess());
                                    } else {
                                        ToastUtil.showToast(activity, R.string.pay_unpaid);
                                    }
                                });
                            }).start();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(activity);
                    }
                });
    }
}
