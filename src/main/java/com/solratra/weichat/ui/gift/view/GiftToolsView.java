/*
 * Shows a paged grid of gifts, eight per page, and sends the chosen gift as a broadcast once the
 * user's balance covers its price. open copies the list, keeps the CoreManager that gives the
 * balance, keeps the dialog, inflates the layout and calls refresh. refresh builds a
 * GiftToolsPagerAdapter whose per-page GiftToolsAdapter reports taps back here. onGift marks the
 * tapped cell and stores its full-list index in currentPosition; sendGifts later sends giftNumber
 * units of that gift, or opens a recharge prompt when the total is more than the balance.
 */
package com.solratra.weichat.ui.gift.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ceryle.fitgridview.FitGridAdapter;
import co.ceryle.fitgridview.FitGridView;

import com.cjt2325.cameralibrary.util.LogUtil;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.Gift.GiftListData.GiftData;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.me.redpacket.WxPayBlance;

import java.util.ArrayList;
import java.util.List;

public class GiftToolsView extends RelativeLayout {

    private Context context;
    private ViewPager pager;
    /**
     * Replaced by a new adapter on each refresh.
     */
    public GiftToolsPagerAdapter pagerAdapter;
    private List<GiftData> gifts;
    private Dialog dialog;
    private List<ImageView> selectedImages = new ArrayList<ImageView>();
    private List<ImageView> dotImages = new ArrayList<ImageView>();
    private List<LinearLayout> dotLayouts = new ArrayList<LinearLayout>();
    /**
     * Full-list index of the last tapped gift, set by onGift; it starts at 0, so sendGifts sends
     * the first gift if nothing was tapped.
     */
    private int currentPosition = 0;
    /**
     * Source of the user's balance through getSelf().getBalance(); set by open and read on every
     * send.
     */
    public CoreManager balanceHolder;

    public GiftToolsView(Context context) {
        super(context);
        this.context = context;
    }

    public GiftToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GiftToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The page view the pager last reported through setPrimaryItem; null until it has reported
     * one.
     */
    public View getPrimaryItem() {
        return pagerAdapter.getPrimaryView();
    }

    private void initView(final Context context) {
        // open must run before refresh, because refresh finds the pager and the dots in this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.gift_tools_view_all, this);

        pager = ((ViewPager) findViewById(R.id.view_pager_tools));
        final TabLayout tabDots = (TabLayout) findViewById(R.id.tabDots);
        // With autoRefresh true the dots follow each adapter that refresh sets later.
        tabDots.setupWithViewPager(pager, true);
        refresh();
    }

    public void setData(List<GiftData> list, boolean refresh) {
        // Stores the caller's list itself, unlike open, which copies it. With refresh false the
        // pager keeps the copy from the last refresh, while onSend and sendGifts already index
        // this list.
        gifts = list;
        if (refresh) {
            refresh();
        }
    }

