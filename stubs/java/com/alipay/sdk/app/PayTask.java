// Stand-in for the Alipay payment service (billing: the real one cannot be reached here). It takes
// the signed order the app's server made and answers unpaid (resultStatus 6001), as when the buyer
// leaves the cashier without paying; it records the last order it was handed.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String lastOrder;

    public PayTask(Activity activity) {
    }

    /** Shows the cashier for the order (blocking: call it off the main thread) and says how it ended. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrder = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "未支付");
        result.put("result", "");
        return result;
    }

    /** The order last handed to the cashier, or null. */
    public static String lastOrder() {
        return lastOrder;
    }
}
