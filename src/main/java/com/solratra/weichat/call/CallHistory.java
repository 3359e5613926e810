/*
 * Appends a record of each opened call to a JSON array kept in a private preferences file under
 * the user's id, so each user's calls stay in the order they were saved.
 */
package com.solratra.weichat.call;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** The calls that were opened, kept per user in the app's preferences, the latest last. */
public class CallHistory {
    public static final CallHistory store = new CallHistory();

    public void save(Context ctx, String userId, String toUserId, String userName, String toUserName, String channel,
                     String appId, String token, int attendMan, String roomId, List<String> members, boolean meeting) {
        SharedPreferences prefs = ctx.getSharedPreferences("call_history", Context.MODE_PRIVATE);
        // An absent key reads as "[]", so a user's first save starts a new array.
        JSONArray calls = JSON.parseArray(prefs.getString(userId, "[]"));
        JSONObject call = new JSONObject();
        call.put("toUserId", toUserId);
        call.put("userName", userName);
        call.put("toUserName", toUserName);
        call.put("channel", channel);
        call.put("appId", appId);
        call.put("token", token);
        call.put("attendMan", attendMan);
        call.put("roomId", roomId);
        call.put("members", members);
        call.put("meeting", meeting);
        // The save time in epoch milliseconds; userId is the key and is not repeated inside the
        // record.
        call.put("time", System.currentTimeMillis());
        calls.add(call);
        // The whole array is rewritten on each save, and apply writes it to disk asynchronously.
        prefs.edit().putString(userId, calls.toJSONString()).apply();
    }
}
