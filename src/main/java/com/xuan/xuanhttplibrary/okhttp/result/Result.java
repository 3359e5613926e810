/*
 * Carries a server reply's result code and message, which read fills from the reply's JSON. The
 * static checks compare the code; checkSuccess also shows a short toast when the code is not
 * CODE_SUCCESS.
 */
package com.xuan.xuanhttplibrary.okhttp.result;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

/** The server's reply: resultCode 1 is success, else resultMsg says why. */
public class Result {
    public static final int CODE_SUCCESS = 1;

    private int resultCode;
    private String resultMsg;

    public static boolean checkSuccess(Context ctx, Result result) {
        if (result != null && result.getResultCode() == CODE_SUCCESS) {
            return true;
        }
        // A null result or an empty message falls back to a fixed text, so the toast is never
        // blank.
        String msg = result == null || TextUtils.isEmpty(result.getResultMsg()) ? "请求失败" : result.getResultMsg();
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean checkError(Result result, int code) {
        return result != null && result.getResultCode() == code;
    }

    public void read(JSONObject json) {
        // getIntValue gives 0 when resultCode is absent, so such a reply counts as a failure.
        resultCode = json.getIntValue("resultCode");
        resultMsg = json.getString("resultMsg");
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
