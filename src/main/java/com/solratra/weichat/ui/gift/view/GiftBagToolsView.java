/*
 * Shows a paged grid of gift packs, eight per page in four columns by two rows, and sends the
 * chosen pack as a broadcast. setData copies the list and rebuilds the view. GiftBagPagerAdapter
 * then slices its own copy per page and asks a GridAdapterCreator lambda for a GiftBagToolsAdapter
 * for each slice. A tap on a cell's highlight calls onGift, which switches the selected look on
 * the current page. A tap on its send button calls onSend, which maps the in-page position back to
 * the full list, broadcasts the pack and closes the dialog.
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
import com.solratra.weichat.bean.Gift.GiftPack;
import com.solratra.weichat.helper.AvatarLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GiftBagToolsView extends RelativeLayout {

    private Context context;
    private ViewPager pager;
    private GiftBagPagerAdapter pagerAdapter;
    /**
     * The list copied in setData. onSend indexes it with page-based positions, so it must keep the
     * same order as the pager adapter's own copy.
     */
    private List<GiftPack> gifts;
    /**
     * Dialog hosting this view, if any; it is closed after a send and may be null.
     */
    private Dialog dialog;
    private List<ImageView> dotImages = new ArrayList<ImageView>();
    private List<ImageView> selectedImages = new ArrayList<ImageView>();
    private List<LinearLayout> dotLayouts = new ArrayList<LinearLayout>();

    public GiftBagToolsView(Context context) {
        super(context);
        this.context = context;
    }

    public GiftBagToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GiftBagToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Builds the pager from gifts, so setData must have set gifts first. Each call inflates
     * gift_tools_view_all into this view again, in place of the last call's.
     */
    private void initView(final Context context) {
        removeAllViews();
        LayoutInflater.from(context).inflate(R.layout.gift_tools_view_all, this);

        dotImages.clear();
        selectedImages.clear();
        dotLayouts.clear();

        pager = ((ViewPager) findViewById(R.id.view_pager_tools));
        pager.removeAllViews();

        final TabLayout tabDots = (TabLayout) findViewById(R.id.tabDots);
        // With autoRefresh true the dots follow the adapter that is set further down and its data
        // changes, giving one dot per page.
        tabDots.setupWithViewPager(pager, true);
        // Eight is one full page (4 x 2), so a single page needs no dots; the layout is freshly
        // inflated on each call, so the dots start visible before this check.
        if (gifts.size() <= 8) {// 小于等于8个元素的时候隐藏dot
            findViewById(R.id.tabDots).setVisibility(GONE);
        }

        // Four columns by two rows give eight cells a page; the lambda builds one grid adapter per
        // page slice, and every slice shares the callbacks below.
        pagerAdapter = new GiftBagPagerAdapter(gifts, 4, 2, list -> new GiftBagToolsAdapter(context, list, new GiftBagToolsAdapter.OnGiftBagActionListener() {
            @Override
            public void onSend(final int position) {
                LogUtil.i("onClickSend -> " + position);
                int id;
                // The grid reports a position within its page, so the page offset is added:
                // position 3 on the second page (index 1) maps to 3 + 1 * 8 = 11. The 8 must equal
                // columns times rows.
                id = position + ((pager.getCurrentItem()) * 8);
                GiftPack gift = gifts.get(id);
                // 发送广播,传递count
                Intent intent = new Intent("com.solratra.weichat.sendgift");
                intent.putExtra("name", gift.getGiftName());
                intent.putExtra("photo", gift.getPhoto());
                intent.putExtra("location_x", gift.getPhoto());
                intent.putExtra("idType", gift.getIdType());
                intent.putExtra("price", gift.getPrice());
                // type 2 marks a send from this bag view; GiftToolsView sends type 1.
                intent.putExtra("type", 2);
                // A tap always sends a single unit.
                intent.putExtra("count", 1);
                context.sendBroadcast(intent);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onGift(int position) {
                LogUtil.i("onClickGift -> " + position);
                final int currentSelectedPage = pager.getCurrentItem();
                // Finds the current page's grid by the page-number tag that instantiateItem sets.
                FitGridView view = (FitGridView) pager.findViewWithTag(currentSelectedPage);
                // Clears the selected look on every cell of that page first, so at most one cell
                // on it looks selected. Only the views change, not the pack's select flag, so a
                // later rebind shows whatever isSelect returns.
                for (int i = 0; i < view.getChildCount(); i++) {
                    final View rootView = view.getChildAt(i);
                    if (rootView != null) {
                        GiftBagToolsAdapter.setSelectedView(rootView, false);
                    }
                }
                // position is within the page, so it is also the grid's child index.
                final View selectedView = view.getChildAt(position);
                if (selectedView != null) {
                    GiftBagToolsAdapter.setSelectedView(selectedView, true);
                }
            }
        }));

        pager.setAdapter(pagerAdapter);
    }

    /**
     * The copy keeps later changes to the caller's list from shifting the indices onSend uses;
     * call this again for each new data set.
     */
    public void setData(List<GiftPack> list, Dialog dialog1) {
        gifts = new ArrayList<>(list);
        dialog = dialog1;
        initView(context);
    }

    /**
     * Grid adapter for one page slice in bag mode: each cell shows its count and, when selected, a
     * price and a send button in place of its name.
     */
    public static class GiftBagToolsAdapter extends FitGridAdapter {
        private List<GiftPack> gifts;
        private Context context;
        private OnGiftBagActionListener listener;

        class GiftBagViewHolder {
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
         * list is the page's slice, and positions passed to the listener run from 0 to its size
         * minus one.
         */
        public GiftBagToolsAdapter(Context context, List<GiftPack> list, OnGiftBagActionListener listener) {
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
            GiftBagViewHolder viewHolder;
            View itemView;

            // Views are looked up and cached in a holder only for a new cell; a recycled
            // convertView brings its holder in its tag, and bindView refreshes the content either
            // way.
            if (convertView == null) {
                viewHolder = new GiftBagViewHolder();
                itemView = LayoutInflater.from(context).inflate(R.layout.gift_tools_item_a, parent, false);
                viewHolder.giftImage = (ImageView) itemView.findViewById(R.id.imageGift);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.gift_name);
                final ImageView giftJiaoBiaoBgImage = (ImageView) itemView.findViewById(R.id.gift_jiaobiao_bg);
                // The corner badge and count are shown in bag mode, unlike the cells in
                // GiftToolsView.
                giftJiaoBiaoBgImage.setVisibility(View.VISIBLE);
                viewHolder.numView = (TextView) itemView.findViewById(R.id.gift_num);
                viewHolder.numView.setVisibility(View.VISIBLE);
                viewHolder.selectPriceView = (TextView) itemView.findViewById(R.id.select_price);
                viewHolder.nonSelectPriceView = (TextView) itemView.findViewById(R.id.non_select_price);
                viewHolder.backgroundView = (ImageView) itemView.findViewById(R.id.imageView_bk);
                viewHolder.exchangeButton = (ImageButton) itemView.findViewById(R.id.imageButton_exchange);
                viewHolder.highlightView = (ImageView) itemView.findViewById(R.id.imageView_bk_h);
                viewHolder.highlightView.setVisibility(View.VISIBLE);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (GiftBagViewHolder) convertView.getTag();
                itemView = convertView;
            }

            bindView(viewHolder, gifts.get(position), position);
            return itemView;
        }

        /**
         * Left empty; this adapter binds in its own getView.
         */
        @Override
        public void onBindView(int position, View itemView) {

        }

        /**
         * Replaces the slice by reference and redraws this page's grid only.
         */
        public void setGifts(List<GiftPack> list) {
            gifts = list;
            notifyDataSetChanged();
        }

        /**
         * Sets every shown field from data, then creates both click listeners again so they carry
         * this cell's current position after recycling.
         */
        private void bindView(GiftBagViewHolder holder, GiftPack data, int position) {
            holder.giftImage.setBackground(null);
            AvatarLoader.getInstance().load(gifts.get(position).getPhoto(), holder.giftImage, R.drawable.gift_item_load, R.drawable.gift_item_load);
            holder.nameView.setText(data.getGiftName());
            String giftNumber = String.valueOf(data.getCount());
            holder.numView.setText(giftNumber);
            // The price is cut to its integer part for display, so 9.9 shows as 9.
            holder.selectPriceView.setText((int) data.getPrice() + "元宝");
            holder.nonSelectPriceView.setText((int) data.getPrice() + "元宝");
            // Same visibility switch as setSelectedView, driven here by the pack's own flag.
            updateSelection(holder, data.isSelect());
            holder.exchangeButton.setOnClickListener(new GiftBagSendListener(position));
            holder.highlightView.setOnClickListener(new GiftBagClickListener(position));
        }

        private void updateSelection(GiftBagViewHolder holder, boolean isSelect) {
            if (isSelect) {
                holder.backgroundView.setVisibility(View.VISIBLE);
                holder.exchangeButton.setVisibility(View.VISIBLE);
                holder.selectPriceView.setVisibility(View.VISIBLE);
                holder.nonSelectPriceView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
            } else {
                holder.backgroundView.setVisibility(View.GONE);
                holder.exchangeButton.setVisibility(View.GONE);
                holder.selectPriceView.setVisibility(View.GONE);
                holder.nonSelectPriceView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Does for any inflated cell what updateSelection does through the holder, finding the
         * views by id. onGift uses it because it holds only child views; the two switches must
         * stay in step.
         */
        public static void setSelectedView(final View convertView, final boolean selected) {
            final ImageView backgroundView = (ImageView) convertView.findViewById(R.id.imageView_bk);
            final ImageButton sendView = (ImageButton) convertView.findViewById(R.id.imageButton_exchange);
            final TextView priceView = (TextView) convertView.findViewById(R.id.select_price);
            final TextView nonSelectView = (TextView) convertView.findViewById(R.id.non_select_price);
            final TextView gifNameView = (TextView) convertView.findViewById(R.id.gift_name);
            if (selected) {
                backgroundView.setVisibility(View.VISIBLE);
                sendView.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.VISIBLE);
                nonSelectView.setVisibility(View.GONE);
                gifNameView.setVisibility(View.GONE);
            } else {
                backgroundView.setVisibility(View.GONE);
                sendView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
                nonSelectView.setVisibility(View.VISIBLE);
                gifNameView.setVisibility(View.VISIBLE);
            }
        }

        public interface OnGiftBagActionListener {
            void onSend(int position);

            void onGift(int position);
        }

        /**
         * Highlight tap: asks the listener to select this in-page position.
         */
        private class GiftBagClickListener implements OnClickListener {
            private int position;

            public GiftBagClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGift(position);
                }
            }
        }

        /**
         * Send tap; the button is visible only on a selected cell.
         */
        private class GiftBagSendListener implements OnClickListener {
            private int position;

            public GiftBagSendListener(int position) {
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
     * Splits the packs into pages of numColumns * numRows and builds one FitGridView per page
     * through the creator.
     */
    static class GiftBagPagerAdapter extends PagerAdapter {
        private List<GiftPack> items;
        private final int numColumns;
        private final int itemsPerPage;
        private GridAdapterCreator<GiftPack> adapterCreator;

        GiftBagPagerAdapter(List<GiftPack> items,
                            int numColumns,
                            int numRows,
                            GridAdapterCreator<GiftPack> adapterCreator) {
            // Own copy, so getCount and getPageItems work on a list the caller cannot change.
            this.items = new ArrayList<>(items);
            this.numColumns = numColumns;
            this.adapterCreator = adapterCreator;
            this.itemsPerPage = numColumns * numRows;
        }

        /**
         * Empties the copy and notifies the pager, which then has zero pages.
         */
        void clear() {
            Iterator<GiftPack> i = items.iterator();
            while (i.hasNext()) {
                i.next();
                i.remove();
            }
            this.notifyDataSetChanged();
        }

        void forEachItem(PageItemVisitor<GiftPack> callback) {
            for (GiftPack item : items) {
                callback.visit(item);
            }
        }

        /**
         * One page as a subList view of items: with 9 items at 8 a page, page 0 covers 0 to 8 and
         * page 1 covers 8 to 9. A structural change to items, such as clear(), makes slices taken
         * earlier throw when used.
         */
        private List<GiftPack> getPageItems(int position) {
            return items.subList(itemsPerPage * position,
                    Math.min((position + 1) * itemsPerPage, items.size()));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object objects) {
            // instantiateItem returns the page view itself, so objects is that view.
            container.removeView((View) objects);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater li = LayoutInflater.from(container.getContext());

            FitGridView gv = (FitGridView) li.inflate(R.layout.item_gift_tools_pager, container, false);
            gv.setNumColumns(numColumns);
            gv.setFitGridAdapter(adapterCreator.createAdapter(getPageItems(position)));
            // Tagged with its page number: the pager's child index is not the page's.
            gv.setTag(position);
            container.addView(gv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return gv;
        }

        @Override
        public int getCount() {
            // Rounds up: 9 items at 8 a page give (9 + 7) / 8 = 2 pages, and an empty list gives
            // 0.
            return (items.size() + itemsPerPage - 1) / itemsPerPage;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Identity suffices because instantiateItem's key is the view.
            return view == o;
        }

        /**
         * Callback for forEachItem, called once per pack in list order.
         */
        public interface PageItemVisitor<T> {
            void visit(T data);
        }
    }
}
