/*
 * Stand-in for the Agora RTC SDK's engine event handler (a native, Android-only media engine that
 * cannot run on the JVM): the callbacks the app overrides, each doing nothing by default.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** A speaker's volume: uid 0 is the local user; volume 0..255. */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    /** The statistics of a call, given on leaving the channel. */
    public static class RtcStats {
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUserEnableLocalVideo(int uid, boolean enabled) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onConnectionLost() {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }
}
