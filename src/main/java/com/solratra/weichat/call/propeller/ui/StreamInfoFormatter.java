package com.solratra.weichat.call.propeller.ui;

import android.content.Context;

import com.solratra.weichat.call.propeller.RenderConfig;

/** A stream's render info as a tile shows it, e.g. "320x240 15fps". */
public class StreamInfoFormatter {

    public static CharSequence format(Context context, RenderConfig config) {
        // Not localised: 640, 360 and 24 give "640x360 24fps". A null config throws
        // NullPointerException.
        return config.width + "x" + config.height + " " + config.frameRate + "fps";
    }
}
