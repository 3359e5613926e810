/*
 * Shows the loaded users as a grid. showUsers copies each new result into a list that the adapter
 * reads, and every cell shows an avatar, the nickname and the shared sex-and-distance line. The
 * grid gets its adapter before the base class starts loading.
 */
package com.solratra.weichat.ui.nearby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.helper.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

/** The list page of people nearby: a grid of the near users, nearest first, with sex and distance. */
public class NearbyGridFragment extends NearbyFragment {
    private final List<User> users = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they do not follow a user across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; every field is set again below.
            View item = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_user, parent, false);
            User user = getItem(position);
            AvatarLoader.getInstance().displayAvatar(user.getNickName(), user.getUserId(),
                    (ImageView) item.findViewById(R.id.nearby_avatar), true);
            ((TextView) item.findViewById(R.id.nearby_name)).setText(user.getNickName());
            ((TextView) item.findViewById(R.id.nearby_info)).setText(describe(parent.getContext(), user));
            return item;
        }
    };

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_nearby_grid;
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState, boolean fromBottom) {
        ((GridView) findViewById(R.id.nearby_grid)).setAdapter(adapter);
        // Must follow setAdapter: the base load may call showUsers at once, for instance with no
        // location, and that update then reaches a grid already attached.
        super.onActivityCreated(savedInstanceState, fromBottom);
    }

    @Override
    protected void showUsers(double latitude, double longitude, List<User> list) {
        // Copies into the adapter's own list; an empty list, as sent with no location, clears the
        // grid.
        users.clear();
        users.addAll(list);
        adapter.notifyDataSetChanged();
    }
}
