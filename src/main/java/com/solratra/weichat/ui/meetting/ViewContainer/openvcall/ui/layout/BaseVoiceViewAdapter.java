/*
 * Keeps one ViewItemInfo per shown meeting member in `items` and serves that list to a
 * RecyclerView. Subclasses decide how the member map becomes items (`updateMembers`,
 * `refreshMembers`) and set `itemWidth` and `itemHeight`, the fixed size given to every inflated
 * cell. The constructor fills the list at once by calling `updateMembers` with init true, so a
 * subclass override runs before the subclass constructor body. Each bind is handed to
 * `VoiceViewRenderer.bindView`, and each item id is the member's uid.
 */
package com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.meetting.MeettingVoiceActivity.Participant;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.ViewItemInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base adapter for the member views of a voice meeting.
 */
public abstract class BaseVoiceViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final boolean DEBUG = false;
    private static final Logger LOG = LoggerFactory.getLogger(BaseVoiceViewAdapter.class);
    private int childCount = 0;
    protected final ArrayList<ViewItemInfo> items;

    protected final Context context;
    protected final LayoutInflater inflater;
    protected int localUid;
    protected int itemWidth, itemHeight;

    /**
     * `items` and `localUid` must be set before `loadMembers`, because the subclass's
     * `updateMembers` reads `localUid` and writes into `items` from inside this constructor.
     */
    public BaseVoiceViewAdapter(Activity ctx, int localUid, HashMap<Integer, Participant> members) {
        inflater = ctx.getLayoutInflater();
        context = ctx.getApplicationContext();
        this.localUid = localUid;
        items = new ArrayList<>();
        loadMembers(members);
    }

    private void loadMembers(HashMap<Integer, Participant> members) {
        updateMembers(members, true);
    }

    /**
     * `init` is true on the first load from the constructor; implementations may use it to
     * recompute the cell size.
     */
    protected abstract void updateMembers(HashMap<Integer, Participant> members, boolean init);

    /**
     * Only the field changes; items keep their uids until the next `updateMembers` or
     * `refreshMembers` call merges the map again.
     */
    public void setLocalUid(int localUid) {
        this.localUid = localUid;
    }

    public abstract void refreshMembers(HashMap<Integer, Participant> members, int localUid);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup itemView = ((ViewGroup) inflater.inflate(R.layout.voice_meeting_view_container, parent, false));
        // Both sizes are pixel values set by the subclass's `updateMembers`, so every cell gets
        // the same fixed size whatever the layout file asks for.
        itemView.getLayoutParams().width = itemWidth;
        itemView.getLayoutParams().height = itemHeight;
        childCount = itemView.getChildCount();

        return new VoiceItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VoiceItemHolder voiceHolder = (VoiceItemHolder) holder;
        ViewItemInfo item = items.get(position);

        int dataChildCount = ((FrameLayout) voiceHolder.itemView).getChildCount();
        VoiceViewRenderer.bindView(context, item, voiceHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The int uid widens to long, so a negative uid gives a negative id that is still distinct
        // per member.
        ViewItemInfo item = items.get(position);

        return item.uid; // the member's uid, so an id stays with its member
    }
}
