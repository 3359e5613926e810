/*
 * Merges a map of uid to VideoHolder into a list of VideoStreamItem, and binds one item onto a
 * VideoViewHolder. The layout methods pass every map entry through applyViewEntry, which updates
 * the matching item or adds one. Then pruneViews drops remote items that no longer have a holder.
 * The local user, whether keyed 0 or by localUid, is folded into a single item kept at the front.
 * bindVideoViewHolder reads the item's flag bits, volume, render config, surface and subscribed
 * state to set the overlays, the indicator icon and the avatar dimming.
 */
package com.solratra.weichat.call.openvcall.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.solratra.weichat.R;
import com.solratra.weichat.call.ImVideoCallActivity;
import com.solratra.weichat.call.propeller.PropellerConfig;
import com.solratra.weichat.call.propeller.RenderConfig;
import com.solratra.weichat.call.propeller.VideoStreamItem;
import com.solratra.weichat.call.propeller.ui.StreamInfoFormatter;
import com.solratra.weichat.helper.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoLayoutUtils {

    private static final boolean DEBUG = false;
    private static final Logger LOG = LoggerFactory.getLogger(VideoLayoutUtils.class);

    /**
     * Resets every stream in views to flags 0, volume 0 and no render config. First it turns off
     * each surface's on-top and media-overlay Z-order settings.
     */
    public static void layoutSurfaceViews(ArrayList<VideoStreamItem> items, HashMap<Integer, ImVideoCallActivity.VideoHolder> views, HashMap<Integer, String> userIds, int localUid){
        for(HashMap.Entry<Integer, ImVideoCallActivity.VideoHolder> value: views.entrySet()) {
            SurfaceView surface = value.getValue().view;
            if (surface != null) {
                surface.setZOrderOnTop(false);
                surface.setZOrderMediaOverlay(false);
            }
	    applyViewEntry(items, value, localUid, Integer.valueOf(0), 0, null);
        }

        pruneViews(items, views, userIds, localUid);
    }

    /**
     * Removes an item when views has no holder for its uid, whether the key is absent or mapped to
     * null. The local item is never removed here. The iterator's own remove lets the list shrink
     * while it is walked.
     */
    private static void pruneViews(ArrayList<VideoStreamItem> items, HashMap<Integer, ImVideoCallActivity.VideoHolder> views, HashMap<Integer, String> userIds, int localUid) {
        for (Iterator<VideoStreamItem> iterator = items.iterator(); iterator.hasNext(); ) {
            VideoStreamItem stream = iterator.next();
            if (views.get(stream.uid) == null && stream.uid != localUid) {
                iterator.remove();
            }
        }
    }

    /**
     * A remote key updates the first item with the same uid, or else appends a new item holding
     * the holder's surface and active state. Keys 0 and localUid both mean the local user: the
     * first item with uid 0 or localUid is renamed to localUid and updated, or else a new local
     * item goes in at index 0. A null flags keeps an item's current flags, while volume and render
     * config are always overwritten. An existing item keeps its surface.
     */
    private static void applyViewEntry(ArrayList<VideoStreamItem> items, HashMap.Entry<Integer, ImVideoCallActivity.VideoHolder> value, int localUid, Integer flags, int volume, RenderConfig renderConfig) {
        if (value.getKey() != 0
                && value.getKey() != localUid) {
            boolean find = false;
            for (VideoStreamItem stream : items) {
                if (stream.uid == value.getKey()) {
                    if (flags != null)
                        stream.flags = flags;
                    stream.volume = volume;
                    stream.setRenderConfig(renderConfig);
                    find = true;
                    break;
                }
            }
            if (!find) {
                items.add(new VideoStreamItem(value.getKey(), value.getValue().view, flags, volume, renderConfig, false, value.getValue().active));
            }
        } else {
            boolean find = false;
            for (VideoStreamItem stream : items) {
                if (stream.uid == 0
                        || stream.uid == localUid) {
                    stream.uid = localUid;
                    if (flags != null)
                        stream.flags = flags;
                    stream.volume = volume;
                    stream.setRenderConfig(renderConfig);
                    find = true;
                    break;
                }
            }
            if (!find) {
                items.add(0, new VideoStreamItem(localUid, value.getValue().view, flags, volume, renderConfig, false, value.getValue().active));
            }
        }
    }

    public static void layoutSurfaceViewsWithOptions(ArrayList<VideoStreamItem> items, HashMap<Integer, ImVideoCallActivity.VideoHolder> views, HashMap<Integer, String> userIds, int localUid,
            HashMap<Integer, Integer> optionsFlags, HashMap<Integer, Integer> volumes, HashMap<Integer, RenderConfig> renderConfigs) {
        layoutSurfaceViewsExcept(items, views, userIds, localUid, optionsFlags, volumes, renderConfigs, 0);
    }

    /**
     * The same merge, but each entry's values come from the option maps. The entry keyed
     * excludeUid is skipped and left untouched, and prune keeps it because its holder is still in
     * views. An excludeUid of 0 excludes nothing.
     */
    public static void layoutSurfaceViewsExcept(ArrayList<VideoStreamItem> items, HashMap<Integer, ImVideoCallActivity.VideoHolder> views, HashMap<Integer, String> userIds, int localUid,
            HashMap<Integer, Integer> optionsFlags, HashMap<Integer, Integer> volumes, HashMap<Integer, RenderConfig> renderConfigs, int excludeUid) {

        for(HashMap.Entry<Integer, ImVideoCallActivity.VideoHolder> value: views.entrySet()) {
            if (value.getKey() == excludeUid && excludeUid != 0) {
                continue;
            }

            // For the local user the option maps may use either key, so a miss on one key falls
            // back to the other. Example: key 0, localUid 7, optionsFlags {7=2}: the lookup of 0
            // misses, and flags becomes 2.
            boolean toUpdate = value.getKey() == 0 || value.getKey() == localUid;

            Integer flags = null;
            if (optionsFlags != null) {
                flags = optionsFlags.get(value.getKey());
                if (toUpdate && flags == null)
                    flags = optionsFlags.get(value.getKey() == 0 ? localUid : 0);
            }

            Integer volume = null;
            if (volumes != null) {
                volume = volumes.get(value.getKey());
                if (toUpdate && volume == null)
                    volume = volumes.get(value.getKey() == 0 ? localUid : 0);
            }
            // A missing volume becomes 0. A missing flag stays null, so applyViewEntry keeps the
            // item's current flags.
            if (volume == null) volume = 0;

            RenderConfig renderConfig = null;
            if (renderConfigs != null) {
                renderConfig = renderConfigs.get(value.getKey());
                if (toUpdate && renderConfig == null) {
                    renderConfig = renderConfigs.get(value.getKey() == 0 ? localUid : 0);
                }
            }

	    applyViewEntry(items, value, localUid, flags, volume, renderConfig);
        }

        pruneViews(items, views, userIds, localUid);
    }


    /**
     * Flag bit 1 shows the avatar over a gray mask. Bit 2 shows the muted icon, stamps the current
     * time in the indicator's tag and returns at once, leaving volume, info and avatar state as
     * they were. With flags null, this whole block is skipped and the tag is kept.
     */
    public static void bindVideoViewHolder(Context context, VideoStreamItem stream, VideoViewHolder holder) {
        if (stream.flags != null) {
            if ((stream.flags & 1) != 0) {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.controlMaskView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
            } else {
                holder.avatarView.setVisibility(View.GONE);
                holder.controlMaskView.setBackgroundColor(Color.TRANSPARENT);
            }

            if ((stream.flags & 2) != 0) {
                holder.indicatorView.setImageResource(R.drawable.icon_muted);
                holder.indicatorView.setVisibility(View.VISIBLE);
                holder.indicatorView.setTag(System.currentTimeMillis());
                return;
            }

            holder.indicatorView.setTag(null);
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }

        // A tag can reach this point only when flags is null, because a non-null flags without bit
        // 2 has just cleared it. Example: a mute stamped 800 ms ago with flags now null gives 800
        // < 1500, so the rest of the bind is skipped.
        Object tag = holder.indicatorView.getTag();
        if (tag != null && System.currentTimeMillis() - (Long) tag < 1500L) {
            // not update within 1500ms
            return;
        }

        if (stream.volume > 0) {
            holder.indicatorView.setImageResource(R.drawable.icon_speaker);
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }

        // The info text appears only when the global PropellerConfig switch is on and the item has
        // a render config.
        if (PropellerConfig.enabled && stream.getRenderConfig() != null) {
            RenderConfig rc = stream.getRenderConfig();
            holder.infoText.setText(StreamInfoFormatter.format(context, rc));
            holder.infoContainer.setVisibility(View.VISIBLE);
        } else {
            holder.infoContainer.setVisibility(View.GONE);
        }

        // With no surface the avatar stands in. It is darkened with a waiting animation until
        // subscribed. The waitShowView background must be an AnimationDrawable or the cast throws.
        if (stream.surface == null) {
            holder.avatarView.setVisibility(View.VISIBLE);
            AvatarLoader.getInstance().displayAvatar(String.valueOf(stream.uid), holder.avatarView, true);
            if (!stream.subscribed) {
                holder.waitShowView.setVisibility(View.VISIBLE);
                holder.avatarView.setColorFilter(Color.parseColor("#99000000"));
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.waitShowView.getBackground();
                animationDrawable.start();
            } else {
                holder.waitShowView.setVisibility(View.GONE);
                holder.avatarView.clearColorFilter();
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.waitShowView.getBackground();
                animationDrawable.stop();
            }
        } else {
            // With a surface present, the avatar again follows flag bit 1, and the wait animation
            // is hidden and stopped.
            holder.avatarView.setVisibility(stream.flags != null && (stream.flags & 1) != 0 ? View.VISIBLE : View.GONE);
            holder.waitShowView.setVisibility(View.GONE);
            AnimationDrawable animationDrawable = (AnimationDrawable) holder.waitShowView.getBackground();
            animationDrawable.stop();
        }
    }

    /**
     * Assumes any current parent is a FrameLayout; the cast throws otherwise.
     */
    public static void detachSurfaceView(SurfaceView view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            ((FrameLayout) parent).removeView(view);
        }
    }
}
