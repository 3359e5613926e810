package com.solratra.weichat.ui.meetting.ViewContainer.adapter;

/**
 * One member tile of the voice grid: uid, mute state, voice status, speaking flag and nickname.
 */
public class ViewItemInfo {
    /*
       * 三种类型
       */
    public final static int TYPE_NORMAL = 0;

    public final static int TYPE_FIRST = 1;

    public final static int TYPE_LAST = 2;

    /**
     * Items without a special position use TYPE_NORMAL.
     */
    public final static int TYPE_DEFAULT = TYPE_NORMAL;

    public int uid;
    public int muteState;
    public int voiceStatus;

    public boolean speaking;
    public String nickName;

    public ViewItemInfo(int uid, int muteState, int voiceStatus,
                        boolean speaking, String nickName) {
        this.uid = uid;
        this.muteState = muteState;
        this.voiceStatus = voiceStatus;
        this.speaking = speaking;
        this.nickName = nickName;
    }
}
