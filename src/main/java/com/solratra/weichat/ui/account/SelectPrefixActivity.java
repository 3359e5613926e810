/*
 * Lists countries with their codes and, when one is tapped, returns its code as the result and
 * closes.
 */
package com.solratra.weichat.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

/** Picks a country code: returns result 110 with the int extra "MOBILE_PREFIX". */
public class SelectPrefixActivity extends BaseActivity {

    public SelectPrefixActivity() {
        noLoginRequired();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_prefix);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.select_prefix);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        String[] names = getResources().getStringArray(R.array.country_names);
        // names and codes are paired by index, so the two arrays must list countries in the same
        // order, and codes needs at least as many entries as names.
        int[] codes = getResources().getIntArray(R.array.country_codes);
        String[] rows = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            rows[i] = names[i] + "  +" + codes[i];
        }
        ListView list = findViewById(R.id.prefix_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes codes directly because the rows were built in names order, one row
            // per name.
            setResult(110, new Intent().putExtra("MOBILE_PREFIX", codes[position]));
            finish();
        });
    }
}
