package com.solratra.weichat;

import android.app.Activity;

import com.solratra.weichat.ui.account.LoginNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithNoUserLeadsToLogin() throws Exception {
        Activity activity = Start.launch("");
        assertEquals(LoginNewActivity.class, activity.getClass());
    }
}
