/*
 * Runs the meeting home screen, whose three image buttons start a new audio meeting or open
 * MeettingAddOtherActivity or MeettingDetailActivity. Starting a meeting is a chain of calls.
 * createRoom makes a MUC room through coreManager and registers it with ROOM_ADD. saveRoomFriend
 * stores the returned room locally as a Friend and broadcasts a UI update. requestAgoraInfo then
 * fetches channel, uid, app id and token for the room's call value and opens
 * MeettingVoiceActivity. requestAgoraInfo is static and takes its Context and CoreManager as
 * arguments, so it can be called without this activity; a failure at any step ends the chain with
 * a toast.
 */
package com.solratra.weichat.ui.meetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ImageViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.bean.AgoraInfo;
import com.solratra.weichat.bean.Area;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 会议首页
 *
 */
public class MeettingSyActivity extends BaseActivity {
    /**
     * The coreManager argument is not read; the activity uses its own CoreManager once
     * created.
     */
    public static void start(Context ctx, CoreManager coreManager) {
        // Carries no extras, because onCreate reads nothing from the intent.
        Intent intent = new Intent(ctx, MeettingSyActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cf_sy);
        // Runs after setContentView because both init methods look up views in that layout.
        initActionBar();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sets up the title bar: hides the action bar, white title and
     * back arrow, hidden right icon.
     */
    private void initActionBar() {
        // The layout draws its own title bar, so the support action bar is hidden; this needs a
        // theme that provides one, or getSupportActionBar() returns null here.
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = findViewById(R.id.tv_title_center);
        textView.setText(getString(R.string.chat_voice_conference));
        textView.setTextColor(getResources().getColor(R.color.white));
        ImageView imageView = findViewById(R.id.iv_title_right);
        imageView.setVisibility(View.GONE);
        // Tints the back arrow white so it matches the white title text.
        ImageViewCompat.setImageTintList(findViewById(R.id.iv_title_left), getResources().getColorStateList(R.color.white));
        findViewById(R.id.mergerStatus).setBackgroundResource(R.drawable.cf_ding_jb);
    }

    /**
     * 保存房间到本地
     */
    private void saveRoomFriend(String roomId, String jid, String name, String desc, String call) {
        // 创建房间成功
        Friend friend = new Friend();
        // The row is keyed by the logged-in user as owner and the room jid as userId, the same
        // pair that MeettingTransferHostActivity passes to FriendDao.getFriend to find the room.
        friend.setOwnerId(coreManager.getSelf().getUserId());
        friend.setUserId(jid);
        friend.setNickName(name);
        friend.setDescription(desc);
        // The same 1005 that createRoom sends to the server as category.
        friend.setRoomFlag(1005);
        friend.setRoomId(roomId);
        friend.setTimeSend(TimeUtil.currentTimeSeconds());
        friend.setStatus(0);


        // 数据库保存
        FriendDao.getInstance().createOrUpdateFriend(friend);
        // Broadcast only after the row is written, so listeners that reload from the database find
        // the new room.
        BroadcastSender.broadcastMsgUiUpdate(this);
        // The server's call value becomes the channelID of the Agora lookup; the room stays saved
        // locally even if that lookup fails.
        requestAgoraInfo(this, coreManager, call, jid, name, roomId);
    }

    /**
     * myName is passed twice to MeettingVoiceActivity.start, once in the myName slot and once later; keep the order
     * when changing the signature.
     */
    private static void startVoiceMeeting(Context ctx, String uid, String channel, String appId, String ownToken, String myUid, String friendUid, String myName,
                                          String friendName, int callOrReceive, String roomJid, String roomName, String roomId) {
        MeettingVoiceActivity.start(ctx, uid, myUid, friendUid, myName, friendName, channel, appId, ownToken, callOrReceive, myName, roomJid, roomName, roomId);
    }


    /**
     * 根据房间jid 获取声网相关数据
     */
    public static void requestAgoraInfo(Context ctx, CoreManager coreManager, String call, String roomJid, String roomName, String roomId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        // When reached from saveRoomFriend, this is the call value ROOM_ADD returned, not the
        // room's jid or id.
        params.put("channelID", call);
        // The URL comes from the application-wide config; coreManager supplies only the token here
        // and, on success, the user id and nickname.
        HttpUtils.get().url(CoreManager.requireConfig(MyApplication.getInstance()).agoraInfoUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<AgoraInfo>(AgoraInfo.class) {
                    @Override
                    public void onResponse(ObjectResult<AgoraInfo> result) {
                        // Success needs both code 1 and non-null data; anything else shows the
                        // server's message in a toast as it stands. Channel, uid, app id and own
                        // token come from the response, and the user id and nickname come from
                        // coreManager.
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            AgoraInfo agoraInfo = result.getData();
                            String channel = agoraInfo.getChannel();
                            String uid = agoraInfo.getUid();
                            // The friend's uid and name are sent empty, and callOrReceive is fixed at 1.
                            startVoiceMeeting(ctx, uid, channel, agoraInfo.getAppId(), agoraInfo.getOwnToken(), coreManager.getSelf().getUserId(), "",
                                    coreManager.getSelf().getNickName(), "", 1, roomJid, roomName, roomId);
                        } else {
                            Toast.makeText(ctx, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A network failure only shows a toast; the call is not retried and no
                        // activity opens.
                        ToastUtil.showNetError(ctx);
                    }
                });
    }

    /**
     * Creates the room in two stages: a local MUC room through coreManager, then the server
     * record. Each int is sent as its decimal text under a different key: shutup as showRead,
     * isrwx as isLook, vrf as isNeedVerify, sjoin as showMember, bjoin as allowSendCard. For
     * example, initView's call (0, 1, 0, 1, 1) sends showRead=0, isLook=1, isNeedVerify=0,
     * showMember=1, allowSendCard=1.
     */
    private void createRoom(final String name, String desc, int shutup, int isrwx, int vrf,int sjoin,int bjoin) {
        final String jid = coreManager.createMucRoom(name);
        // An empty jid means the local room was not made, so nothing is sent to the server.
        if (TextUtils.isEmpty(jid)) {
            ToastUtil.showToast(context, "网络不稳定，请重新登录聊天软件，再进行操作");
            return;
        }
        // Set before the request goes out; both failure callbacks reset it to "compatible".
        MyApplication.lastCreatedRoomJid = jid;// 加入创建房间的标识
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("jid", jid);
        params.put("name", name);
        params.put("desc", desc);
        params.put("countryId", String.valueOf(Area.getDefaultCountyId()));
        params.put("showRead", shutup + "");
        // The show-read and send-card choices are cached per jid in preferences before the server
        // answers, so they remain even if the request fails.
        PreferenceUtil.putBoolean(context, "is_show_read" + jid, shutup == 1);
        params.put("isLook",isrwx+"" );
        params.put("isNeedVerify", vrf + "");
        params.put("showMember",sjoin+"");
        params.put("allowSendCard", bjoin + "");
        // The invite, upload, conference and speak-course flags are always sent as 1, whatever the
        // caller passes.
        params.put("allowInviteFriend", 1+"");
        params.put("allowUploadFile", 1+"");
        params.put("allowConference",1+"");
        params.put("allowSpeakCourse",1+"");
        PreferenceUtil.putBoolean(context, "is_send_card" + jid, bjoin == 1);

        // Province, city and district are each optional, and a district is looked up only under a
        // default city that was found.
        Area area = Area.getDefaultProvince();
        if (area != null) {
            params.put("provinceId", String.valueOf(area.getId()));
        }
        area = Area.getDefaultCity();
        if (area != null) {
            params.put("cityId", String.valueOf(area.getId()));
            area = Area.getDefaultDistrict(area.getId());
            if (area != null) {
                params.put("areaId", String.valueOf(area.getId()));
            }
        }
        double latitude = MyApplication.getInstance().getLocationHelper().getLatitude();
        double longitude = MyApplication.getInstance().getLocationHelper().getLongitude();
        // Exactly 0 is taken as no fix and left out; latitude and longitude are checked
        // separately.
        if (latitude != 0) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            params.put("longitude", String.valueOf(longitude));
        }
        params.put("category", String.valueOf(1005));
        // The creating user fills the organizer, host and chronicler roles.
        params.put("txtOrganizer", coreManager.getSelf().getUserId());
        params.put("txtHost", coreManager.getSelf().getUserId());
        params.put("txtChronicler", coreManager.getSelf().getUserId());
        params.put("cfName", name);
        params.put("topic", desc);
        // Both callbacks dismiss this dialog before doing anything else.
        LoadingDialog.show(this);
        HttpUtils.get().url(coreManager.getConfig().ROOM_ADD)
                .params(params)
                .build()
                .execute(new BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        LoadingDialog.dismiss();
                        if (result.getResultCode() == 1) {
                            // Stores the server's room id, desc and call together with the jid and
                            // name made locally.
                            saveRoomFriend(result.getData().getId(), jid, name, result.getData().getDesc(), result.getData().getCall());
                        } else {
                            MyApplication.lastCreatedRoomJid = "compatible";
                            // Prefers the server's message and falls back to a generic
                            // server-error string when it is empty.
                            if (!TextUtils.isEmpty(result.getResultMsg())) {
                                ToastUtil.showToast(MeettingSyActivity.this.context, result.getResultMsg());
                            } else {
                                ToastUtil.showToast(MeettingSyActivity.this.context, R.string.tip_server_error);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        MyApplication.lastCreatedRoomJid = "compatible";
                        ToastUtil.showNetError(MeettingSyActivity.this.context);
                    }
                });
    }

    /**
     * Wires the three image buttons. Only the first does work in this class; the other two open
     * other screens.
     */
    private void initView() {
        ((ImageView) findViewById(R.id.cf_audio_kaihui)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room name is the user's nickname followed by a fixed suffix, and the
                // description is empty.
                String roomName = coreManager.getSelf().getNickName() + "发起的音频会议";
                createRoom(roomName, "", 0, 1, 0,1,1);
            }
        });
        ((ImageView) findViewById(R.id.cf_audio_canjia)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeettingAddOtherActivity.start(MeettingSyActivity.this);
            }
        });

        ((ImageView) findViewById(R.id.cf_audio_cytrhy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MeettingSyActivity.this, MeettingDetailActivity.class));
            }
        });
    }

}
