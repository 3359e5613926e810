package com.solratra.weichat.ui.meetting;

/**
 * Process-wide flags shared by all presenters; reset clears both.
 */
public class MeettingState {
    /**  是否正在发送会议邀请 */
    public static boolean sendingInvite = false;
    /**  是否正在被邀请进入会议 */
    public static boolean receivingInvite = false;
    public static void reset() {
        sendingInvite = false;
        receivingInvite = false;
    }
}
