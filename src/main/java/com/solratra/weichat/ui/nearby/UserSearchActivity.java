/*
 * Searches users by nickname. The button trims the field's text, and search sends one request for
 * the first 20 matches to the nearby-user address with only the nickname as a condition. A
 * successful reply replaces the listed names and shows the empty view when there are none; a
 * failed result or a network error leaves the list as it was.
 */
package com.solratra.weichat.ui.nearby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/** Finds users by nickname, wherever they are, and lists their nicknames. */
public class UserSearchActivity extends BaseActivity {
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.user_search_title);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ((ListView) findViewById(R.id.user_search_list)).setAdapter(adapter);
        EditText edit = findViewById(R.id.user_search_edit);
        // The field is read at tap time, so the current text is searched; surrounding spaces are
        // removed first.
        findViewById(R.id.user_search_btn).setOnClickListener(v -> search(edit.getText().toString().trim()));
    }

    private void search(String nickname) {
        // Blank or all-space input sends nothing and leaves the list unchanged.
        if (TextUtils.isEmpty(nickname)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("pageIndex", "0");
        params.put("pageSize", "20");
        params.put("nickname", nickname);
        HttpUtils.get().url(coreManager.getConfig().nearbyUserUrl).params(params).build()
                .execute(new ListCallback<User>(User.class) {
                    @Override
                    public void onResponse(ArrayResult<User> result) {
                        if (!Result.checkSuccess(context, result)) {
                            return;
                        }
                        // Names are cleared before refilling, so each search replaces the previous
                        // list rather than adding to it.
                        names.clear();
                        if (result.getData() != null) {
                            for (User user : result.getData()) {
                                names.add(user.getNickName());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The empty view is looked up on every reply; it shows for a successful
                        // search with no users.
                        findViewById(R.id.user_search_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // Only a toast; names from an earlier search stay on screen.
                        ToastUtil.showNetError(context);
                    }
                });
    }
}