    public void refresh() {
        // Sets the dots both ways, since refresh can run many times on the same inflated layout.
        if (gifts.size() <= 8) {// 小于等于8个元素的时候隐藏dot
            findViewById(R.id.tabDots).setVisibility(GONE);
        } else {
            findViewById(R.id.tabDots).setVisibility(VISIBLE);
        }

        // Each refresh builds a new adapter over a copy of the current gifts; setAdapter drops the
        // old pages.
        pagerAdapter = new GiftToolsPagerAdapter(gifts, 4, 2, list -> new GiftToolsAdapter(context, list, new GiftToolsAdapter.OnGiftToolsActionListener() {
            @Override
            public void onSend(final int position) {
                LogUtil.i("onClickSend -> " + position);
                int id;
                // Maps the in-page position to the full list: position 2 on the third page (index
                // 2) is 2 + 2 * 8 = 18.
                id = position + ((pager.getCurrentItem()) * 8);
                GiftData gift = gifts.get(id);
                double myBalance = balanceHolder.getSelf().getBalance();

                // A price equal to the balance passes. Only a higher price stops the send, shows
                // the recharge prompt and closes the gift dialog.
                if (gift.getPrice() > myBalance) {
                    showRechargeDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return;
                }

                // 发送广播,传递count
                Intent intent = new Intent("com.solratra.weichat.sendgift");
                intent.putExtra("name", gift.getName());
                intent.putExtra("photo", gift.getPhoto());
                intent.putExtra("idType", gift.getIdType());
                intent.putExtra("price", gift.getPrice());
                intent.putExtra("location_x", gift.getPhoto());
                // type 1 marks a send from this view; the bag view uses 2.
                intent.putExtra("type", 1);
                intent.putExtra("count", 1);
                context.sendBroadcast(intent);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onGift(int position) {
                LogUtil.i("onClickGift -> " + position);
                // Clears the selected look on every page the pager still holds as a child, not
                // just the visible one. Child indexes are bounded by the adapter count, and null
                // children are skipped.
                for (int m = 0; m < pager.getChildCount(); m++) {
                    FitGridView view = (FitGridView) pager.getChildAt(m);
                    for (int child = 0; child < view.getCount(); child++) {
                        final View rootView = view.getChildAt(child);
                        if (rootView != null) {
                            GiftToolsAdapter.setSelectedView(rootView, false);
                        }
                    }
                }

                // The tapped cell lies on the primary page, so position is also its child index
                // there.
                final View selectedView = ((FitGridView) getPrimaryItem()).getChildAt(position);
                if (selectedView != null) {
                    GiftToolsAdapter.setSelectedView(selectedView, true);
                }
                int currentIndex = pager.getCurrentItem();
                // Stores the full-list index for sendGifts: position 5 on page 1 gives 5 + 1 * 8 =
                // 13.
                setCurrentPosition(position + currentIndex * 8);
            }
        }));
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Sends giftNumber units of the gift at currentPosition after checking the count, the index
     * and the balance. The dialog is closed after both a send and a recharge prompt, but not on
     * the early returns.
     */
    public void sendGifts(int giftNumber) {
        if (giftNumber < 1) {
            Log.e("TAG", "giftNumber<1");
            return;
        }
        // Stops when currentPosition is past the end, for example after setData gave a shorter
        // list: 9 gifts and currentPosition 9 give 9 < 10.
        if (gifts.size() < currentPosition + 1) {
            return;
        }

        final GiftData gift = gifts.get(getCurrentPosition());
        double myBalance = balanceHolder.getSelf().getBalance();

        // The balance must cover every unit sent, not just one.
        if (gift.getPrice() * giftNumber > myBalance) {
            // Example: price 5 and giftNumber 3 need 15, so a balance of 12 lands here.
            showRechargeDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }

        // 发送广播,传递count
        Intent intent = new Intent("com.solratra.weichat.sendgift");
        intent.putExtra("name", gift.getName());
        intent.putExtra("photo", gift.getPhoto());
        // idType goes in as its String form here, while onSend puts the raw value.
        intent.putExtra("idType", gift.getIdType() + "");
        intent.putExtra("price", gift.getPrice());
        intent.putExtra("location_x", gift.getPhoto());
        intent.putExtra("type", 1);
        // count carries the requested number here, not 1 as in onSend.
        intent.putExtra("count", giftNumber);
        context.sendBroadcast(intent);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Copies list, keeps the balance source and the dialog, then inflates; this must be the first
     * call on the view.
     */
    public void open(List<GiftData> list, CoreManager balanceHolder, Dialog dialog1) {
        gifts = new ArrayList<>(list);
        dialog = dialog1;
        this.balanceHolder = balanceHolder;
        initView(context);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * Builds a fresh recharge prompt on each call, as wide as the screen and centered.
     */
    private void showRechargeDialog() {
        Dialog dialogcz = new Dialog(context, R.style.BottomMeettingDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_select_dialog_cz, null);
        dialogcz.setContentView(v);

        // Read only after setContentView: inflating with a null parent leaves v without layout
        // params, and the window supplies them when v is set as content.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        v.setLayoutParams(params);

        dialogcz.getWindow().setGravity(Gravity.CENTER);
        dialogcz.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        dialogcz.show();

        TextView cancelText = (TextView) v.findViewById(R.id.dialog_select_tx);
        cancelText.setText("取消");

        TextView rechargeText = (TextView) v.findViewById(R.id.dialog_select_xfjl);
        rechargeText.setText("充值");

        TextView tvTitle = (TextView) v.findViewById(R.id.dialog_title);
        tvTitle.setText("元宝不足，去充值吧");

        // Cancel only closes the prompt.
        v.findViewById(R.id.dialog_select_tx).setOnClickListener(OV -> {
            dialogcz.dismiss();
        });

        // Recharge opens WxPayBlance and then closes the prompt.
        v.findViewById(R.id.dialog_select_xfjl).setOnClickListener(o -> {
            context.startActivity(new Intent(context, WxPayBlance.class));
            dialogcz.dismiss();
        });
    }

    /**
     * Grid adapter for one page of gifts in shop mode: cells show a name and a price, hide the
     * count, and show selection only through the background image.
     */
    public static class GiftToolsAdapter extends FitGridAdapter {
        private List<GiftData> gifts;
        private Context context;
        private OnGiftToolsActionListener listener;

        class GiftToolsViewHolder {
            public ImageView giftImage;
            public TextView nameView;
            public TextView numView;
            public TextView selectPriceView;
            public TextView nonSelectPriceView;
            public ImageView backgroundView;
            public ImageButton exchangeButton;
            public ImageView highlightView;
        }

        /**
         * list is the page slice; positions passed to the listener index into it.
         */
        public GiftToolsAdapter(Context context, List<GiftData> list, OnGiftToolsActionListener listener) {
            super(context, R.layout.a_item_my_gift);
            this.context = context;
            this.gifts = list;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftToolsViewHolder viewHolder;
            View itemView;

            // The mode's fixed visibilities are set only when a cell is first inflated; a recycled
            // cell keeps them.
            if (convertView == null) {
                viewHolder = new GiftToolsViewHolder();
                itemView = LayoutInflater.from(context).inflate(R.layout.gift_tools_item_a, parent, false);
                viewHolder.giftImage = (ImageView) itemView.findViewById(R.id.imageGift);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.gift_name);
                viewHolder.nameView.setVisibility(View.VISIBLE);

                viewHolder.numView = (TextView) itemView.findViewById(R.id.gift_num);
                viewHolder.numView.setVisibility(View.GONE);
                viewHolder.selectPriceView = (TextView) itemView.findViewById(R.id.select_price);
                viewHolder.selectPriceView.setVisibility(View.GONE);
                viewHolder.nonSelectPriceView = (TextView) itemView.findViewById(R.id.non_select_price);
                viewHolder.nonSelectPriceView.setVisibility(View.VISIBLE);
                viewHolder.backgroundView = (ImageView) itemView.findViewById(R.id.imageView_bk);
                viewHolder.exchangeButton = (ImageButton) itemView.findViewById(R.id.imageButton_exchange);
                viewHolder.highlightView = (ImageView) itemView.findViewById(R.id.imageView_bk_h);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (GiftToolsViewHolder) convertView.getTag();
                itemView = convertView;
            }

            bindView(viewHolder, gifts.get(position), position);
            return itemView;
        }

        @Override
        public void onBindView(int position, View itemView) {

        }

        public void setGifts(List<GiftData> list) {
            gifts = list;
            notifyDataSetChanged();
        }

        /**
         * Fills the name, price and selection, and sets the highlight listener again with this
         * cell's current position.
         */
        private void bindView(GiftToolsViewHolder holder, GiftData data, int position) {
            holder.giftImage.setBackground(null);
            AvatarLoader.getInstance().load(gifts.get(position).getPhoto(), holder.giftImage, R.drawable.gift_item_load, R.drawable.gift_item_load);
            holder.nameView.setText(data.getName());
            // The price is cut to its integer part, so 9.9 shows as 9.
            holder.nonSelectPriceView.setText((int) data.getPrice() + "元宝");
            updateSelection(holder, data.isSelect());
            holder.highlightView.setOnClickListener(new GiftToolsClickListener(position));
        }

        private void updateSelection(GiftToolsViewHolder holder, boolean isSelect) {
            if (isSelect) {
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else {
                holder.backgroundView.setVisibility(View.GONE);
            }
        }

        /**
         * Same switch as updateSelection, done by id lookup for cells that onGift reaches without
         * a holder.
         */
        public static void setSelectedView(final View convertView, final boolean selected) {
            final ImageView backgroundView = (ImageView) convertView.findViewById(R.id.imageView_bk);
            if (selected) {
                backgroundView.setVisibility(View.VISIBLE);
            } else {
                backgroundView.setVisibility(View.GONE);
            }
        }

        public interface OnGiftToolsActionListener {
            void onSend(int position);

            void onGift(int position);
        }

        /**
         * Highlight tap: reports the in-page position to onGift.
         */
        private class GiftToolsClickListener implements OnClickListener {
            private int position;

            public GiftToolsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGift(position);
                }
            }
        }

        private class GiftToolsSendListener implements OnClickListener {
            private int position;

            public GiftToolsSendListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSend(position);
                }
            }
        }
    }

