package com.solratra.weichat.broadcast;

import android.content.Context;
import android.content.Intent;

/** The broadcasts that tell the screens the conversations changed. */
public class BroadcastSender {
    public static final String ACTION_MSG_UI_UPDATE = "com.solratra.weichat.action.msg_ui_update";
    public static final String ACTION_MSG_UI_UPDATE_SINGLE = "com.solratra.weichat.action.msg_ui_update_single";
    public static final String ACTION_MSG_NUM_UPDATE = "com.solratra.weichat.action.msg_num_update";
    public static final String ACTION_NOT_AUTHORIZED = "com.solratra.weichatnot_authorized";
    public static final String ACTION_MSG_ROOM_UPDATE = "com.solratra.weichat.action.msg_room_update";

    private static void send(Context ctx, Intent intent) {
        // setPackage limits delivery to this app's own receivers, so other apps never get these
        // intents.
        ctx.sendBroadcast(intent.setPackage(ctx.getPackageName()));
    }

    /** The whole conversation list changed. */
    public static void broadcastMsgUiUpdate(Context ctx) {
        send(ctx, new Intent(ACTION_MSG_UI_UPDATE));
    }

    /** One conversation changed. */
    public static void broadcastMsgUiUpdateSingle(Context ctx, String fromUserId) {
        // Receivers read the extra "fromUserId"; keep the key the same on both sides.
        send(ctx, new Intent(ACTION_MSG_UI_UPDATE_SINGLE).putExtra("fromUserId", fromUserId));
    }

    /** The unread count went up (isAdd) or down by count. */
    public static void broadcastMsgNumUpdate(Context ctx, boolean isAdd, int count) {
        // The direction comes from isAdd, not from the sign of count, e.g. isAdd false with count
        // 3 lowers the unread count by 3.
        send(ctx, new Intent(ACTION_MSG_NUM_UPDATE).putExtra("isAdd", isAdd).putExtra("count", count));
    }

    /** The chat server refused the user's credentials. */
    public static void broadcastNotAuthorized(Context ctx) {
        send(ctx, new Intent(ACTION_NOT_AUTHORIZED));
    }

    /** A room's data (settings, members) changed. */
    public static void broadcastRoomUpdate(Context ctx) {
        send(ctx, new Intent(ACTION_MSG_ROOM_UPDATE));
    }
}
