package com.solratra.weichat.ui.nearby;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;

import java.util.List;

/** The map page of people nearby: the near users placed around the user's own position. */
public class NearbyMapFragment extends NearbyFragment {

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_nearby_map;
    }

    /**
     * The position is passed on as given, NaN included; the view then shows nobody.
     */
    @Override
    protected void showUsers(double latitude, double longitude, List<User> users) {
        ((NearbyMapView) findViewById(R.id.nearby_map)).setUsers(latitude, longitude, users);
    }
}
