/*
 * Static helpers that keep the adapter's ViewItemInfo list in step with the member map and draw
 * one item into a VoiceItemHolder. A merge runs `applyEntry` for each map entry, which updates a
 * matching item in place or adds a new one. `removeInvalid` then prunes the list. The local
 * member, whose key is 0 or localUid, is inserted at the front. `bindView` picks visibility and
 * images from the static host flag, the voice status and the mute state.
 */
package com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.solratra.weichat.R;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.ui.meetting.MeettingVoiceActivity;
import com.solratra.weichat.ui.meetting.MeettingVoiceActivity.Participant;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.ViewItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceViewRenderer {
    private final static Logger LOG = LoggerFactory.getLogger(VoiceViewRenderer.class);

    private final static boolean DEBUG = false;

    /**
     * Entries are applied before pruning so that `removeInvalid` sees an item for every member.
     * With an empty map, every item whose uid is not localUid is dropped. Remote items are
     * appended in HashMap order, which is unspecified.
     */
    public static void updateItems(ArrayList<ViewItemInfo> items, HashMap<Integer, Participant> members, int localUid) {
        for (Map.Entry<Integer, Participant> i : members.entrySet()) {
            applyEntry(items, i, localUid);
        }
        removeInvalid(items, members, localUid);
    }

    /**
     * Iterator.remove is needed here because removing through the list during a for-each would
     * throw ConcurrentModificationException. The local item survives a missing map entry but is
     * still dropped by the host or status 5/6 rule.
     */
    private static void removeInvalid(ArrayList<ViewItemInfo> items, HashMap<Integer, Participant> members, int localUid) {
        Iterator<ViewItemInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            ViewItemInfo i = iterator.next();
            if (members.get(i.uid) == null && i.uid != localUid) {
                iterator.remove();
                continue;
            }
            // Example: with hostId "42", the item with uid 42 is removed even when it is the local
            // member. A null hostId never matches.
            if (String.valueOf(i.uid).equals(MeettingVoiceActivity.hostId)) {
                iterator.remove();
                continue;
            }
            if (i.voiceStatus == 6 || i.voiceStatus == 5) {//6为离开5为退出
                iterator.remove();
            }
        }
    }

    private static void applyEntry(ArrayList<ViewItemInfo> items, Map.Entry<Integer, Participant> entry, int localUid) {
        // The Integer key unboxes, so a null key would throw. An entry under key 0 is stored under
        // localUid, not 0.
        if (entry.getKey() == 0 || entry.getKey() == localUid) {
            boolean found = false;

            for (ViewItemInfo i : items) {
                // This matches a placeholder item with uid 0, or any item already holding
                // localUid, and rewrites it to localUid. Example: items hold uid 0, localUid is 7,
                // key is 0, so the item becomes uid 7 and no duplicate is added.
                if ((i.uid == entry.getKey() && i.uid == 0) || i.uid == localUid) {
                    i.uid = localUid;
                    i.nickName = entry.getValue().nickName;
                    i.muteState = entry.getValue().muteState;
                    i.voiceStatus = entry.getValue().voiceStatus;
                    i.speaking = entry.getValue().speaking;
                    found = true;
                    break;
                }
            }

            // Added at index 0 so the local member heads the grid; for non-hosts, `bindView`
            // highlights position 0.
            if (!found)
                items.add(0, new ViewItemInfo(localUid, entry.getValue().muteState,
                        entry.getValue().voiceStatus, entry.getValue().speaking, entry.getValue().nickName));

            return;
        }

        // Remote members: the first item with the same uid is updated, otherwise a new item is
        // appended at the end.
        boolean found = false;
        for (ViewItemInfo i : items) {
            if (i.uid == entry.getKey().intValue()) {
                i.nickName = entry.getValue().nickName;
                i.muteState = entry.getValue().muteState;
                i.voiceStatus = entry.getValue().voiceStatus;
                i.speaking = entry.getValue().speaking;
                found = true;
                break;
            }
        }

        if (!found)
            items.add(new ViewItemInfo(entry.getKey(), entry.getValue().muteState,
                    entry.getValue().voiceStatus, entry.getValue().speaking, entry.getValue().nickName));
    }

    /**
     * Passes skipUid 0, which the skip test ignores, so this behaves like `updateItems`.
     */
    public static void updateItemsFor(ArrayList<ViewItemInfo> items, HashMap<Integer, Participant> members, int localUid) {
        updateItemsSkipping(items, members, localUid, 0);
    }

    public static void updateItemsSkipping(ArrayList<ViewItemInfo> items, HashMap<Integer, Participant> members, int localUid, int skipUid) {
        for (Map.Entry<Integer, Participant> i : members.entrySet()) {
            // Skipping only stops the entry from being applied. `removeInvalid` still keeps an
            // existing item for that uid because the map contains it.
            if (i.getKey() == skipUid && skipUid != 0)
                continue;
            applyEntry(items, i, localUid);
        }
        removeInvalid(items, members, localUid);
    }

    /**
     * Every branch sets visibility explicitly because holders are recycled and keep the previous
     * item's state. `speakingIcon` is reset first.
     */
    public static void bindView(Context ctx, ViewItemInfo item, VoiceItemHolder holder, int position) {
        AvatarLoader.getInstance().displayAvatar(String.valueOf(item.uid), holder.avatar, true);
        holder.nickName.setText(item.nickName);
        holder.speakingIcon.setVisibility(View.INVISIBLE);
        if (MeettingVoiceActivity.isHost) {
            holder.muteIcon.setVisibility(View.VISIBLE);
            holder.micIcon.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            //0 无状态，1正常连接，2已拒绝，3呼叫中，4繁忙，5已退出，6已离开，7无人应答
            if (item.voiceStatus == 1) {
                // Connected: the status text and call icon are hidden and only the mute icon
                // shows. Statuses 2 to 7 instead hide the mute icon and show a label. Calling uses
                // `cf_status_hj`, and the other states use `cf_status`.
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.statusText.setText("");
                holder.micIcon.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.micIcon.setImageResource(R.drawable.cf_status_hj);//通话中
            } else if (item.voiceStatus == 2) {
                holder.statusText.setText("拒绝");//拒绝
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status);//未接通
            } else if (item.voiceStatus == 3) {
                holder.statusText.setText("呼叫中");//呼叫中
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status_hj);//通话中
            } else if (item.voiceStatus == 4) {
                holder.statusText.setText("繁忙");//繁忙
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status);//未接通
            } else if (item.voiceStatus == 7) {
                holder.statusText.setText("无人应答");//无人应答
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status);//未接通
            } else if (item.voiceStatus == 5) {
                holder.statusText.setText("已退出");//已退出
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status);//未接通
            } else if (item.voiceStatus == 6) {
                holder.statusText.setText("已离开");//已离开
                holder.muteIcon.setVisibility(View.GONE);
                holder.micIcon.setImageResource(R.drawable.cf_status);//未接通
            } else {
                // Status 0 or any unlisted value: no label, while the call icon and mute icon stay
                // visible from the lines above.
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.micIcon.setImageResource(R.drawable.cf_status_hj);//通话中
            }
            if (item.muteState == 1) {
                // The image is chosen from muteState even when the icon is hidden, so it is
                // correct if a later status shows it again.
                holder.muteIcon.setImageResource(R.drawable.cf_canhui_no_audio);//静音状态
            } else {
                holder.muteIcon.setImageResource(R.drawable.cf_canhui_audio);//非静音状态
            }
            holder.controlMask.setBackground(null);
        } else {
            // Non-hosts see only the first cell highlighted, whichever item sits there.
            if (position == 0) {
                holder.controlMask.setBackgroundResource(R.drawable.zf_text_yuanjiao_click);
            } else {
                holder.controlMask.setBackground(null);
            }
            // For non-hosts, only status 4 shows a label; the call icon is always hidden and the
            // mute icon always shown.
            if (item.voiceStatus == 4) {
                holder.statusText.setText("繁忙");//繁忙
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setVisibility(View.INVISIBLE);
            }
            holder.muteIcon.setVisibility(View.VISIBLE);
            holder.micIcon.setVisibility(View.GONE);
            if (item.muteState == 1) {
                holder.muteIcon.setImageResource(R.drawable.cf_canhui_no_audio);//静音状态
            } else {
                holder.muteIcon.setImageResource(R.drawable.cf_canhui_audio);//非静音状态
            }
        }


        // Speaking animation for connected members
        if (item.voiceStatus == 1) {
            // Only status 1 touches the animation. `speakingIcon`'s background must be an
            // AnimationDrawable, or the cast throws. While speaking, the animation replaces the
            // mute icon.
            if (item.speaking) {
                holder.muteIcon.setVisibility(View.GONE);
                holder.speakingIcon.setVisibility(View.VISIBLE);
                ((AnimationDrawable) holder.speakingIcon.getBackground()).start();
            } else {
                holder.speakingIcon.setVisibility(View.GONE);
                ((AnimationDrawable) holder.speakingIcon.getBackground()).stop();
            }

        }
    }

    /**
     * Does nothing for a view with no parent. The parent is assumed to be a FrameLayout, and the
     * cast throws otherwise.
     */
    public static void detachView(SurfaceView renderView) {
        ViewParent parent = renderView.getParent();
        if (parent != null) {
            FrameLayout group = (FrameLayout) parent;
            group.removeView(renderView);
        }
    }
}
