/*
 * Tests the nearby-people screen against the test server that ServerRule provides. setUp logs the
 * device user in and gives the shadow LocationManager a fixed GPS fix. userAt registers other
 * users and logs them in at a latitude offset north of that fix, so the server holds their
 * positions. Each test opens NearPersonActivity and reads its map page, its grid page, the sex
 * filter popup or the search screen. Server replies arrive asynchronously, so every page is read
 * through expect, which polls before it asserts.
 */
package com.solratra.weichat.ui.nearby;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.ui.me.NearPersonActivity;
import com.solratra.weichat.util.EncryptUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.next;
import static com.solratra.weichat.ServerRule.open;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.type;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /** Where the device is (Shenzhen), and how many metres one degree of latitude is. */
    private static final double LAT = 22.5431, LNG = 114.0579, METRES_PER_DEGREE = 6_371_000 * Math.PI / 180;

    @Rule
    public ServerRule api = new ServerRule();
    /**
     * Gives each registered user a distinct four-digit account suffix, and the first call uses
     * 0001.
     */
    private int phones;

    @Before
    public void setUp() throws Exception {
        api.logIn("13900000000", "secret1", "我");

        // Grants the location permission and sets an enabled GPS provider with a last known fix,
        // so the app reads this position without any real provider.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = MyApplication.getInstance().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A user registered with that sex and logged in from metresNorth of the device, on its own phone. */
    private void userAt(String nick, int sex, double metresNorth) throws Exception {
        // The same form string, with the password encrypted by EncryptUtil, serves for both
        // registration and login.
        String account = "areaCode=86&telephone=1390000" + String.format("%04d", ++phones)
                + "&password=" + EncryptUtil.encrypt("secret1");
        post("user/register", account + "&sex=" + sex + "&nickname=" + URLEncoder.encode(nick, "UTF-8"));
        // Passing NaN skips the login, so that user is registered but never reports a position.
        if (!Double.isNaN(metresNorth)) {
            // For example, 3000 m north gives a latitude of LAT + 3000 / 111,195 ≈ LAT + 0.02698,
            // with the longitude unchanged.
            post("user/login", account + "&latitude=" + (LAT + metresNorth / METRES_PER_DEGREE) + "&longitude=" + LNG);
        }
    }

    private void post(String path, String form) throws Exception {
        // Each call must answer resultCode 1, otherwise the test fails at the point where that
        // user is set up.
        assertEquals(1, api.post(path, form).getIntValue("resultCode"));
    }

    /** The texts of the TextViews under the page with that id, in view order (the map's own pin left out). */
    private static List<String> texts(Activity screen, int page, int textId) {
        List<String> texts = new ArrayList<>();
        collect(screen.findViewById(page), textId, texts);
        // List.remove(Object) drops only the first entry equal to the device user's nickname,
        // which is the map's own pin.
        texts.remove("我");
        return texts;
    }

    private static void collect(View view, int textId, List<String> into) {
        // A textId of 0 collects every TextView. The walk is depth first, so the list comes out in
        // view order.
        if (view instanceof TextView && (textId == 0 || view.getId() == textId)) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), textId, into);
            }
        }
    }

    private static List<String> grid(Activity screen) {
        return texts(screen, R.id.nearby_grid, R.id.nearby_name);
    }

    private static List<String> map(Activity screen) {
        // The map page passes 0, so every TextView under it counts, whether it is a name or
        // something else.
        return texts(screen, R.id.nearby_map, 0);
    }

    /** Waits until the page shows what is expected (replies come from the server). */
    private static void expect(Supplier<List<String>> page, String... expected) throws Exception {
        try {
            // When polling times out, the AssertionError from waitFor is caught and replaced by
            // assertEquals, so the failure shows the expected and actual lists.
            waitFor(() -> Arrays.asList(expected).equals(page.get()));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), page.get());
        }
    }

    private static void filter(Activity screen, int choice) {
        // Opens the filter popup from the title bar and clicks the choice. Idling the main looper
        // lets the dismissal run before the popup is checked as closed.
        click(screen, R.id.tv_title_right);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(choice).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
    }

    @Test
    public void listAndMapShowTheNearUsersAndTheFilterChangesBoth() throws Exception {
        userAt("阿强", 1, 1000);
        userAt("小美", 0, 3000);
        // This user is 500 km away and is expected on neither page, while the users at 1 km and 3
        // km are.
        userAt("远方", 1, 500_000);
        Activity screen = open(NearPersonActivity.class);
        assertEquals("附近的人", text(screen, R.id.tv_title_center));
        // The map page is read before any tab is clicked, and the first tab then switches to the
        // grid.
        expect(() -> map(screen), "阿强", "小美");
        click(screen, R.id.title_bar_tab_first);
        expect(() -> grid(screen), "阿强", "小美");

        filter(screen, R.id.screening_female);
        expect(() -> grid(screen), "小美");
        // The filter chosen on the grid still holds after switching to the map tab.
        click(screen, R.id.title_bar_tab_second);
        expect(() -> map(screen), "小美");
    }

    @Test
    public void nearestFirstWithDistancesFarAndUnlocatedUsersLeftOut() throws Exception {
        userAt("八公里", 1, 8000);
        userAt("六十公里", 0, 60_000);
        userAt("三百米", 0, 300);
        userAt("没定位", 1, Double.NaN);
        userAt("两公里", 1, 2000);
        Activity screen = open(NearPersonActivity.class);
        click(screen, R.id.title_bar_tab_first);
        // Users are ordered nearest first. The 60 km user and the user with no position are both
        // left out.
        expect(() -> grid(screen), "三百米", "两公里", "八公里");
        // Under 1 km the distance shows in whole metres (300m), and from there on in kilometres
        // with one decimal (2000 → 2.0km). Sex 0 shows as 女 and sex 1 as 男.
        assertEquals(Arrays.asList("女 · 300m", "男 · 2.0km", "男 · 8.0km"), texts(screen, R.id.nearby_grid, R.id.nearby_info));
    }

    @Test
    public void sexFilterEachWayThenAllAgain() throws Exception {
        userAt("男一", 1, 100);
        userAt("女一", 0, 200);
        userAt("男二", 1, 300);
        Activity screen = open(NearPersonActivity.class);
        click(screen, R.id.title_bar_tab_first);
        expect(() -> grid(screen), "男一", "女一", "男二");
        filter(screen, R.id.screening_male);
        expect(() -> grid(screen), "男一", "男二");
        filter(screen, R.id.screening_female);
        expect(() -> grid(screen), "女一");
        filter(screen, R.id.screening_all);
        // Choosing all brings back the full list in distance order.
        expect(() -> grid(screen), "男一", "女一", "男二");
    }

    @Test
    public void searchFindsUsersByNicknameWhereverTheyAre() throws Exception {
        userAt("小王", 1, 1000);
        // Search ignores both distance and position: the 900 km user and the user with no position
        // are found, while the nearby user whose nickname lacks the keyword is not.
        userAt("老王", 0, 900_000);
        userAt("没定位的王五", 1, Double.NaN);
        userAt("张三", 1, 500);
        Activity screen = open(NearPersonActivity.class);
        click(screen, R.id.iv_title_right);
        Activity search = next(screen);
        type(search, R.id.user_search_edit, "王");
        click(search, R.id.user_search_btn);
        ListView list = search.findViewById(R.id.user_search_list);
        expect(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The search adapter's items are the nicknames themselves, so each one is cast
                // straight to String.
                names.add((String) list.getAdapter().getItem(i));
            }
            return names;
        }, "小王", "老王", "没定位的王五");
    }
}
