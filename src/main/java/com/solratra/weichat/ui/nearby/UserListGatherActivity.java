/*
 * Lists the users found for search conditions carried in the launch intent. onCreate builds the
 * title bar, whose centre shows the keyword or a default title, and a list backed by rows. It then
 * calls load, which sends one request to the nearby-user address and fills rows with a label for
 * each returned user. The empty text is shown whenever rows end up empty.
 */
package com.solratra.weichat.ui.nearby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.ui.base.BaseActivity;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The users that the nearby-user lookup finds for the extras: "key_word" (nickname), "sex" (0 any),
 * "max_age" (0 any) and "show_time" (active within, 0 any); "min_age" is not a filter of the lookup.
 */
public class UserListGatherActivity extends BaseActivity {
    /**
     * Backing list of the adapter; each reply clears and refills it.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base onCreate has already begun finishing the activity, no layout is built and
        // no request is sent.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_user_list_gather);
        getSupportActionBar().hide();
        String keyWord = getIntent().getStringExtra("key_word");
        ((TextView) findViewById(R.id.tv_title_center)).setText(TextUtils.isEmpty(keyWord)
                ? getString(R.string.search_user_list) : keyWord);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        emptyText = findViewById(R.id.user_list_empty);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.user_list)).setAdapter(adapter);
        load(keyWord);
    }

    private void load(String keyWord) {
        int sex = getIntent().getIntExtra("sex", 0);
        int maxAge = getIntent().getIntExtra("max_age", 0);
        int showTime = getIntent().getIntExtra("show_time", 0);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("pageIndex", "0");
        // Only the first page of up to 20 users is asked for.
        params.put("pageSize", "20");
        if (!TextUtils.isEmpty(keyWord)) {
            params.put("nickname", keyWord);
        }
        // A zero sex or max age leaves its parameter out, while "active" below is sent even when
        // it is 0.
        if (sex != 0) {
            params.put("sex", String.valueOf(sex));
        }
        if (maxAge != 0) {
            params.put("maxAge", String.valueOf(maxAge));
        }
        params.put("active", String.valueOf(showTime));
        HttpUtils.get().url(coreManager.getConfig().nearbyUserUrl).params(params).build()
                .execute(new ListCallback<User>(User.class) {
                    @Override
                    public void onResponse(ArrayResult<User> result) {
                        rows.clear();
                        if (result.getData() != null) {
                            for (User user : result.getData()) {
                                // A user with an empty nickname is listed by user id.
                                rows.add(TextUtils.isEmpty(user.getNickName()) ? user.getUserId() : user.getNickName());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A failed request leaves rows as they were, so on a first load the empty
                        // text shows.
                        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
