/*
 * Process-wide meeting flags; the presenter reads inMeeting, and reset sets both flags to false.
 */
package com.solratra.weichat.ui.meetting;

public class MeettingState {
    /**  是否在会议中 */
    public static boolean inMeeting = false;
    /**  会议悬浮窗是否显示 */
    public static boolean floating = false;
    public static void reset() {
        inMeeting = false;
        floating = false;
    }
}
