/*
 * Holds the client's configuration: feature and login flags with their defaults, the chat server's
 * host, port and domain, and one absolute URL per server endpoint. The flags start at the values
 * given in their declarations. The URL fields stay null until withServer fills them from one base
 * address, so it must run before any request URL is read. withServer returns the same object,
 * which lets a caller chain it right after construction.
 */
package com.solratra.weichat.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The app config: the flags the server's config endpoint gives, and one URL field per endpoint,
 * built from the server address setting.
 */
public class ConfigBean {
    /**
     * Registration and WeChat login start enabled; the other booleans start false and the ints
     * start at 0.
     */
    public boolean accountLoginOnly;
    public boolean registerEnabled = true;
    public boolean wechatLoginEnabled = true;
    public boolean hideForgetPassword;
    public int inviteCodeMode;
    public int phoneCheckMode;
    public String privacyPolicyUrl;
    public String privacyPolicyPrefix;
    /**
     * The chat server defaults point at the local machine on port 5222 with domain "localhost";
     * nothing in this class replaces them.
     */
    public String xmppHost = "127.0.0.1";
    public int xmppPort = 5222;
    public String xmppDomain = "localhost";
    public boolean isOpenOnlineStatus;      // the server tells whether a user is online

    public String configUrl;
    public String verifyTelephoneUrl;
    public String sendSmsCodeUrl;
    public String imageCodeUrl;
    public String checkImageCodeUrl;
    public String verifySmsCodeUrl;
    public String loginUrl;
    public String thirdLoginUrl;
    public String thirdBindLoginUrl;
    public String checkInviteCodeUrl;
    public String registerUrl;
    public String friendOfflineNoPushUrl;
    public String roomOfflineNoPushUrl;
    public String clearChatRecordUrl;
    public String nearbyUserUrl;
    public String searchAllUrl;
    public String searchContactUrl;
    public String searchGroupUrl;
    public String agoraInfoUrl;

    // gifts, favourites and wallet (ui.me)
    public ShopApp shopAppConfig = new ShopApp();
    public String collectionListUrl;
    public String myGiftListUrl;
    public String giftTaxUrl;
    public String giftExchangeUrl;
    public String giftRecordsUrl;
    public String balanceUrl;
    public String rechargeUrl;
    // meetings
    public String ROOM_ADD;
    public String ROOM_GET;
    public String roomDetailUrl;
    public String endRoomUrl;
    public String MEETING_MEMBER_STATE;
    public String MEETING_MEMBER_VOLUME;
    public String MEETING_MUTE_ALL;
    public String MEETING_SET_HOST;
    public String ROOM_TRANSFER_HOST;
    public String conferenceHangUpUrl;
    public String MEETING_INVITE_MEMBER;
    public String meetingInviteUrl;
    public String USER_GET_URL;
    // meeting entry screens: a meeting by its number, the user's meetings
    public String conferenceGetUrl;
    public String roomListUrl;

    /** Points every URL field at the server at this address (e.g. http://127.0.0.1:8092/). */
    public ConfigBean withServer(String address) {
        String base = address.endsWith("/") ? address : address + "/";
        // Each path below is appended to base as it stands; none starts with a slash, so no double
        // slash appears.
        configUrl = base + "config";
        verifyTelephoneUrl = base + "verify/telephone";
        sendSmsCodeUrl = base + "basic/randcode/sendSms";
        imageCodeUrl = base + "getImgCode";
        checkImageCodeUrl = base + "checkImgCode";
        verifySmsCodeUrl = base + "verify/smsCode";
        loginUrl = base + "user/login";
        thirdLoginUrl = base + "user/sdkLogin";
        thirdBindLoginUrl = base + "user/bindingTelephone";
        checkInviteCodeUrl = base + "user/checkInviteCode";
        registerUrl = base + "user/register";
        friendOfflineNoPushUrl = base + "friend/offlineNoPush";
        roomOfflineNoPushUrl = base + "room/offlineNoPush";
        clearChatRecordUrl = base + "chat/record/clear";
        nearbyUserUrl = base + "nearby/user";
        searchAllUrl = base + "search/all";
        searchContactUrl = base + "search/contact";
        searchGroupUrl = base + "search/group";
        collectionListUrl = base + "user/collection/list";
        myGiftListUrl = base + "gift/bag";
        giftTaxUrl = base + "gift/tax";
        giftExchangeUrl = base + "gift/exchange";
        giftRecordsUrl = base + "gift/records";
        balanceUrl = base + "user/balance";
        rechargeUrl = base + "user/recharge";
        agoraInfoUrl = base + "user/agora/info";
        // meetings
        ROOM_ADD = base + "room/add";
        ROOM_GET = base + "room/get";
        roomDetailUrl = base + "room/detail";
        endRoomUrl = base + "room/end";
        MEETING_MEMBER_STATE = base + "room/member/state";
        MEETING_MEMBER_VOLUME = base + "room/member/volume";
        MEETING_MUTE_ALL = base + "room/muteAll";
        MEETING_SET_HOST = base + "room/member/role";
        ROOM_TRANSFER_HOST = base + "room/host/transfer";
        conferenceHangUpUrl = base + "room/host/apply";
        MEETING_INVITE_MEMBER = base + "room/member/call";
        meetingInviteUrl = base + "room/member/add";
        USER_GET_URL = base + "user/get";
        conferenceGetUrl = base + "room/conference";
        roomListUrl = base + "room/list";
        // Returning this lets the call chain, as in new ConfigBean().withServer(address).
        return this;
    }

    /** The wallet's recharge presets (yuanbao for money); with none the wallet offers its own. */
    public static class ShopApp {
        /**
         * Starts as an empty list rather than null, so size checks and iteration need no null
         * test.
         */
        public List<Item> shopApp = new ArrayList<>();

        public static class Item {
            /**
             * Both amounts are strings, so any arithmetic on them needs parsing first.
             */
            public String mYuanBao;
            public String mMoney;
        }
    }
}
