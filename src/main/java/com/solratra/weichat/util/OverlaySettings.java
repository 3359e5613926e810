package com.solratra.weichat.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens the system screen where the user lets the app draw over other apps. */
public class OverlaySettings {

    /** The result comes back to the activity's onActivityResult under requestCode. */
    public static void openOverlaySettings(Activity activity, int requestCode) {
        // The "package:" URI opens this app's own entry rather than the list of all apps.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
    }
}