    /**
     * Pages the gifts the same way as the bag adapter, and also remembers the primary page view
     * for getPrimaryItem.
     */
    static class GiftToolsPagerAdapter extends PagerAdapter {
        private List<GiftData> items;
        private final int numColumns;
        private final int itemsPerPage;
        private final GridAdapterFactory<GiftData> adapterCreator;
        private View primaryView;

        GiftToolsPagerAdapter(List<GiftData> items,
                              int numColumns,
                              int numRows,
                              GridAdapterFactory<GiftData> adapterCreator) {
            // Own copy, fixed until the next refresh builds a new adapter.
            this.items = new ArrayList<>(items);
            this.numColumns = numColumns;
            this.adapterCreator = adapterCreator;
            this.itemsPerPage = numColumns * numRows;
        }

        void forEachItem(PageItemVisitor<GiftData> callback) {
            for (GiftData item : items) {
                callback.visit(item);
            }
        }

        /**
         * One page as a subList view: with 20 items, page 2 covers 16 to 20.
         */
        private List<GiftData> getPageItems(int position) {
            return items.subList(itemsPerPage * position,
                    Math.min((position + 1) * itemsPerPage, items.size()));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object objects) {
            container.removeView((View) objects);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater li = LayoutInflater.from(container.getContext());

            FitGridView gv = (FitGridView) li.inflate(R.layout.item_gift_tools_pager, container, false);
            gv.setNumColumns(numColumns);
            // No tag is set on these pages; onGift reaches the current page through primaryView
            // instead.
            gv.setFitGridAdapter(adapterCreator.createAdapter(getPageItems(position)));

            container.addView(gv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return gv;
        }

        @Override
        public int getCount() {
            // Rounds up: 17 items give (17 + 7) / 8 = 3 pages, and an empty list gives 0.
            return (items.size() + itemsPerPage - 1) / itemsPerPage;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            primaryView = (View) object;
        }

        public View getPrimaryView() {
            return primaryView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        /**
         * Callback for forEachItem, called once per gift in list order.
         */
        public interface PageItemVisitor<T> {
            void visit(T data);
        }
    }
}
