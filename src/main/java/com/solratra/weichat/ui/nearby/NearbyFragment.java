package com.solratra.weichat.ui.nearby;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.helper.LocationHelper;
import com.solratra.weichat.ui.base.EasyFragment;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * A page of people nearby (the list or the map): loads the users near the device's location from
 * the server, with the sex filter ("" all, "1" men, "0" women), and hands them to the page. The
 * page's layout has a TextView nearby_empty for "no location" and "nobody near".
 */
public abstract class NearbyFragment extends EasyFragment {
    /**
     * Only the first page (pageIndex 0) is asked for, so at most 50 users are shown.
     */
    static final int PAGE_SIZE = 50;

    private String filter = "";
    /** Counts the requests; a reply to an older one (an earlier filter) is dropped. */
    private int request;

    /** Shows only the users of that sex ("1" or "0"), or everyone (""), and loads them again. */
    public void setFilter(String sex) {
        // null counts as "", meaning everyone.
        filter = sex == null ? "" : sex;
        // Before the view exists, only the filter is kept; onActivityCreated then loads with it.
        if (getView() != null) {
            load();
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState, boolean fromBottom) {
        load();
    }

    /**
     * Shows these users around the device's position; with no position (NaN) and no users, the
     * page shows nobody.
     */
    protected abstract void showUsers(double latitude, double longitude, List<User> users);

    private void load() {
        Context ctx = getContext();
        // Taken before any return, so even the no-location path makes older replies stale.
        int id = ++request;
        LocationHelper location = MyApplication.getInstance().getLocationHelper();
        // This load does not wait for the fix; it uses only what is known now.
        location.requestLocation();
        if (!location.isLocationUpdated()) {
            // NaN and an empty list tell the page to show nobody.
            showUsers(Double.NaN, Double.NaN, Collections.emptyList());
            showEmpty(getString(R.string.nearby_no_location));
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("pageIndex", "0");
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        // An empty filter sends no sex, so everyone is returned.
        if (!filter.isEmpty()) {
            params.put("sex", filter);
        }
        HttpUtils.get().url(coreManager.getConfig().nearbyUserUrl).params(params).build()
                .execute(new ListCallback<User>(User.class) {
                    @Override
                    public void onResponse(ArrayResult<User> result) {
                        // Drops replies to older requests and replies that arrive after the view
                        // is gone. For example, if request 3 has started, request 2's reply is
                        // ignored.
                        if (id != request || getView() == null || !Result.checkSuccess(ctx, result)) {
                            return;
                        }
                        // Null data is treated as no users.
                        List<User> users = result.getData() == null ? new ArrayList<>() : result.getData();
                        showUsers(latitude, longitude, users);
                        showEmpty(users.isEmpty() ? getString(R.string.nearby_none) : null);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // The error toast shows only for the latest request while the view exists.
                        if (id == request && getView() != null) {
                            ToastUtil.showNetError(ctx);
                        }
                    }
                });
    }

    private void showEmpty(String text) {
        TextView empty = (TextView) findViewById(R.id.nearby_empty);
        empty.setText(text);
        // null text hides the label.
        empty.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** "男 · 1.2km": the user's sex and distance. */
    static String describe(Context ctx, User user) {
        // Any sex other than 1 is shown as female.
        String sex = ctx.getString(user.getSex() == 1 ? R.string.sex_male : R.string.sex_female);
        double metres = user.getDistance();
        // Examples: 850.4 becomes "850m", 999.6 becomes "1000m", and 1234 becomes "1.2km".
        // Locale.ROOT keeps "." as the decimal point.
        String distance = metres < 1000 ? Math.round(metres) + "m" : String.format(Locale.ROOT, "%.1fkm", metres / 1000);
        return sex + " · " + distance;
    }
}
