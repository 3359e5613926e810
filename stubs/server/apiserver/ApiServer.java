// Stand-in for the app's HTTP API server: plain JDK (com.sun.net.httpserver), all state kept in memory.
// It serves the endpoints the app calls, in the reply format the app's HTTP helper reads:
// accounts with checked password hashes, image codes (captchas) and SMS codes that it makes and checks.
// No SMS gateway exists: a "sent" SMS is logged to stderr and kept for checking.
// Gifts, favourites and wallet: the gift bags, gift records and balances, and recharge orders that it
// signs (no payment service ever pays one here, so none is credited).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long SMS_VALID_MILLIS = 10 * 60 * 1000L;
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String TEXT_TYPE = "text/plain; charset=utf-8";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A registered account, keyed by areaCode + phone. */
    private static final class User {
        final String userId, areaCode, phone;
        String nickName, password;                     // password: lowercase hex MD5, as the app sends it
        int sex;
        long birthday;
        final List<String> tokens = new ArrayList<>();
        String lastSerial = "";                        // serial of the last login
        Double latitude, longitude;                    // of the last login
        long lastLoginAt;                              // ms, of the last login
        String xmppPassword;                           // set by createXmppAccount

        User(String userId, String areaCode, String phone) {
            this.userId = userId;
            this.areaCode = areaCode;
            this.phone = phone;
        }

        String key() {
            return areaCode + phone;
        }
    }

    /** An SMS code that was "sent". */
    private static final class Sms {
        final String code;
        final long sentAt = System.currentTimeMillis();
        final LocalDate day = LocalDate.now();
        boolean used;

        Sms(String code) {
            this.code = code;
        }
    }

    /**
     * A room (a group chat): its XMPP jid (the node on the MUC service), name, category and members
     * (user ids). room/add creates one; the search endpoints search over them. A meeting (category
     * 1005) has a number (call), a host and, for each member, the member's state in it.
     */
    private static final class Room {
        final String id, jid;
        String name;
        int category;
        final Map<String, Member> members = new LinkedHashMap<>();
        String desc = "", call = "", cfName = "", topic = "", creator = "", host = "";
        long createTime = System.currentTimeMillis() / 1000;
        int dismiss, silence;
        final Map<String, Integer> settings = new HashMap<>();   // showRead, allowSendCard, ... as room/add got them
        String hostOffer;                                           // the member the host offered the role to
        final Set<String> hostRequests = new HashSet<>();           // the members who asked for it

        Room(String id, String jid, String name) {
            this.id = id;
            this.jid = jid;
            this.name = name;
        }
    }

    /** A room's member and the member's state in the room's meeting. */
    private static final class Member {
        final String userId;
        int role = 3;                      // 1 the creator, 3 a member
        final long createTime = System.currentTimeMillis() / 1000;
        int voiceStatus;                   // 0 invited, 1 in the meeting, 2 declined, 3 being called, 4 busy, 5 left, 6 removed, 7 no answer
        int volume;                        // 1: muted
        long inventTime = System.currentTimeMillis();   // ms, of the last invitation or change of state
        String txtInvitator = "";

        Member(String userId) {
            this.userId = userId;
        }
    }

    private record Reply(int status, String contentType, byte[] body) {}

    private interface Endpoint {
        Reply handle(Map<String, String> p) throws IOException;
    }

    /** An endpoint for a logged-in user: self, whose access_token came. */
    private interface UserEndpoint {
        Reply handle(Map<String, String> p, User self) throws IOException;
    }

    private final int requestedPort;
    private final int inviteCodeMode;
    private final Set<String> inviteCodes;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();      // areaCode + phone -> user
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();       // areaCode + phone -> text
    private final Map<String, Sms> smsCodes = new HashMap<>();          // areaCode + phone -> last SMS
    private final Map<String, Room> rooms = new LinkedHashMap<>();     // jid -> room
    private final Map<String, Integer> noPush = new HashMap<>();        // userId/other's id -> offlineNoPushMsg
    private final Map<String, Long> recordsCleared = new HashMap<>();   // userId/toUserId -> when (ms)
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 100000;                                    // above the ids the app keeps for itself (10001, 1100)
    private int xmppPort = 5222;                                        // prosody's c2s port on 127.0.0.1
    private final String xmppDomain = "localhost";
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(int port, int inviteCodeMode, Collection<String> inviteCodes) {
        this.requestedPort = port;
        this.inviteCodeMode = inviteCodeMode;
        this.inviteCodes = inviteCodes == null ? new HashSet<>() : new HashSet<>(inviteCodes);
        endpoints.put("config", this::config);
        endpoints.put("verify/telephone", this::verifyTelephone);
        endpoints.put("getImgCode", this::getImgCode);
        endpoints.put("checkImgCode", this::checkImgCode);
        endpoints.put("basic/randcode/sendSms", this::sendSms);
        endpoints.put("verify/smsCode", this::verifySmsCode);
        endpoints.put("user/checkInviteCode", this::checkInviteCode);
        endpoints.put("user/register", this::register);
        endpoints.put("user/login", this::login);
        endpoints.put("nearby/user", loggedIn(this::nearbyUser));
        endpoints.put("search/all", loggedIn(this::searchAll));
        endpoints.put("search/contact", loggedIn(this::searchContact));
        endpoints.put("search/group", loggedIn(this::searchGroup));
        endpoints.put("friend/offlineNoPush", loggedIn((p, self) -> offlineNoPush(p, self, "toUserId")));
        endpoints.put("room/offlineNoPush", loggedIn((p, self) -> offlineNoPush(p, self, "roomId")));
        endpoints.put("chat/record/clear", loggedIn(this::clearChatRecord));
        // gifts, favourites and wallet
        endpoints.put("user/collection/list", loggedIn(this::collectionList));
        endpoints.put("gift/bag", loggedIn(this::giftBag));
        endpoints.put("gift/tax", p -> ok(obj("giftTax", GIFT_TAX)));
        endpoints.put("gift/exchange", loggedIn(this::giftExchange));
        endpoints.put("gift/records", loggedIn(this::giftRecords));
        endpoints.put("user/balance", loggedIn((p, self) -> ok(obj("balance", balances.getOrDefault(self.userId, 0.0)))));
        endpoints.put("user/recharge", loggedIn(this::recharge));
        endpoints.put("user/agora/info", loggedIn(this::agoraInfo));
        endpoints.put("user/get", loggedIn(this::getUser));
        endpoints.put("room/add", loggedIn(this::addMeetingRoom));
        endpoints.put("room/get", loggedIn(this::getRoom));
        endpoints.put("room/detail", loggedIn(this::getRoom));
        endpoints.put("room/end", meeting((p, room, self) -> endMeeting(room, self)));
        endpoints.put("room/member/state", meeting(ApiServer::setMemberState));
        endpoints.put("room/member/volume", meeting(ApiServer::setMemberVolume));
        endpoints.put("room/muteAll", meeting(ApiServer::muteAll));
        endpoints.put("room/member/role", meeting(ApiServer::answerHost));
        endpoints.put("room/host/transfer", meeting(ApiServer::offerHost));
        endpoints.put("room/host/apply", meeting(ApiServer::askHost));
        endpoints.put("room/member/call", meeting(ApiServer::callMember));
        endpoints.put("room/member/add", loggedIn(this::addMembers));
        endpoints.put("room/conference", loggedIn(this::getConference));
        endpoints.put("room/list", loggedIn(this::listRooms));
    }

    public ApiServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    /** The c2s port of the XMPP server (prosody on 127.0.0.1) where accounts are created. */
    public ApiServer xmpp(int port) {
        this.xmppPort = port;
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code last sent to that number (what the person would read on the phone), or null. */
    public synchronized String lastSmsCode(String areaCodeAndPhone) {
        Sms sms = smsCodes.get(areaCodeAndPhone);
        return sms == null ? null : sms.code;
    }

    /** The text of the image code last drawn for that number, or null. */
    public synchronized String lastCaptcha(String areaCodeAndPhone) {
        return captchas.get(areaCodeAndPhone);
    }

    // ---- endpoints ----

    private Reply config(Map<String, String> p) {
        return ok(obj("inviteCodeMode", inviteCodeMode, "registerEnabled", true, "wechatLoginEnabled", true,
                "accountLoginOnly", false, "hideForgetPassword", false, "phoneCheckMode", 0,
                "privacyPolicyPrefix", "", "privacyPolicyUrl", "",
                "xmppHost", "127.0.0.1", "xmppPort", xmppPort, "xmppDomain", xmppDomain, "isOpenOnlineStatus", true));
    }

    private Reply verifyTelephone(Map<String, String> p) {
        return findUser(areaCode(p), get(p, "telephone")) != null ? ok(null) : fail("手机号未注册");
    }

    private Reply getImgCode(Map<String, String> p) throws IOException {
        String text = random.ints(4, 0, CAPTCHA_CHARS.length())
                .mapToObj(i -> String.valueOf(CAPTCHA_CHARS.charAt(i))).collect(Collectors.joining());
        captchas.put(get(p, "telephone"), text);
        return new Reply(200, "image/png", captchaPng(text));
    }

    private Reply checkImgCode(Map<String, String> p) {
        boolean matches = captchaMatches(areaCode(p) + get(p, "telephone"), get(p, "imgCode"));
        return matches ? ok(null) : fail("图形验证码错误");
    }

    private Reply sendSms(Map<String, String> p) {
        String areaCode = areaCode(p);
        String phone = get(p, "telephone");
        String key = areaCode + phone;
        String imgCode = get(p, "imgCode");
        if (phone.isEmpty()) {
            return fail("参数错误");
        }
        if (!imgCode.isEmpty()) {
            if (!captchaMatches(key, imgCode)) {
                return fail("图形验证码错误");
            }
            captchas.remove(key);
        } else if (smsCodes.containsKey(key) && smsCodes.get(key).day.equals(LocalDate.now())) {
            return fail("请输入图形验证码");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(key, new Sms(code));
        System.err.println("[sms] to +" + areaCode + " " + phone + ": code " + code);
        return ok(obj());   // the code goes to the phone alone: the client never gets it
    }

    private Reply verifySmsCode(Map<String, String> p) {
        String areaCode = areaCode(p);
        String phone = get(p, "telephone");
        User user = findUser(areaCode, phone);
        String key = user != null ? user.key() : areaCode + phone;
        return smsValid(key, get(p, "code")) ? ok(null) : fail("验证码错误");
    }

    private Reply checkInviteCode(Map<String, String> p) {
        return inviteCodes.contains(get(p, "inviteCode")) ? ok(null) : fail("邀请码错误");
    }

    private Reply register(Map<String, String> p) {
        String areaCode = areaCode(p);
        String phone = get(p, "telephone");
        String password = get(p, "password").toLowerCase(Locale.ROOT);
        String inviteCode = get(p, "inviteCode");
        if (phone.isEmpty() || password.isEmpty()) {
            return fail("参数错误");
        }
        if (findUser(areaCode, phone) != null) {
            return fail("手机号已注册");
        }
        boolean inviteValid = inviteCodes.contains(inviteCode);
        if (inviteCodeMode == 1 && !inviteValid || inviteCodeMode == 2 && !inviteCode.isEmpty() && !inviteValid) {
            return fail("邀请码错误");
        }
        User user = new User(String.valueOf(nextUserId++), areaCode, phone);
        user.nickName = get(p, "nickname").isEmpty() ? phone : get(p, "nickname");
        user.sex = (int) toLong(get(p, "sex"));
        user.birthday = toLong(get(p, "birthday"));
        user.password = password;
        users.put(user.key(), user);
        createXmppAccount(user);
        return ok(loginData(user, p));
    }

    private Reply login(Map<String, String> p) {
        User user = findUser(areaCode(p), get(p, "telephone"));
        if (user == null) {
            return fail("帐号不存在");
        }
        if ("1".equals(get(p, "loginType"))) {
            if (!smsValid(user.key(), get(p, "verificationCode"))) {
                return fail("验证码错误");
            }
            smsCodes.get(user.key()).used = true;
        } else if (!user.password.equalsIgnoreCase(get(p, "password"))) {
            return fail("帐号或密码错误");
        }
        return ok(loginData(user, p));
    }

    /**
     * Search for the logged-in user: the users (every registered user but the searcher: the server
     * keeps no friend lists) whose nickname contains the keyword or whose phone is it, and the
     * searcher's rooms whose name or a member's nickname contains it, each room with its members.
     */
    private Reply searchAll(Map<String, String> p, User self) {
        String keyword = get(p, "name");
        List<Object> userList = new ArrayList<>();
        for (User user : searchUsers(self, keyword)) {
            userList.add(obj("userId", user.userId, "userName", user.nickName, "phone", user.phone, "remarkName", null));
        }
        List<Object> roomList = new ArrayList<>();
        for (Room room : searchRooms(self, keyword)) {
            List<Object> members = new ArrayList<>();
            for (String memberId : room.members.keySet()) {
                User member = userById(memberId);
                members.add(obj("userId", memberId, "nickname", member == null ? memberId : member.nickName,
                        "remarkName", null));
            }
            roomList.add(obj("id", room.id, "jid", room.jid, "name", room.name, "userNumber", room.members.size(),
                    "category", room.category, "userList", members));
        }
        return ok(obj("userList", userList, "roomList", roomList));
    }

    /** Every user that search/all finds, as a list. */
    private Reply searchContact(Map<String, String> p, User self) {
        List<Object> list = new ArrayList<>();
        for (User user : searchUsers(self, get(p, "name"))) {
            list.add(obj("userId", user.userId, "userName", user.nickName, "roomId", "0"));
        }
        return ok(list);
    }

    /** Every room that search/all finds, as a list. */
    private Reply searchGroup(Map<String, String> p, User self) {
        List<Object> list = new ArrayList<>();
        for (Room room : searchRooms(self, get(p, "name"))) {
            list.add(obj("id", room.id, "roomId", room.id, "jid", room.jid, "name", room.name,
                    "category", room.category, "userNumber", room.members.size()));
        }
        return ok(list);
    }

    private List<User> searchUsers(User self, String keyword) {
        List<User> found = new ArrayList<>();
        if (keyword.isEmpty()) {
            return found;
        }
        for (User user : users.values()) {
            if (user != self && (user.nickName.contains(keyword) || user.phone.equals(keyword) || user.key().equals(keyword))) {
                found.add(user);
            }
        }
        return found;
    }

    private List<Room> searchRooms(User self, String keyword) {
        List<Room> found = new ArrayList<>();
        if (keyword.isEmpty()) {
            return found;
        }
        for (Room room : rooms.values()) {
            if (!room.members.containsKey(self.userId)) {
                continue;
            }
            boolean matches = room.name.contains(keyword);
            for (String memberId : room.members.keySet()) {
                User member = userById(memberId);
                matches |= member != null && member.nickName.contains(keyword);
            }
            if (matches) {
                found.add(room);
            }
        }
        return found;
    }

    private User userById(String userId) {
        for (User user : users.values()) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Puts a room (jid: its node on the MUC service) with these members on the server, as another
     * client's room/add would; returns its id.
     */
    public synchronized String addRoom(String jid, String name, int category, String... memberUserIds) {
        String id = String.valueOf(100000 + rooms.size());
        Room room = new Room(id, jid, name);
        room.category = category;
        for (String memberId : memberUserIds) {
            room.members.put(memberId, new Member(memberId));
        }
        rooms.put(room.jid, room);
        return room.id;
    }

    /** Dates the room roomId as made at createTime (seconds), as a meeting held then would be. */
    public synchronized void dateRoom(String roomId, long createTime) {
        roomById(roomId).createTime = createTime;
    }

    // ---- meetings ----

    private static final String[] ROOM_SETTINGS = {"showRead", "isLook", "isNeedVerify", "showMember", "allowSendCard",
            "allowInviteFriend", "allowUploadFile", "allowConference", "allowSpeakCourse"};

    private interface MeetingAction {
        Reply handle(Map<String, String> p, Room room, User self);
    }

    /** A user's profile, and whether the user is online (has logged in). */
    private Reply getUser(Map<String, String> p, User self) {
        User user = userById(get(p, "userId"));
        return user == null ? fail("用户不存在")
                : ok(obj("userId", user.userId, "nickName", user.nickName, "onlinestate", user.tokens.isEmpty() ? 0 : 1));
    }

    /**
     * Creates a room for the MUC room jid, with the users text (a JSON array of their ids) as members:
     * the caller its creator and host, in its meeting at once; a new meeting number.
     */
    private Reply addMeetingRoom(Map<String, String> p, User self) {
        String jid = get(p, "jid");
        if (jid.isEmpty() || get(p, "name").isEmpty()) {
            return fail("参数错误");
        }
        if (rooms.containsKey(jid)) {
            return fail("房间已存在");
        }
        addRoom(jid, get(p, "name"), (int) toLong(get(p, "category")), self.userId);
        Room room = rooms.get(jid);
        for (String userId : userIds(p)) {
            if (userById(userId) != null) {
                room.members.computeIfAbsent(userId, Member::new);
            }
        }
        room.desc = get(p, "desc");
        room.cfName = get(p, "cfName").isEmpty() ? room.name : get(p, "cfName");
        room.topic = get(p, "topic");
        room.creator = room.host = self.userId;
        for (String setting : ROOM_SETTINGS) {
            room.settings.put(setting, (int) toLong(get(p, setting)));
        }
        Set<String> calls = rooms.values().stream().map(r -> r.call).collect(Collectors.toSet());
        do {
            room.call = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        } while (calls.contains(room.call));
        Member creator = room.members.get(self.userId);
        creator.role = 1;
        creator.voiceStatus = 1;
        return ok(roomJson(room, self, Integer.MAX_VALUE));
    }

    /** The meeting whose number (call) is conferenceId. */
    private Reply getConference(Map<String, String> p, User self) {
        String call = get(p, "conferenceId");
        Room room = rooms.values().stream().filter(r -> !call.isEmpty() && r.call.equals(call)).findFirst().orElse(null);
        return room == null ? fail("会议不存在") : ok(roomJson(room, self, Integer.MAX_VALUE));
    }

    /** The rooms the caller is a member of, the newest first, paged. */
    private Reply listRooms(Map<String, String> p, User self) {
        List<Object> list = rooms.values().stream().filter(room -> room.members.containsKey(self.userId))
                .sorted(Comparator.comparingLong((Room room) -> room.createTime).reversed())
                .map(room -> (Object) roomJson(room, self, Integer.MAX_VALUE)).collect(Collectors.toList());
        return ok(page(list, p, 20));
    }

    /** A room with its meeting and (up to pageSize of) its members; member is the caller's own membership. */
    private Reply getRoom(Map<String, String> p, User self) {
        Room room = roomById(get(p, "roomId"));
        long pageSize = toLong(get(p, "pageSize"));
        return room == null ? fail("会议不存在") : ok(roomJson(room, self, pageSize > 0 ? pageSize : Integer.MAX_VALUE));
    }

    private Map<String, Object> roomJson(Room room, User self, long pageSize) {
        Map<String, Object> json = obj("id", room.id, "jid", room.jid, "name", room.name, "desc", room.desc,
                "call", room.call, "cfName", room.cfName, "topic", room.topic, "userId", room.creator,
                "txtOrganizer", room.creator, "txtHost", room.host, "txtChronicler", room.creator,
                "createTime", room.createTime, "category", room.category, "dismiss", room.dismiss, "silence", room.silence,
                "s", 1, "userSize", room.members.size(), "talkTime", 0, "chatRecordTimeOut", -1,
                "members", room.members.values().stream().limit(pageSize).map(this::memberJson).collect(Collectors.toList()),
                "member", room.members.containsKey(self.userId) ? memberJson(room.members.get(self.userId)) : null);
        json.putAll(room.settings);
        return json;
    }

    private Map<String, Object> memberJson(Member member) {
        User user = userById(member.userId);
        return obj("userId", member.userId, "nickName", user == null ? member.userId : user.nickName, "remarkName", null,
                "role", member.role, "createTime", member.createTime, "voiceStatus", member.voiceStatus,
                "volume", member.volume, "inventTime", member.inventTime, "txtInvitator", member.txtInvitator, "talkTime", 0);
    }

    private Room roomById(String id) {
        return rooms.values().stream().filter(room -> room.id.equals(id)).findFirst().orElse(null);
    }

    /** Runs a change to a meeting that has not ended, for a logged-in member of its room. */
    private Endpoint meeting(MeetingAction action) {
        return loggedIn((p, self) -> {
            Room room = roomById(get(p, "roomId"));
            if (room == null || room.dismiss == 1) {
                return fail(room == null ? "会议不存在" : "会议已结束");
            }
            return room.members.containsKey(self.userId) ? action.handle(p, room, self) : fail("你不在该会议中");
        });
    }

    /** The member named by userId, if self may change it: the member itself, the host, or who invited it. */
    private static Member changeable(Map<String, String> p, Room room, User self) {
        Member member = room.members.get(get(p, "userId"));
        return member != null && (member.userId.equals(self.userId) || room.host.equals(self.userId)
                || member.txtInvitator.equals(self.userId)) ? member : null;
    }

    private static boolean inMeeting(Room room, String userId) {
        Member member = room.members.get(userId);
        return member != null && member.voiceStatus == 1;
    }

    private static Reply endMeeting(Room room, User self) {
        if (!room.host.equals(self.userId)) {
            return fail("只有主持人可以结束会议");
        }
        room.dismiss = 1;
        return ok(null);
    }

    private static Reply setMemberState(Map<String, String> p, Room room, User self) {
        Member member = changeable(p, room, self);
        long state = toLong(get(p, "currentState"));
        if (member == null || state < 0 || state > 7) {
            return fail(member == null ? "没有权限" : "参数错误");
        }
        member.voiceStatus = (int) state;
        member.inventTime = System.currentTimeMillis();
        return ok(null);
    }

    private static Reply setMemberVolume(Map<String, String> p, Room room, User self) {
        Member member = changeable(p, room, self);
        if (member == null) {
            return fail("没有权限");
        }
        member.volume = "1".equals(get(p, "currentState")) ? 1 : 0;
        return ok(null);
    }

    private static Reply muteAll(Map<String, String> p, Room room, User self) {
        if (!room.host.equals(self.userId)) {
            return fail("只有主持人可以全员静音");
        }
        room.silence = "1".equals(get(p, "currentState")) ? 1 : 0;
        room.members.values().forEach(member -> member.volume = room.silence);
        return ok(null);
    }

    /** The host offers userId the host's role; the member must be in the meeting (conferenceId its number). */
    private static Reply offerHost(Map<String, String> p, Room room, User self) {
        String userId = get(p, "userId");
        if (!room.host.equals(self.userId) || userId.equals(self.userId)) {
            return fail("没有权限");
        }
        if (!room.call.equals(get(p, "conferenceId")) || !inMeeting(room, userId)) {
            return fail("该人不在会议中，转让失败");
        }
        room.hostOffer = userId;
        return ok(null);
    }

    /** A member in the meeting asks the host for the host's role. */
    private static Reply askHost(Map<String, String> p, Room room, User self) {
        if (room.host.equals(self.userId) || !inMeeting(room, self.userId) || !room.call.equals(get(p, "conferenceId"))) {
            return fail("没有权限");
        }
        room.hostRequests.add(self.userId);
        return ok(null);
    }

    /**
     * The answer to an offer or a request for the host's role: type 1 makes userId the host, 0
     * turns it down. The one offered answers for itself, the host answers a member who asked.
     */
    private static Reply answerHost(Map<String, String> p, Room room, User self) {
        String userId = get(p, "userId");
        boolean offered = userId.equals(self.userId) && userId.equals(room.hostOffer);
        boolean asked = room.host.equals(self.userId) && room.hostRequests.contains(userId);
        if (!offered && !asked) {
            return fail("没有权限");
        }
        if ("1".equals(get(p, "type"))) {
            room.host = userId;
            room.hostOffer = null;
            room.hostRequests.clear();
        } else if (offered) {
            room.hostOffer = null;
        } else {
            room.hostRequests.remove(userId);
        }
        return ok(null);
    }

    /** A member in the meeting calls a member who is not: that one is being called again. */
    private static Reply callMember(Map<String, String> p, Room room, User self) {
        Member member = room.members.get(get(p, "userId"));
        if (!inMeeting(room, self.userId) || member == null || member.voiceStatus == 1) {
            return fail(member == null ? "参数错误" : "没有权限");
        }
        member.voiceStatus = 3;
        member.inventTime = System.currentTimeMillis();
        member.txtInvitator = self.userId;
        return ok(null);
    }

    /**
     * Adds users (text: a JSON array of their ids) to a meeting: a member in it invites others; one
     * who has the meeting's number adds itself alone, to join it.
     */
    private Reply addMembers(Map<String, String> p, User self) throws IOException {
        Room room = roomById(get(p, "roomId"));
        if (room != null && room.dismiss == 0 && String.join(",", userIds(p)).equals(self.userId)) {
            room.members.computeIfAbsent(self.userId, Member::new);
            return ok(null);
        }
        return meeting(this::inviteMembers).handle(p);
    }

    /** A member in the meeting invites users (text: a JSON array of their ids): each not in it is being called. */
    private Reply inviteMembers(Map<String, String> p, Room room, User self) {
        if (!inMeeting(room, self.userId)) {
            return fail("没有权限");
        }
        List<String> invited = new ArrayList<>();
        for (String userId : userIds(p)) {
            if (userById(userId) != null && !inMeeting(room, userId)) {
                Member member = room.members.computeIfAbsent(userId, Member::new);
                member.voiceStatus = 3;
                member.inventTime = System.currentTimeMillis();
                member.txtInvitator = self.userId;
                invited.add(userId);
            }
        }
        return invited.isEmpty() ? fail("参数错误") : ok(null);
    }

    /** A user's no-push (pin) setting for a user or a room (param idParam), 0 or 1. */
    private Reply offlineNoPush(Map<String, String> p, User self, String idParam) {
        String id = get(p, idParam);
        String value = get(p, "offlineNoPushMsg");
        if (id.isEmpty() || !(value.equals("0") || value.equals("1"))) {
            return fail("参数错误");
        }
        noPush.put(self.userId + "/" + id, Integer.parseInt(value));
        return ok(null);
    }

    /** The no-push setting the user last sent for that user or room (0 when none). */
    public synchronized int offlineNoPush(String userId, String otherId) {
        return noPush.getOrDefault(userId + "/" + otherId, 0);
    }

    /** Clears the user's chat record with toUserId: kept as the time it was cleared. */
    private Reply clearChatRecord(Map<String, String> p, User self) {
        if (get(p, "toUserId").isEmpty()) {
            return fail("参数错误");
        }
        recordsCleared.put(self.userId + "/" + get(p, "toUserId"), System.currentTimeMillis());
        return ok(null);
    }

    /** When the user last cleared the chat record with toUserId (ms), or 0. */
    public synchronized long recordClearedAt(String userId, String toUserId) {
        return recordsCleared.getOrDefault(userId + "/" + toUserId, 0L);
    }

    // ---- calls ----

    /** The app id of the RTC service the calls run on, and the secret its channel tokens are signed with. */
    static final String RTC_APP_ID = "weichat-rtc";
    private final String rtcSecret = randomHex(16);

    /**
     * The RTC channel the user joins and the user's credentials in it: the channel channelID when
     * given (a call being answered), else a new one (a call being placed). The uid is the user's
     * numeric id; the token is signed for that channel and uid.
     */
    private Reply agoraInfo(Map<String, String> p, User self) {
        String channel = get(p, "channelID");
        if (channel.isEmpty()) {
            channel = UUID.randomUUID().toString().replace("-", "");
        }
        // The ownToken here is an MD5 hex of the secret, channel and uid, and RTC_APP_ID is a
        // plain name. Agora tokens are built by its AccessToken scheme, and its app ids are issued
        // by Agora. Only a client that accepts this server's own format can use these credentials.
        return ok(obj("channel", channel, "uid", self.userId, "appId", RTC_APP_ID,
                "ownToken", md5(rtcSecret + "/" + channel + "/" + self.userId)));
    }

    /** How far "nearby" reaches, in metres. */
    static final double NEARBY_RADIUS_METERS = 50_000;

    /**
     * Users other than the caller. With latitude and longitude: only those whose last login gave a
     * position within NEARBY_RADIUS_METERS of it, nearest first, each with its distance in metres.
     * Without: every user, in registration order (a search by nickname). Filtered by sex (absent =
     * all), nickname (contains, any case), maxAge (years, from the birthday given at registration;
     * users without one are kept; absent or 0 = no limit) and active (logged in within that many
     * days; absent or 0 = no limit); then paged by pageIndex (from 0) and pageSize (default 20).
     */
    private Reply nearbyUser(Map<String, String> p, User self) {
        Double latitude = toDouble(get(p, "latitude"), null);
        Double longitude = toDouble(get(p, "longitude"), null);
        boolean located = latitude != null && longitude != null;
        String sex = get(p, "sex");
        String nickname = get(p, "nickname").toLowerCase(Locale.ROOT);
        long maxAge = toLong(get(p, "maxAge"));
        long activeDays = toLong(get(p, "active"));
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        Map<User, Double> distances = new HashMap<>();
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (user == self
                    || !sex.isEmpty() && !sex.equals(String.valueOf(user.sex))
                    || !user.nickName.toLowerCase(Locale.ROOT).contains(nickname)
                    || maxAge > 0 && user.birthday != 0 && ageOn(user.birthday, today) > maxAge
                    || activeDays > 0 && now - user.lastLoginAt > activeDays * 24 * 3600 * 1000L) {
                continue;
            }
            if (located) {
                if (user.latitude == null || user.longitude == null) {
                    continue;
                }
                double distance = distanceMeters(latitude, longitude, user.latitude, user.longitude);
                if (distance > NEARBY_RADIUS_METERS) {
                    continue;
                }
                distances.put(user, distance);
            }
            found.add(user);
        }
        if (located) {
            found.sort(Comparator.comparingDouble(distances::get));
        }
        List<Object> list = new ArrayList<>();
        found.forEach(user -> list.add(obj("userId", user.userId, "nickName", user.nickName, "sex", user.sex,
                "latitude", user.latitude, "longitude", user.longitude,
                "distance", located ? Math.round(distances.get(user)) : null)));
        return ok(page(list, p, 20));
    }

    /** Whole years from a birthday (seconds since 1970) to the given day. */
    private static long ageOn(long birthdaySeconds, LocalDate day) {
        LocalDate birth = java.time.Instant.ofEpochSecond(birthdaySeconds).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        return java.time.Period.between(birth, day).getYears();
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    // ---- gifts, favourites and wallet ----

    /** The share of an exchange that the server keeps as its fee. */
    static final double GIFT_TAX = 0.05;
    static final double MIN_RECHARGE = 0.1, MAX_RECHARGE = 50000;      // yuan
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID", WECHAT_MERCHANT_ID = "1000000001";

    /** A kind of gift that a user holds, and how many. */
    private static final class Gift {
        final String idType, name, photo;
        final double price;                    // yuanbao
        int count;

        Gift(String idType, String name, String photo, double price) {
            this.idType = idType;
            this.name = name;
            this.photo = photo;
            this.price = price;
        }
    }

    private final Map<String, List<Map<String, Object>>> favourites = new HashMap<>();   // userId -> saved items, oldest first
    private final Map<String, Map<String, Gift>> bags = new HashMap<>();                 // userId -> idType -> gift
    private final Map<String, List<Map<String, Object>>> giftLog = new HashMap<>();      // userId -> gift records, oldest first
    private final Map<String, Double> balances = new HashMap<>();                        // userId -> yuanbao
    private final String payKey = randomHex(16);  // signs recharge orders
    private int nextOrderId = 1;

    /**
     * Saves an item for the user, as the chat screens do: type 1 images (url: comma-separated), 2
     * video, 3 file, 4 voice (fileLength: seconds), 5 text (text).
     */
    public synchronized void addFavourite(String userId, int type, String url, String fileName, int fileLength, String text) {
        List<Map<String, Object>> list = favourites.computeIfAbsent(userId, id -> new ArrayList<>());
        list.add(obj("emojiId", userId + "-" + (list.size() + 1), "type", type, "url", url, "fileName", fileName,
                "fileLength", fileLength, "fileSize", 0, "collectContent", text, "msg", text,
                "createTime", System.currentTimeMillis() / 1000));
    }

    /** Gives the user count of a gift from the system (recorded as type 4). */
    public synchronized void giveGift(String userId, String idType, String name, double price, int count) {
        credit(userId, 4, "系统", idType, name, price, count);
    }

    /** A gift (type 1) that one user sent another, as a chat's gift would: into the receiver's bag and both records. */
    public synchronized void sendGift(String fromUserId, String toUserId, String idType, String name, double price, int count) {
        log(fromUserId, credit(toUserId, 1, userById(fromUserId).nickName, idType, name, price, count));
    }

    /** Puts count of a gift into the user's bag and records it there, as of type from userName. */
    private Map<String, Object> credit(String userId, int type, String userName, String idType, String name, double price, int count) {
        Gift gift = bags.computeIfAbsent(userId, id -> new LinkedHashMap<>())
                .computeIfAbsent(idType, id -> new Gift(idType, name, "", price));
        gift.count += count;
        User user = userById(userId);
        Map<String, Object> record = obj("type", type, "userName", userName, "toUserId", Integer.parseInt(userId),
                "toUserName", user == null ? userId : user.nickName, "idType", idType, "giftName", name,
                "price", price, "count", count, "baoJiCount", 0, "sendTime", System.currentTimeMillis() / 1000);
        log(userId, record);
        return record;
    }

    private void log(String userId, Map<String, Object> record) {
        giftLog.computeIfAbsent(userId, id -> new ArrayList<>()).add(record);
    }

    /** The caller's saved items, newest first. */
    private Reply collectionList(Map<String, String> p, User self) {
        List<Object> list = new ArrayList<>(favourites.getOrDefault(self.userId, List.of()));
        Collections.reverse(list);
        return ok(list);
    }

    /** The gifts in the caller's bag (those all given away or exchanged too, with count 0), paged. */
    private Reply giftBag(Map<String, String> p, User self) {
        List<Object> list = new ArrayList<>();
        for (Gift gift : bags.getOrDefault(self.userId, Map.of()).values()) {
            list.add(obj("idType", gift.idType, "giftName", gift.name, "photo", gift.photo, "price", gift.price,
                    "count", gift.count));
        }
        return ok(page(list, p, 20));
    }

    /**
     * Exchanges count of one of the caller's gifts for yuanbao: the gifts leave the bag and the
     * balance gets their price less the fee (GIFT_TAX); recorded as type 3.
     */
    private Reply giftExchange(Map<String, String> p, User self) {
        if (!"3".equals(get(p, "type")) || !self.userId.equals(get(p, "toUserId"))) {
            return fail("参数错误");
        }
        long count = toLong(get(p, "count"));
        if (count < 1) {
            return fail("请输入兑换数量");
        }
        Gift gift = bags.getOrDefault(self.userId, Map.of()).get(get(p, "idType"));
        if (gift == null || gift.count < count) {
            return fail("礼物数量不足");
        }
        gift.count -= count;
        double credit = Math.round(gift.price * count * (1 - GIFT_TAX) * 100) / 100.0;
        balances.merge(self.userId, credit, Double::sum);
        Map<String, Object> record = obj("type", 3, "userName", self.nickName, "toUserId", Integer.parseInt(self.userId),
                "toUserName", self.nickName, "idType", gift.idType, "giftName", gift.name, "price", gift.price,
                "count", count, "baoJiCount", 0, "sendTime", System.currentTimeMillis() / 1000);
        log(self.userId, record);
        return ok(record);
    }

    /** The caller's gift records, newest first, paged (sendTime in seconds). */
    private Reply giftRecords(Map<String, String> p, User self) {
        List<Object> list = new ArrayList<>(giftLog.getOrDefault(self.userId, List.of()));
        Collections.reverse(list);
        return ok(page(list, p, 25));
    }

    private static List<Object> page(List<Object> list, Map<String, String> p, long defaultSize) {
        long pageIndex = Math.max(0, toLong(get(p, "pageIndex")));
        long pageSize = get(p, "pageSize").isEmpty() ? defaultSize : Math.max(1, toLong(get(p, "pageSize")));
        return list.stream().skip(pageIndex * pageSize).limit(pageSize).collect(Collectors.toList());
    }

    /**
     * Makes a signed recharge order of price yuan for the caller: payType 1 Alipay (data: the order
     * string for its cashier), 2 WeChat (data: the fields of its app payment).
     */
    private Reply recharge(Map<String, String> p, User self) {
        double price = toDouble(get(p, "price"), 0.0);
        if (price < MIN_RECHARGE || price > MAX_RECHARGE) {
            return fail("充值金额须在" + MIN_RECHARGE + "到" + (int) MAX_RECHARGE + "元之间");
        }
        String orderId = "R" + self.userId + "-" + nextOrderId++;
        String amount = String.format(Locale.ROOT, "%.2f", price);
        switch (get(p, "payType")) {
            case "1" -> {
                // This order string is simpler than Alipay's: Alipay's app payment takes app_id,
                // method, biz_content and an RSA signature made with the merchant's private key.
                // This one is signed with an MD5 over a local key, so Alipay's cashier does not
                // accept it.
                String order = "out_trade_no=" + orderId + "&total_amount=" + amount + "&subject="
                        + URLEncoder.encode("元宝充值", UTF_8);
                return ok(order + "&sign=" + md5(order + "&key=" + payKey));
            }
            case "2" -> {
                // The prepayid is made up here from the order id. With WeChat Pay, it comes back
                // from the unified-order call. The sign does follow WeChat's app-payment rule: the
                // fields in ASCII order (the order obj keeps them in), then "&key=", MD5, upper
                // case.
                Map<String, Object> pay = obj("appid", WECHAT_APP_ID, "noncestr", Long.toHexString(random.nextLong()),
                        "package", "Sign=WXPay", "partnerid", WECHAT_MERCHANT_ID, "prepayid", "wx" + orderId,
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                String signed = pay.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining("&")) + "&key=" + payKey;
                return ok(obj("appId", pay.get("appid"), "partnerId", pay.get("partnerid"), "prepayId", pay.get("prepayid"),
                        "nonceStr", pay.get("noncestr"), "timeStamp", pay.get("timestamp"),
                        "sign", md5(signed).toUpperCase(Locale.ROOT)));
            }
            default -> {
                return fail("参数错误");
            }
        }
    }

    // ---- accounts and codes ----

    /** Logs the user in: a new access token, the device's position and serial recorded. */
    private Map<String, Object> loginData(User user, Map<String, String> p) {
        String token = randomHex(16);
        user.tokens.add(token);
        usersByToken.put(token, user);
        user.latitude = toDouble(get(p, "latitude"), user.latitude);
        user.longitude = toDouble(get(p, "longitude"), user.longitude);
        user.lastLoginAt = System.currentTimeMillis();
        String previousSerial = user.lastSerial;
        user.lastSerial = get(p, "serial");
        return obj("userId", user.userId, "nickName", user.nickName, "telephone", user.key(),
                "areaCode", user.areaCode, "access_token", token, "xmppPassword", user.xmppPassword, "payPassword", false, "isupdate", 0,
                "settings", obj("isEncrypt", 0), "login", obj("serial", previousSerial));
    }

    /**
     * Creates the user's XMPP account {@code <userId>@localhost} with a random password, by in-band registration
     * (XEP-0077) on prosody. If prosody is not reachable or refuses, logs it and goes on.
     */
    private void createXmppAccount(User u) {
        u.xmppPassword = randomHex(12);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), xmppPort), 2000);
            socket.setSoTimeout(5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
            send(out, "<?xml version='1.0'?><stream:stream to='" + xmppDomain + "' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            String features = readUntil(in, "(?s).*(</stream:features>|</stream:stream>).*");
            if (!features.contains("</stream:features>")) {
                throw new IOException("no stream features: " + features);
            }
            send(out, "<iq type='set' id='reg1'><query xmlns='jabber:iq:register'><username>" + u.userId
                    + "</username><password>" + u.xmppPassword + "</password></query></iq>");
            String reply = readUntil(in, "(?s).*(<iq[^>]*/>|</iq>|</stream:stream>).*");
            send(out, "</stream:stream>");
            if (!reply.matches("(?s).*<iq[^>]*type=['\"]result['\"].*")) {
                throw new IOException("registration refused" + (reply.contains("conflict")
                        ? " (account exists: stale data dir?)" : "") + ": " + reply.replaceAll("\\s+", " "));
            }
        } catch (IOException e) {
            System.err.println("[xmpp] account " + u.userId + "@" + xmppDomain + " not created on 127.0.0.1:"
                    + xmppPort + ": " + e.getMessage());
        }
    }

    private static void send(Writer out, String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    /** Reads from the XMPP stream until what was read matches {@code regex} (or the stream ends). */
    private static String readUntil(Reader in, String regex) throws IOException {
        StringBuilder read = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; !read.toString().matches(regex) && (n = in.read(buffer)) > 0; ) {
            read.append(buffer, 0, n);
        }
        return read.toString();
    }

    /** The user with that area code whose phone is {@code telephone} or whose phone's MD5 hex is. */
    private User findUser(String areaCode, String telephone) {
        if (telephone.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (user.areaCode.equals(areaCode)
                    && (user.phone.equals(telephone) || md5(user.phone).equalsIgnoreCase(telephone))) {
                return user;
            }
        }
        return null;
    }

    private boolean captchaMatches(String key, String imgCode) {
        String captcha = captchas.get(key);
        return captcha != null && !imgCode.isEmpty() && captcha.equalsIgnoreCase(imgCode);
    }

    private boolean smsValid(String key, String code) {
        Sms sms = smsCodes.get(key);
        return sms != null && !sms.used && sms.code.equals(code)
                && System.currentTimeMillis() - sms.sentAt <= SMS_VALID_MILLIS;
    }

    private byte[] captchaPng(String text) throws IOException {
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.setColor(new Color(0x2B3A67));
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), 12 + i * 26, 35);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** That many random bytes, in lowercase hex. */
    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** What the app's EncryptUtil.encrypt does: lowercase hex MD5 of the UTF-8 bytes. */
    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP plumbing ----

    /** The endpoint for the user whose access_token came; with none, "log in again". */
    private Endpoint loggedIn(UserEndpoint endpoint) {
        return p -> {
            User self = usersByToken.get(get(p, "access_token"));
            return self == null ? fail("请重新登录") : endpoint.handle(p, self);
        };
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                reply = new Reply(404, TEXT_TYPE, "not found\n".getBytes(UTF_8));
            } else {
                Map<String, String> params = params(exchange);
                synchronized (this) {
                    reply = endpoint.handle(params);
                }
            }
        } catch (IllegalArgumentException e) {
            reply = new Reply(400, TEXT_TYPE, ("bad request: " + e.getMessage() + "\n").getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT_TYPE, ("server error: " + e + "\n").getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** The query string's parameters, and for POST the form body's too (UTF-8). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    private static String get(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value.trim();
    }

    /** The user ids in the parameter text, a JSON array of them. */
    private static String[] userIds(Map<String, String> p) {
        return get(p, "text").replaceAll("[\\[\\]\"\\s]", "").split(",");
    }

    private static String areaCode(Map<String, String> p) {
        String areaCode = get(p, "areaCode");
        return areaCode.isEmpty() ? "86" : areaCode;
    }

    private static long toLong(String s) {
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Double toDouble(String s, Double fallback) {
        try {
            return s.isEmpty() ? fallback : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- JSON ----

    private static Reply ok(Object data) {
        Map<String, Object> body = obj("resultCode", 1);
        if (data != null) {
            body.put("data", data);
        }
        return new Reply(200, JSON_TYPE, json(body).getBytes(UTF_8));
    }

    private static Reply fail(String message) {
        return new Reply(200, JSON_TYPE, json(obj("resultCode", 0, "resultMsg", message)).getBytes(UTF_8));
    }

    /** An ordered JSON object from name, value, name, value, ... */
    private static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                writeJson(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            String separator = "";
            for (Object item : list) {
                out.append(separator);
                writeJson(item, out);
                separator = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else {
                    out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            out.append('"');
        }
    }

    // ---- command line ----

    public static void main(String[] args) {
        int port = 8092;
        int inviteMode = 0;
        int xmppPort = 5222;
        List<String> inviteCodes = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--invite-mode" -> inviteMode = Integer.parseInt(value);
                case "--xmpp-port" -> xmppPort = Integer.parseInt(value);
                case "--invite-codes" -> Arrays.stream(value.split(",")).map(String::trim)
                        .filter(code -> !code.isEmpty()).forEach(inviteCodes::add);
                default -> {
                    System.err.println("usage: ApiServer [--port N] [--invite-mode N] [--invite-codes a,b,c] [--xmpp-port N]");
                    System.exit(2);
                }
            }
            i++;
        }
        ApiServer server = new ApiServer(port, inviteMode, inviteCodes).xmpp(xmppPort).start();
        System.out.println("api server on http://127.0.0.1:" + server.port() + "/");
    }
}
