package com.solratra.weichat.util;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

/** What a login tells the server about this device. */
public class DeviceInfo {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** An id made once for this installation. */
    public static String getSerial(Context ctx) {
        String serial = PreferenceUtil.getString(ctx, "device_serial");
        // An id is made only while none is stored; clearing the app's data makes a new one.
        if (serial == null) {
            serial = UUID.randomUUID().toString();
            PreferenceUtil.putString(ctx, "device_serial", serial);
        }
        return serial;
    }
}
