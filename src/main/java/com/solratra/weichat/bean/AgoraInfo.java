package com.solratra.weichat.bean;

/** The RTC channel to join, with the user's uid in it, the app id and the user's token for it. */
public class AgoraInfo {
    /**
     * Joining takes all four fields as one set: channel, uid, app id and token.
     */
    private String channel;
    private String uid;
    private String appId;
    private String ownToken;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOwnToken() {
        return ownToken;
    }

    public void setOwnToken(String ownToken) {
        this.ownToken = ownToken;
    }
}
