package com.solratra.weichat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher activity, or the one named by -Dactivity, by its intent,
 * follows the screens it opens as Android would, then prints the last screen's texts and
 * writes its picture to -Dpng (target/screen.png). Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = launch(System.getProperty("activity", ""));
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out measures 0. The bitmap is at least 1x1 because createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getName() + ", picture: " + png);
    }

    /** Starts the named activity (or the launcher) and follows each screen it starts. */
    static Activity launch(String name) throws Exception {
        MyApplication app = MyApplication.getInstance();
        // A name starting with "." is taken under the app's package: ".ui.Foo" becomes the package
        // name plus ".ui.Foo".
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        Activity activity = null;
        // Follows at most 10 screens, so two screens that start each other cannot loop forever. It
        // stops at the first screen that starts none.
        for (int i = 0; intent != null && i < 10; i++) {
            activity = ServerRule.open(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void print(View view) {
        // Hidden or gone views are skipped along with all their children. Empty texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
