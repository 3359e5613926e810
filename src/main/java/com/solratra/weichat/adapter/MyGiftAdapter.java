/*
 * Feeds a BaseAdapter with MyGiftBean items, reusing a recycled cell when one is passed in and
 * refilling its picture, name, count and whole-number price on every call. Selection is shown
 * through the activated state and the exchange button's visibility, both driven by the bean's
 * isSelect flag, so the adapter keeps no selection of its own. Taps on the cell and on its
 * exchange button reach the listener with the row's position.
 */
package com.solratra.weichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.MyGiftBean;
import com.solratra.weichat.helper.AvatarLoader;

import java.util.List;

/** The gifts in the bag, each with its count and price; the selected one offers its exchange. */
public class MyGiftAdapter extends BaseAdapter {
    private final Context context;
    private List<MyGiftBean> gifts;
    private final OnGiftClickListener listener;

    public interface OnGiftClickListener {
        void onClickExchange(int pos);

        void onClickGift(int pos);
    }

    public MyGiftAdapter(Context context, List<MyGiftBean> gifts, OnGiftClickListener listener) {
        this.context = context;
        this.gifts = gifts;
        this.listener = listener;
    }

    public void setData(List<MyGiftBean> gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.a_item_my_gift, parent, false);
        MyGiftBean gift = gifts.get(position);
        AvatarLoader.getInstance().load(gift.getPhoto(), (ImageView) view.findViewById(R.id.my_gift_image),
                R.drawable.gift_item_load, R.drawable.gift_item_load);
        ((TextView) view.findViewById(R.id.my_gift_name)).setText(gift.getGiftName());
        ((TextView) view.findViewById(R.id.my_gift_count)).setText(context.getString(R.string.my_gift_count, gift.getCount()));
        ((TextView) view.findViewById(R.id.my_gift_price)).setText(context.getString(R.string.gift_price, (int) gift.getPrice()));
        setItemSelected(view, gift.isSelect());
        // Listeners are set again on every bind, so a reused cell reports its new position rather
        // than the one it was built for.
        view.setOnClickListener(v -> listener.onClickGift(position));
        view.findViewById(R.id.my_gift_exchange).setOnClickListener(v -> listener.onClickExchange(position));
        return view;
    }

    /** Shows the cell as the selected one (highlighted, with its exchange button) or not. */
    public void setItemSelected(View itemView, boolean selected) {
        itemView.setActivated(selected);
        // INVISIBLE rather than GONE keeps the button's space, so the cell's layout does not shift
        // when selection changes.
        itemView.findViewById(R.id.my_gift_exchange).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
