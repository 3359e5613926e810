package com.solratra.weichat.call.openvcall.model;

import io.agora.rtc.video.VideoEncoderConfiguration.FRAME_RATE;
import io.agora.rtc.video.VideoEncoderConfiguration.VideoDimensions;

/** The video sizes and frame rates a group call may be encoded at, chosen by index in the settings. */
public class VideoProfiles {
    /**
     * Smallest to largest, six entries. An index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final VideoDimensions[] DIMENSIONS = {
            new VideoDimensions(160, 120), new VideoDimensions(320, 180), new VideoDimensions(320, 240),
            new VideoDimensions(640, 360), new VideoDimensions(640, 480), new VideoDimensions(1280, 720)
    };
    /**
     * Slowest to fastest, also six entries, chosen apart from the size.
     */
    public static final FRAME_RATE[] FRAME_RATES = {
            FRAME_RATE.FRAME_RATE_FPS_1, FRAME_RATE.FRAME_RATE_FPS_7, FRAME_RATE.FRAME_RATE_FPS_10,
            FRAME_RATE.FRAME_RATE_FPS_15, FRAME_RATE.FRAME_RATE_FPS_24, FRAME_RATE.FRAME_RATE_FPS_30
    };
}
