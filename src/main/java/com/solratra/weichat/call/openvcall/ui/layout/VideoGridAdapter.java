/*
 * A base RecyclerView adapter that shows one tile per VideoStreamItem. Subclasses fill the shared
 * items list through rebuildItems and updateLayout. Binding inflates a container for each tile and
 * lets VideoLayoutUtils style its overlays. It then moves the stream's SurfaceView into the tile
 * at index 0, so the surface draws beneath the overlay children.
 */
package com.solratra.weichat.call.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solratra.weichat.R;
import com.solratra.weichat.call.ImVideoCallActivity.VideoHolder;
import com.solratra.weichat.call.propeller.RenderConfig;
import com.solratra.weichat.call.propeller.VideoStreamItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final boolean DEBUG = false;
    private static final Logger LOG = LoggerFactory.getLogger(VideoGridAdapter.class);
    /**
     * The child count of a freshly inflated container that holds no surface. onBindViewHolder
     * compares against it to tell whether a recycled tile still holds a surface from an earlier
     * bind.
     */
    private int childCount = 0;

    protected final ArrayList<VideoStreamItem> items;
    protected final LayoutInflater inflater;
    protected final Context context;

    /**
     * Created lazily by setRenderer and set back to null by clearRenderers.
     */
    protected HashMap<Integer, RenderConfig> renderers;
    protected int localUid;

    /**
     * The pixel size applied to every new tile in onCreateViewHolder. It stays 0 unless a subclass
     * sets it before tiles are created.
     */
    protected int itemWidth;
    protected int itemHeight;

    public VideoGridAdapter(Activity activity, int localUid, HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds) {
        this.inflater = activity.getLayoutInflater();
        this.context = activity.getApplicationContext();
        this.localUid = localUid;

        items = new ArrayList<>();
        // This runs the subclass's rebuildItems inside this constructor, before the subclass's own
        // field initializers have run, so that method must not rely on them.
        resetItems(views, userIds);
    }

    private void resetItems(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds) {
        items.clear();
        rebuildItems(views, userIds, true);
    }

    protected abstract void rebuildItems(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds, boolean noFatalThenAdd);

    public abstract void updateLayout(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds,
            int uid, HashMap<Integer, Integer> flags, HashMap<Integer, Integer> volumes);

    public void setRenderer(int uid, RenderConfig renderConfig) {
        if (renderers == null) {
            renderers = new HashMap<>();
        }
        renderers.put(uid, renderConfig);
    }

    public void clearRenderers() {
        renderers = null;
    }

    public void setLocalUid(int uid) {
        this.localUid = uid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.voice_view_container, parent, false);
        view.getLayoutParams().width = itemWidth;
        view.getLayoutParams().height = itemHeight;
        childCount = view.getChildCount();
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        VideoStreamItem stream = items.get(position);
        // Example: a layout that inflates with 3 children, once recycled with a surface, holds 4.
        // The old surface at index 0 is then removed before the new one is added.
        int childCount = ((FrameLayout) viewHolder.itemView).getChildCount();
        if (childCount > this.childCount) {
            ((FrameLayout) viewHolder.itemView).removeViewAt(0);
        }
        VideoLayoutUtils.bindVideoViewHolder(context, stream, viewHolder);
        if (stream.surface != null) {
            // A View can have only one parent, and addView would throw if the surface were still
            // attached, so it is first taken out of whatever tile held it.
            VideoLayoutUtils.detachSurfaceView(stream.surface);
            ((FrameLayout) viewHolder.itemView).addView(stream.surface, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        VideoStreamItem stream = items.get(position);
        // The ID follows the position, not the stream.
        return position;
    }
}
