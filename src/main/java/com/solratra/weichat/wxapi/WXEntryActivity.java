/*
 * startLogin asks the installed WeChat app for a sign-in with the user-info scope, and WeChat then
 * opens this activity with its answer in the intent. onCreate hands that intent to the SDK, which
 * calls onReq or onResp on this activity; onResp only closes it, so the answer is not read here.
 */
package com.solratra.weichat.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.solratra.weichat.R;
import com.solratra.weichat.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Signs in through WeChat, and receives WeChat's answer. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /** The app's id at WeChat's open platform: a setting of the released build. */
    public static final String APP_ID = "";

    public static void startLogin(Context ctx) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, APP_ID, true);
        // Without the WeChat app no request can go out, so the user gets a toast and nothing is
        // sent.
        if (!api.isWXAppInstalled()) {
            ToastUtil.showToast(ctx, R.string.tip_no_wx_chat);
            return;
        }
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new API object is enough here: handleIntent reads the result from the intent WeChat
        // started this activity with and calls onReq or onResp on this object.
        WXAPIFactory.createWXAPI(this, APP_ID, true).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        finish();
    }
}
