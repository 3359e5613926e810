package com.solratra.weichat.call.propeller;

/** How a stream is rendered: its size and frame rate. */
public class RenderConfig {
    /**
     * In pixels, printed by StreamInfoFormatter as width x height.
     */
    public int width;
    public int height;
    public int frameRate;
}
