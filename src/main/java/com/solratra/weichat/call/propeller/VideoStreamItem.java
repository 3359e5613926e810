package com.solratra.weichat.call.propeller;

import android.view.SurfaceView;

/**
 * One tile of a call: the member's uid, the surface its video is drawn in (null: the avatar shows),
 * flags (bit 1: video off, bit 2: muted), volume, and whether it is done waiting and subscribed.
 */
public class VideoStreamItem {
    public int uid;
    public SurfaceView surface;
    /**
     * Boxed, so it may be null, unlike volume.
     */
    public Integer flags;
    public int volume;
    public boolean waiting;
    public boolean subscribed;
    public boolean audioTip;
    private RenderConfig renderConfig;

    /**
     * The render config is kept as given, and setRenderConfig replaces it.
     */
    public VideoStreamItem(int uid, SurfaceView surface, Integer flags, int volume, RenderConfig renderConfig,
                           boolean waiting, boolean subscribed) {
        this.uid = uid;
        this.surface = surface;
        this.flags = flags;
        this.volume = volume;
        this.renderConfig = renderConfig;
        this.waiting = waiting;
        this.subscribed = subscribed;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public void setRenderConfig(RenderConfig renderConfig) {
        this.renderConfig = renderConfig;
    }
}
