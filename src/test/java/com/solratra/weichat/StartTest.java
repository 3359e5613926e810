/*
 * Checks which screen the app ends on when started from the launcher intent, following each screen
 * that the previous one starts. With no stored user it ends on the login screen; with a remembered
 * last account it ends on the quick relogin screen.
 */
package com.solratra.weichat;

import android.app.Activity;

import com.solratra.weichat.bean.User;
import com.solratra.weichat.db.dao.UserDao;
import com.solratra.weichat.store.SessionStore;
import com.solratra.weichat.ui.account.LoginHistoryActivity;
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

    @Test
    public void rememberedUserWithoutSessionLeadsToQuickRelogin() throws Exception {
        // A user is saved and its id is marked as the last account, with no session, before
        // launch. The relogin screen must then show that saved nickname.
        User last = new User();
        last.setUserId("100");
        last.setNickName("老王");
        last.setTelephone("8613800000000");
        UserDao.getInstance().saveUser(last);
        SessionStore.getInstance(MyApplication.getContext()).setLastAccount("100");
        Activity activity = Start.launch("");
        assertEquals(LoginHistoryActivity.class, activity.getClass());
        assertEquals("老王", ServerRule.text(activity, R.id.nick_name_tv));
    }
}
