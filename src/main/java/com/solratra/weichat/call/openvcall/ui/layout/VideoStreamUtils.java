/*
 * Builds surface-less VideoStreamItem entries from a map of uids, where the keys of a second map
 * mark uids as done, and binds them to a VideoViewHolder as avatar tiles. The layout methods pass
 * each uid through applyStreamEntry, which updates or adds an item and folds the local user into
 * one item at the front. Then pruneStreams removes items for uids that have gone and marks done
 * uids as waiting. bindStreamHolder turns the waiting and audioTip fields into the dimmed wait
 * animation and the audio tip icon.
 */
package com.solratra.weichat.call.openvcall.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.solratra.weichat.call.propeller.RenderConfig;
import com.solratra.weichat.call.propeller.VideoStreamItem;
import com.solratra.weichat.helper.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStreamUtils {

    private static final boolean DEBUG = false;
    private static final Logger LOG = LoggerFactory.getLogger(VideoStreamUtils.class);

    /**
     * Every item is reset to flags 0, volume 0 and no render config.
     */
    public static void layoutStreams(ArrayList<VideoStreamItem> items, HashMap<Integer, String> uids, HashMap<Integer, String> dones, int localUid) {
        for (HashMap.Entry<Integer, String> value : uids.entrySet()) {
            String avatar = value.getValue();
            boolean subscribed = false;
            for (HashMap.Entry<Integer, String> done : dones.entrySet()) {
                // The two comparisons both hold only when the keys are equal, so subscribed is
                // true exactly when this uid is a key of dones.
                if (done.getKey() >= value.getKey() && done.getKey() <= value.getKey()) {
                    subscribed = true;
                    break;
                }

            }
            // subscribed reaches only items created here; items already in the list keep their
            // current value.
            applyStreamEntry(items, value, localUid, Integer.valueOf(0), 0, null, subscribed);
        }

        pruneStreams(items, uids, dones, localUid);
    }

    /**
     * Removes items whose uid is absent from uids or mapped to null, except the local one. It then
     * sets waiting to true for each visited item whose uid is a key of dones. This pass only ever
     * sets waiting to true.
     */
    private static void pruneStreams(ArrayList<VideoStreamItem> items, HashMap<Integer, String> uids, HashMap<Integer, String> dones, int localUid) {
        Iterator<VideoStreamItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            VideoStreamItem stream = iterator.next();
            if (uids.get(stream.uid) == null && stream.uid != localUid) {
                iterator.remove();
            }
            for(HashMap.Entry<Integer, String> value: dones.entrySet()) {
                if (value.getKey() >= stream.uid && value.getKey() <= stream.uid) {
                    stream.waiting = true;
                    break;
                }
            }
        }
    }

    /**
     * Works like VideoLayoutUtils.applyViewEntry, but new items get a null surface and inactive
     * state. Remote uids update an item or append one. Keys 0 and localUid share one local item,
     * which is renamed to localUid or inserted at index 0. A null flags keeps the item's current
     * flags.
     */
    private static void applyStreamEntry(ArrayList<VideoStreamItem> items, HashMap.Entry<Integer, String> value, int localUid, Integer flags, int volume, RenderConfig renderConfig, boolean subscribed) {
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
                items.add(new VideoStreamItem(value.getKey(), null, flags, volume, renderConfig, subscribed, false));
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
                items.add(0, new VideoStreamItem(localUid, null, flags, volume, renderConfig, subscribed, false));
            }
        }
    }

    public static void layoutStreamsWithOptions(ArrayList<VideoStreamItem> items, HashMap<Integer, String> uids, HashMap<Integer, String> dones, int localUid,
            HashMap<Integer, Integer> optionsFlags, HashMap<Integer, Integer> volumes, HashMap<Integer, RenderConfig> renderConfigs) {
        layoutStreamsExcept(items, uids, dones, localUid, optionsFlags, volumes, renderConfigs, 0);
    }

    /**
     * The same merge, driven by the option maps and skipping the entry keyed excludeUid unless
     * that is 0. For the local user, a lookup miss on key 0 falls back to localUid and the
     * reverse. A missing volume becomes 0, and new items start with subscribed false.
     */
    public static void layoutStreamsExcept(ArrayList<VideoStreamItem> items, HashMap<Integer, String> uids, HashMap<Integer, String> dones, int localUid,
            HashMap<Integer, Integer> optionsFlags, HashMap<Integer, Integer> volumes, HashMap<Integer, RenderConfig> renderConfigs, int excludeUid) {

        for (HashMap.Entry<Integer, String> value : uids.entrySet()) {
            if (value.getKey() == excludeUid && excludeUid != 0) {
                continue;
            }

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
            if (volume == null) volume = 0;

            RenderConfig renderConfig = null;
            if (renderConfigs != null) {
                renderConfig = renderConfigs.get(value.getKey());
                if (toUpdate && renderConfig == null) {
                    renderConfig = renderConfigs.get(value.getKey() == 0 ? localUid : 0);
                }
            }

            applyStreamEntry(items, value, localUid, flags, volume, renderConfig, false);
        }

        pruneStreams(items, uids, dones, localUid);
    }


    /**
     * The avatar is always shown and the nickname hidden. Example: waiting false, as for a uid not
     * yet in dones, dims the avatar with a translucent black filter and starts the wait animation;
     * waiting true clears both. The background of waitShowView must be an AnimationDrawable, or
     * the casts throw.
     */
    public static void bindStreamHolder(Context context, VideoStreamItem stream, VideoViewHolder holder) {
        AvatarLoader.getInstance().displayAvatar(String.valueOf(stream.uid), holder.avatarView, true);
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.nickNameText.setVisibility(View.GONE);
        if (!stream.waiting) {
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
        if (!stream.audioTip) {
            holder.audioTipView.setVisibility(View.GONE);
        } else {
            holder.audioTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same as VideoLayoutUtils.detachSurfaceView: it frees the view from its FrameLayout
     * parent so it can be added elsewhere.
     */
    public static void detachStreamView(SurfaceView view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            ((FrameLayout) parent).removeView(view);
        }
    }
}
