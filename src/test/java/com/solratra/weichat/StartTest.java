package com.solratra.weichat;

import android.app.Activity;

import com.solratra.weichat.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFirstScreen() throws Exception {
        Activity activity = Start.launch("");
        assertEquals(MainActivity.class, activity.getClass());
        assertFalse(activity.isFinishing());
    }
}
