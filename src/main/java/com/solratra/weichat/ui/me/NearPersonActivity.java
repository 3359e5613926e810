/*
 * Shows nearby people on two tabs, a grid fragment and a map fragment, with a gender filter popup
 * that acts on both. onCreate sets up the title bar with a back button, a search icon and a filter
 * text. It inserts a two-tab TitleBar above the fragment container and wires tab changes to a
 * FragmentSwitcher. Filter choices are pushed to both fragments at once, so the two tabs keep the
 * same filter.
 */
package com.solratra.weichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.nearby.NearbyGridFragment;
import com.solratra.weichat.ui.nearby.NearbyMapFragment;
import com.solratra.weichat.ui.nearby.UserSearchActivity;
import com.solratra.weichat.util.DensityUtil;
import com.solratra.weichat.util.FragmentSwitcher;
import com.solratra.weichat.view.ScreeningPopup;
import com.solratra.weichat.view.TitleBar;

//附近的人：列表和地图两页，可按条件筛选

public class NearPersonActivity extends BaseActivity {
    private NearbyGridFragment gridFragment;
    private NearbyMapFragment mapFragment;
    private FragmentSwitcher fragmentSwitcher;
    private ScreeningPopup screeningPopup;

    private TitleBar titleBar;

    /**
     * All sets the filter to "", male to "1" and female to "0", each on both fragments. Both
     * fragments are created in onCreate before the filter text can be tapped.
     */
    ScreeningPopup.ScreeningListener screeningListener = new ScreeningPopup.ScreeningListener() {
        @Override
        public void onSelectAll() {
            gridFragment.setFilter("");
            mapFragment.setFilter("");
        }

        @Override
        public void onSelectMale() {
            gridFragment.setFilter("1");
            mapFragment.setFilter("1");
        }

        @Override
        public void onSelectFemale() {
            gridFragment.setFilter("0");
            mapFragment.setFilter("0");
        }

        @Override
        public void onClose() {
           NearPersonActivity.this.screeningPopup.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardcast);
        getSupportActionBar().hide();

        findViewById(R.id.iv_title_left).setOnClickListener(v -> {
            finish();
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText(LocalizedStrings.getString("JXNearVC_NearPer"));
        ImageView rightImage = findViewById(R.id.iv_title_right);
        RelativeLayout.LayoutParams rightlp = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
        // Sets a 2dp top margin and a 55dp right margin on the search icon, converted to pixels
        // for the screen density.
        rightlp.setMargins(0, DensityUtil.dp2px(context, 2.0F), DensityUtil.dp2px(context, 55.0F), 0);
        rightImage.setImageResource(R.drawable.search_near);
        rightImage.setOnClickListener(v -> startActivity(new Intent(this, UserSearchActivity.class)));

        TextView rightText = findViewById(R.id.tv_title_right);
        rightText.setText(getString(R.string.screening_condit));
        rightText.setOnClickListener(v -> {
            // Each tap builds a new popup and stores it in the field, so onClose dismisses the
            // most recent one.
            this.screeningPopup = new ScreeningPopup(this, screeningListener);
            this.screeningPopup.show();
        });

        // The tab bar's view is inserted at index 0 of ll_content, which places it before the
        // other children in that layout.
        this.titleBar = new TitleBar(this);
        this.titleBar.getFirstTab().setText(LocalizedStrings.getString("JXNearVC_NearPer"));
        this.titleBar.getSecondTab().setText(LocalizedStrings.getString("MAP"));
        ((LinearLayout) findViewById(R.id.ll_content))
                .addView(titleBar.getView(), 0);

        this.gridFragment = new NearbyGridFragment();
        this.mapFragment = new NearbyMapFragment();

        this.fragmentSwitcher = new FragmentSwitcher(this, R.id.fl_fragments);
        // The tab listener passes its position straight to switchTo, so the order of fragments
        // here decides which one each tab shows.
        this.fragmentSwitcher.addFragments(gridFragment, mapFragment);

        this.titleBar.setOnTabChangeListener(position -> fragmentSwitcher.switchTo(position));
        // This call comes after the tab listener is attached, so the initial selection can reach
        // the switcher.
        this.titleBar.selectTab(1);
    }
}
