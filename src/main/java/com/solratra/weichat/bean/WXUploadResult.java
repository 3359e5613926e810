package com.solratra.weichat.bean;

/** What WeChat's sign-in hands back: the user's openid there. */
public class WXUploadResult {
    /**
     * An openid identifies the user only within the one WeChat app that signed them in.
     */
    private String openid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
