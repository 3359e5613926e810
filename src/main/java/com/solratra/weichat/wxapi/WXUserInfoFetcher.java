package com.solratra.weichat.wxapi;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.bean.WXUploadResult;

public class WXUserInfoFetcher {

    /** The WeChat openid in a sign-in result passed on as JSON. */
    public static String getOpenId(String thirdTokenJson) {
        // Malformed JSON is not caught here; the exception reaches the caller.
        return JSON.parseObject(thirdTokenJson, WXUploadResult.class).getOpenid();
    }
}
