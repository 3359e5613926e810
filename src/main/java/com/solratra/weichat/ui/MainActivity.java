package com.solratra.weichat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.fragment.MessageFragment;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.me.MyCollection;
import com.solratra.weichat.ui.me.MyGiftActivity;
import com.solratra.weichat.ui.me.redpacket.WxPayBlance;
import com.solratra.weichat.ui.meetting.MeettingSyActivity;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.ToastUtil;

/**
 * The first screen after login: the conversation list, under a tab with the unread count, beside
 * the entries to the meetings, the favourites, the gift bag and the wallet.
 */
public class MainActivity extends BaseActivity {
    /** The chat connection has logged in since the app started. */
    public static boolean isAuthenticated;
    /**
     * Stays null when onCreate stops early. onResume and onDestroy test it for that case.
     */
    private MessageFragment messageFragment;
    private TextView unreadBadge;

    private final BroadcastReceiver numberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNumData();
        }
    };

    /** Scans a QR code with the camera. */
    public static void requestQrCodeScan(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ToastUtil.showToast(activity, R.string.tip_no_camera);
            return;
        }
        activity.startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the screen. In that case nothing is set up or
        // registered.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        unreadBadge = findViewById(R.id.main_tab_one_tv);
        findViewById(R.id.main_tab_one).setOnClickListener(v -> messageFragment.scrollToUnread());
        findViewById(R.id.main_tab_meeting).setOnClickListener(v -> MeettingSyActivity.start(this, coreManager));
        findViewById(R.id.main_tab_collection).setOnClickListener(v -> startActivity(new Intent(this, MyCollection.class)));
        findViewById(R.id.main_tab_gift).setOnClickListener(v -> startActivity(new Intent(this, MyGiftActivity.class)));
        findViewById(R.id.main_tab_wallet).setOnClickListener(v -> startActivity(new Intent(this, WxPayBlance.class)));
        messageFragment = new MessageFragment();
        // commitNow adds the fragment at once, before the tab click can reach it.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, messageFragment).commitNow();
        // Every unread-count change broadcast refreshes the badge while this screen exists.
        registerReceiver(numberReceiver, new IntentFilter(BroadcastSender.ACTION_MSG_NUM_UPDATE));
        updateNumData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (messageFragment != null) {
            MessageFragment.resetUnreadPosition();
            messageFragment.ensureService();
        }
    }

    @Override
    protected void onDestroy() {
        if (messageFragment != null) {
            // The receiver is registered only when onCreate got past its early return; a non-null
            // fragment marks that.
            unregisterReceiver(numberReceiver);
        }
        super.onDestroy();
    }

    /** Shows the unread count of all conversations on the tab. */
    public void updateNumData() {
        int unread = 0;
        // Only recent conversations count. A reset conversation drops out of the total even if it
        // had a count.
        for (Friend friend : FriendDao.getInstance().getNearlyFriends(coreManager.getSelf().getUserId())) {
            unread += friend.getUnReadNum();
        }
        BadgeUtil.updateNum(unreadBadge, unread);
    }
}
