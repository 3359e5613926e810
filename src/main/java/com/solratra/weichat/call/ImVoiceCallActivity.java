package com.solratra.weichat.call;

import android.content.Context;
import android.content.Intent;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

import java.util.ArrayList;

/** A voice call, in its plainest form: it opens on the call it is handed and names the other user. */
public class ImVoiceCallActivity extends SimpleTextActivity {

    public static void launch(Context context, String uid, String myid, String friendid, String myname, String friendname,
                              String channel, String appid, String token, int callOrReceive, int conferenceType,
                              String roomId, String callnumber, String filename, String fromuserid, String fromusername,
                              String objectId, ArrayList<String> memberlist) {
        Intent intent = new Intent(context, ImVoiceCallActivity.class);
        intent.putExtra("firendName", friendname);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int titleId() {
        return R.string.voice_call;
    }

    @Override
    protected CharSequence text() {
        return getIntent().getStringExtra("firendName");
    }
}
