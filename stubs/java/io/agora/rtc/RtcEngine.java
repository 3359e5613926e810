/*
 * Stand-in for the Agora RTC SDK's engine (a native, Android-only media engine and cloud service
 * whose aar cannot load on the JVM). No media: joinChannel answers onJoinChannelSuccess and
 * leaveChannel answers onLeaveChannel on the handler, from another thread as the real engine does;
 * CreateRendererView gives a plain SurfaceView; every other call records what the engine was told.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RtcEngine {
    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    public final String appId;
    public String channel;
    public int uid;
    public int channelProfile;
    public boolean localAudioMuted;
    public boolean speakerphone;
    public boolean defaultRouteToSpeakerphone;
    public boolean videoEnabled;
    public boolean localVideoEnabled = true;
    public boolean previewing;
    public int volumeIndicationInterval;
    public VideoEncoderConfiguration videoEncoderConfiguration;
    public int videoProfile;
    public VideoCanvas localVideo;
    public final Map<Integer, VideoCanvas> remoteVideos = new HashMap<>();
    public final Map<Integer, Integer> remoteUserPriorities = new HashMap<>();
    private final IAudioEffectManager audioEffectManager = new IAudioEffectManager() {
    };

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        instance = new RtcEngine(appId, handler);
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Joins channel as uid (0: the engine picks one); onJoinChannelSuccess follows on another thread. */
    public int joinChannel(String token, String channel, String optionalInfo, int uid) {
        this.channel = channel;
        // A uid of 0 gets a random one from 1 to Integer.MAX_VALUE - 1 here, whereas the real
        // engine has its server assign it.
        this.uid = uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        int joined = this.uid;
        // The elapsed time is always 0 here, whereas the real engine reports the milliseconds
        // since joinChannel; the join here never fails.
        new Thread(() -> handler.onJoinChannelSuccess(channel, joined, 0)).start();
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        // The stats are all zero here, so totalDuration is 0, whereas the real engine reports the
        // call's length in seconds.
        new Thread(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats())).start();
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultRouteToSpeakerphone = defaultToSpeaker;
        speakerphone = defaultToSpeaker;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        videoEncoderConfiguration = config;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteVideos.put(canvas.uid, canvas);
        return 0;
    }

    public int setRemoteUserPriority(int uid, int priority) {
        remoteUserPriorities.put(uid, priority);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }
}
