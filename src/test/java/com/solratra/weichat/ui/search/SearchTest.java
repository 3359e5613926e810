/*
 * Tests the search reached from the search box, made up of OrgSearchResultActivity and the full
 * lists in OrgSearchResultInfoActivity. setUp logs the user in, registers five users and creates
 * three rooms on the test server, then writes local messages and conversations through the DAOs.
 * The helpers type a keyword, wait for the sections, and read each section's title, rows and
 * coloured spans from the views. tap clicks a row and idles the main looper, and started() then
 * reads the intent that was launched. The last two tests call the DAO and ContactFilter directly
 * to check the matching and grouping rules.
 */
package com.solratra.weichat.ui.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.bean.ContactFilter;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.nearby.UserListGatherActivity;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.open;
import static com.solratra.weichat.ServerRule.started;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.type;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search from the search box: a logged-in user with local conversations, other users and
 * rooms on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The foreground colour that contact names, member names and the no-result keyword are
     * expected to be drawn in.
     */
    private static final int HIGHLIGHT = 0xFF1D6FF5;

    @Rule
    public ServerRule rule = new ServerRule();

    private String self;
    private String xiaoHong, xiaoHongHua, hongJie, daHong, liLei;
    /**
     * othersRoom is created without self among its members, and the group section is expected to
     * leave it out.
     */
    private final String redRoom = "room-red", weeklyRoom = "room-weekly", othersRoom = "room-others";
    /**
     * Every message() takes this value and then increments it, so packet ids are unique and later
     * messages are the latest.
     */
    private long time = 1_700_000_000L;

    private String register(String phone, String nickName) throws Exception {
        return rule.register(phone, "secret1", nickName).getString("userId");
    }

    /** Logs 陈明 in through the app's login handling, as a login reply does (no chat server). */
    @Before
    public void setUp() throws Exception {
        JSONObject me = rule.logIn("13900000001", "secret1", "陈明");
        self = me.getString("userId");

        xiaoHong = register("13900000002", "小红");
        xiaoHongHua = register("13900000003", "小红花");
        hongJie = register("13900000004", "红姐");
        daHong = register("13900000005", "大红");
        liLei = register("13900000006", "李雷");
        rule.server.addRoom(redRoom, "红色小组", 1, self, liLei);
        rule.server.addRoom(weeklyRoom, "周会", 2, self, xiaoHong);
        // Of the rooms, only othersRoom has a name containing the keyword without self being a
        // member.
        rule.server.addRoom(othersRoom, "红军", 1, liLei, daHong);

        // local conversations: 李雷 (two hits for 红), the room 红色小组 (one), 小红 (none), 大红 (a non-text message)
        say(liLei, "李雷", 0, "穿红衣服的那个", "红色的吧", "好的", "会议纪要发你了");
        // roomFlag 1 marks the conversation as a room, and say() then also marks each message as a
        // group message.
        say(redRoom, "红色小组", 1, "红包来了");
        say(xiaoHong, "小红", 0, "在吗");
        // A type 2 message whose content contains the keyword. It is saved last, so this
        // conversation is the latest, yet it must give no record hit because only text messages
        // are matched.
        ChatMessage picture = message("红.jpg");
        picture.setType(2);
        ChatMessageDao.getInstance().saveNewSingleChatMessage(self, daHong, picture);
        FriendDao.getInstance().updateLastMessage(self, daHong, "大红", 0, picture, false);
    }

    private ChatMessage message(String content) {
        // With the starting value, the first message gets packet id p1700000000 and send time
        // 1700000000.
        return ServerRule.textMessage("p" + time, content, time++);
    }

    /** Texts in the conversation with friendId (a user or a room), each stored and made the last one. */
    private void say(String friendId, String name, int roomFlag, String... texts) {
        for (String text : texts) {
            ChatMessage message = message(text);
            message.setGroup(roomFlag != 0);
            // Stored as sent from the other side to self, under owner self and conversation
            // friendId.
            message.setFromUserId(friendId);
            message.setToUserId(self);
            ChatMessageDao.getInstance().saveNewSingleChatMessage(self, friendId, message);
            // Runs after each text, so the conversation's last message and its order among
            // conversations follow the latest text.
            FriendDao.getInstance().updateLastMessage(self, friendId, name, roomFlag, message, false);
        }
    }

    // ---- driving the screens ----

    /** Opens the search as the conversation list does, types the keyword and waits until its results are drawn. */
    private OrgSearchResultActivity search(String keyword) throws Exception {
        return search(new Intent(MyApplication.getContext(), OrgSearchResultActivity.class).putExtra("selectType", -1), keyword);
    }

    /** Opens the search by the intent, types the keyword and waits until its results are drawn. */
    private OrgSearchResultActivity search(Intent intent, String keyword) throws Exception {
        // setup() creates the screen through resume before the keyword is typed into its input.
        OrgSearchResultActivity search = Robolectric.buildActivity(OrgSearchResultActivity.class, intent).setup().get();
        type(search, R.id.et_input_search_result, keyword);
        LinearLayout content = search.findViewById(R.id.lin_layout_content);
        // Sections are added after the server replies. The first child in the content container is
        // taken as the sign that the results are drawn.
        waitFor(() -> content.getChildCount() > 0);
        return search;
    }

    /** The section titled title, or null. */
    private static View section(Activity search, String title) {
        LinearLayout content = search.findViewById(R.id.lin_layout_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View section = content.getChildAt(i);
            TextView head = section.findViewById(R.id.tv_search_head);
            // Sections whose head is hidden are skipped, so only a visible title matches. The
            // lookup section is found by position instead.
            if (head.getVisibility() == View.VISIBLE && title.equals(head.getText().toString())) {
                return section;
            }
        }
        return null;
    }

    private static List<View> rows(View section) {
        // Rows are the children of the section's item container, in display order.
        ViewGroup items = section.findViewById(R.id.lin_item_add_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            rows.add(items.getChildAt(i));
        }
        return rows;
    }

    private static List<String> names(View section) {
        List<String> names = new ArrayList<>();
        for (View row : rows(section)) {
            names.add(text(row, R.id.tv_item_name));
        }
        return names;
    }

    /** The text that is drawn in color in the row's view. */
    private static String colored(View row, int id, int color) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        StringBuilder found = new StringBuilder();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // All ForegroundColorSpans are read, and only those of exactly the given colour are
            // appended in the order getSpans returns. A name with a span over its keyword
            // therefore yields just the keyword, and plain text yields "".
            for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
                if (span.getForegroundColor() == color) {
                    found.append(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)));
                }
            }
        }
        return found.toString();
    }

    private static void tap(View row) {
        // The click listener sits on the row's info view. Idling the main looper runs any posted
        // work before started() reads the intent.
        row.findViewById(R.id.lin_item_info).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The detail screen's list, laid out. */
    private static RecyclerView list(Activity detail) {
        RecyclerView list = detail.findViewById(R.id.rv_search_list);
        // Measuring and laying out at 1080 × 4000 exactly gives the RecyclerView view holders.
        // findViewHolderForAdapterPosition only returns holders for positions inside that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> listNames(Activity detail) {
        RecyclerView list = list(detail);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This relies on every adapter position fitting in the laid-out area. Otherwise the
            // holder lookup gives no view.
            names.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.tv_item_name));
        }
        return names;
    }

    private static View listRow(Activity detail, int position) {
        return list(detail).findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- the jobs ----

    @Test
    public void keywordShowsContactsGroupsAndRecordsHighlightedAtMostThreeEach() throws Exception {
        // The four registered users whose nicknames contain the keyword yield three contact rows
        // and a more link. The two rooms self belongs to show without one, and the two
        // conversations with text hits show without one.
        OrgSearchResultActivity search = search("红");
        assertEquals(View.VISIBLE, search.findViewById(R.id.lin_search_result).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.lin_search_empty).getVisibility());

        View contacts = section(search, "联系人");
        assertEquals(List.of("小红", "小红花", "红姐"), names(contacts));
        assertEquals("红", colored(rows(contacts).get(0), R.id.tv_item_name, HIGHLIGHT));
        TextView more = contacts.findViewById(R.id.tv_search_head_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("更多联系人", more.getText().toString());

        View groups = section(search, "群聊");
        assertEquals(List.of("红色小组", "周会"), names(groups));
        assertEquals("(2人)", text(rows(groups).get(1), R.id.tv_item_phone));
        // weeklyRoom's name lacks the keyword, so it matches through a member's nickname. The row
        // shows that member, and the keyword is highlighted inside it.
        assertEquals("包含：小红", text(rows(groups).get(1), R.id.tv_search_msg));
        assertEquals("红", colored(rows(groups).get(1), R.id.tv_search_msg, HIGHLIGHT));
        assertEquals(View.GONE, groups.findViewById(R.id.tv_search_head_more).getVisibility());

        View records = section(search, "聊天记录");
        // The room conversation comes first, since its hit was saved after all of liLei's
        // messages.
        assertEquals(List.of("红色小组", "李雷"), names(records));
        assertEquals("红包来了", text(rows(records).get(0), R.id.tv_search_msg));
        // A record row's snippet highlights the keyword in a colour other than HIGHLIGHT.
        assertEquals("红", colored(rows(records).get(0), R.id.tv_search_msg, 0xFF7396FD));
        // A conversation with two hits shows a count line instead of a message, and no time, as a
        // later test checks.
        assertEquals("2条相关聊天记录", text(rows(records).get(1), R.id.tv_search_msg));
        assertEquals(View.GONE, records.findViewById(R.id.tv_search_head_more).getVisibility());

        LinearLayout content = search.findViewById(R.id.lin_layout_content);
        // The network lookup section is always read as the last child of the content container.
        View lookup = content.getChildAt(content.getChildCount() - 1);
        assertEquals("网络查找旺我号: 红", text(rows(lookup).get(0), R.id.tv_item_name));
    }

    @Test
    public void keywordWithNothingShowsTheNoResultText() throws Exception {
        OrgSearchResultActivity search = search("不存在的人");
        assertEquals(View.VISIBLE, search.findViewById(R.id.lin_search_empty).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.lin_search_result).getVisibility());
        TextView noResult = search.findViewById(R.id.search_no_result);
        assertEquals("没有找到\"不存在的人\"相关结果", noResult.getText().toString());
        // Searching from the decor view finds the no-result text, and only the quoted keyword
        // inside it is coloured.
        assertEquals("不存在的人", colored(search.getWindow().getDecorView(), R.id.search_no_result, HIGHLIGHT));
    }

    @Test
    public void tappingAContactOpensItsChat() throws Exception {
        OrgSearchResultActivity search = search("红");
        // Row 1 of the contacts section is xiaoHongHua.
        tap(rows(section(search, "联系人")).get(1));
        Intent intent = started(search);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        Friend friend = (Friend) intent.getSerializableExtra("friend");
        assertEquals(xiaoHongHua, friend.getUserId());
        assertEquals("小红花", friend.getNickName());
        // Besides the Friend, the chat intent carries this boolean extra set to true.
        assertTrue(intent.getBooleanExtra("isserch", false));
        // Starts the chat with that intent to check that it opens without throwing.
        open(intent);
    }

    @Test
    public void tappingAGroupOpensItsRoomChat() throws Exception {
        OrgSearchResultActivity search = search("红");
        tap(rows(section(search, "群聊")).get(0));
        Intent intent = started(search);
        assertEquals(MucChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(redRoom, intent.getStringExtra("userId"));
        assertEquals("红色小组", intent.getStringExtra("nickName"));
    }

    @Test
    public void tappingAChatRecordOpensTheChatAtTheMessage() throws Exception {
        OrgSearchResultActivity search = search("会议纪要");
        View records = section(search, "聊天记录");
        assertEquals(List.of("李雷"), names(records));
        tap(rows(records).get(0));
        Intent intent = started(search);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(liLei, ((Friend) intent.getSerializableExtra("friend")).getUserId());
        // jilu_id carries the matched message's send time as a double and must equal it exactly.
        ChatMessage said = ChatMessageDao.getInstance().searchMessages(self, liLei, "会议纪要").get(0);
        assertEquals(said.getTimeSend(), intent.getDoubleExtra("jilu_id", 0), 0);
    }

    @Test
    public void aConversationWithSeveralHitsOpensItsRecordsAndEachOpensTheChat() throws Exception {
        OrgSearchResultActivity search = search("红");
        // Row 1 is the conversation with two hits. Tapping it opens that conversation's record
        // list rather than the chat.
        tap(rows(section(search, "聊天记录")).get(1));
        Activity detail = open(started(search));
        assertEquals("李雷 | ", text(detail, R.id.tv_qun_name));
        assertEquals("\"李雷\"的记录", text(detail, R.id.tv_search_result_title));
        RecyclerView list = list(detail);
        assertEquals(2, list.getAdapter().getItemCount());
        View latest = listRow(detail, 0);
        // Position 0 is the later of the two hits.
        assertEquals("红色的吧", text(latest, R.id.tv_search_msg));
        tap(latest);
        Intent chat = started(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(liLei, ((Friend) chat.getSerializableExtra("friend")).getUserId());
        assertTrue(chat.getDoubleExtra("jilu_id", 0) > 0);

        // Typing here re-searches within the same conversation from local data. The list is read
        // at once, without waiting.
        type(detail, R.id.et_input_search_result, "衣服");
        assertEquals(List.of("李雷"), listNames(detail));
        assertEquals("穿红衣服的那个", text(listRow(detail, 0), R.id.tv_search_msg));

        click(detail, R.id.iv_cancel_input);
        assertEquals("", text(detail, R.id.et_input_search_result));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lin_search_empty).getVisibility());
        click(detail, R.id.tv_cancel_input);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void moreOpensTheFullListOfContacts() throws Exception {
        OrgSearchResultActivity search = search("红");
        section(search, "联系人").findViewById(R.id.tv_search_head_more).performClick();
        Intent intent = started(search);
        assertEquals(OrgSearchResultInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The flag selects the full list. As used in this file, 0 is contacts, 1 is groups, 2 is
        // external contacts and 3 is chat records.
        assertEquals(0, intent.getIntExtra("flag", -1));
        assertEquals("红", intent.getStringExtra("searchText"));
        Activity detail = open(intent);
        waitFor(() -> list(detail).getAdapter().getItemCount() > 0);
        // The full list includes the fourth matching user, who is hidden on the main page.
        assertEquals(List.of("小红", "小红花", "红姐", "大红"), listNames(detail));
        assertEquals("红", colored(listRow(detail, 3), R.id.tv_item_name, HIGHLIGHT));
        tap(listRow(detail, 3));
        Intent chat = started(detail);
        assertEquals(daHong, ((Friend) chat.getSerializableExtra("friend")).getUserId());

        type(detail, R.id.et_input_search_result, "红花");
        // Reads the static OkHttp client in HttpUtils and polls up to 1500 × 20 ms, about 30 s,
        // while its dispatcher still has calls running.
        OkHttpClient http = ReflectionHelpers.getStaticField(HttpUtils.class, "client");
        for (int i = 0; i < 1500 && http.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(20);                                                   // 红花's reply waits until 李 is typed
        }
        type(detail, R.id.et_input_search_result, "李");
        // Only the last keyword's result may be shown, so a reply for an earlier keyword must not
        // replace it.
        waitFor(() -> listNames(detail).equals(List.of("李雷")));
        type(detail, R.id.et_input_search_result, "没有");
        waitFor(() -> detail.findViewById(R.id.lin_search_empty).getVisibility() == View.VISIBLE);
        assertEquals("没有找到\"没有\"相关结果", text(detail, R.id.search_no_result));
        click(detail, R.id.iv_cancel_input);
        assertEquals("", text(detail, R.id.et_input_search_result));
        // Clearing the input empties the adapter as well as the text.
        assertEquals(0, list(detail).getAdapter().getItemCount());
    }

    @Test
    public void pickingReturnsThePickedUserToTheCallerAlsoThroughMore() throws Exception {
        // A plain activity acts as the caller, since launch starts the search for a result.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OrgSearchResultActivity.launch(caller, 0);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Android answers a result asked for across a new task with a cancel at once
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        OrgSearchResultActivity search = search(intent, "红");
        section(search, "联系人").findViewById(R.id.tv_search_head_more).performClick();
        ShadowActivity.IntentForResult more = shadowOf(search).getNextStartedActivityForResult();
        // The more list opened from a picking search is also started for a result, and it too is
        // not started in a new task.
        assertEquals(0, more.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity detail = open(more.intent);
        waitFor(() -> list(detail).getAdapter().getItemCount() > 0);
        // Position 1 is xiaoHongHua.
        tap(listRow(detail, 1));
        // Robolectric does not pass results between activities on its own. Handing the detail's
        // result code and intent to search by hand drives its result handling, after which it
        // finishes with code 1000 and the picked id.
        shadowOf(search).receiveResult(more.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(search.isFinishing());
        assertEquals(1000, shadowOf(search).getResultCode());
        assertEquals(xiaoHongHua, shadowOf(search).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void fullListOfExternalContacts() throws Exception {
        // Flag 2 lists the users the server finds for the keyword.
        Activity users = open(new Intent(MyApplication.getContext(), OrgSearchResultInfoActivity.class)
                .putExtra("flag", 2).putExtra("searchText", "红"));
        waitFor(() -> list(users).getAdapter().getItemCount() > 0);
        assertEquals(List.of("小红", "小红花", "红姐", "大红"), listNames(users));
        tap(listRow(users, 0));
        assertEquals(xiaoHong, ((Friend) started(users).getSerializableExtra("friend")).getUserId());
    }

    @Test
    public void fullListOfGroupsAndOfChatRecords() throws Exception {
        Intent groups = new Intent(MyApplication.getContext(), OrgSearchResultInfoActivity.class)
                .putExtra("flag", 1).putExtra("searchText", "红");
        Activity groupList = open(groups);
        waitFor(() -> list(groupList).getAdapter().getItemCount() > 0);
        assertEquals(List.of("红色小组", "周会"), listNames(groupList));
        tap(listRow(groupList, 1));
        Intent room = started(groupList);
        assertEquals(MucChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(weeklyRoom, room.getStringExtra("userId"));

        Intent records = new Intent(MyApplication.getContext(), OrgSearchResultInfoActivity.class)
                .putExtra("flag", 3).putExtra("searchText", "红");
        // The records list is read without waiting, since it comes from local data.
        Activity recordList = open(records);
        assertEquals(List.of("红色小组", "李雷"), listNames(recordList));
        // Position 0 is the room conversation, and its record opens the room chat.
        tap(listRow(recordList, 0));
        Intent roomAtMessage = started(recordList);
        assertEquals(MucChatActivity.class.getName(), roomAtMessage.getComponent().getClassName());
        assertEquals(redRoom, roomAtMessage.getStringExtra("userId"));
        type(recordList, R.id.et_input_search_result, "衣服");                  // still over every conversation
        assertEquals(List.of("李雷"), listNames(recordList));
    }

    @Test
    public void networkLookupOpensTheFoundUsers() throws Exception {
        OrgSearchResultActivity search = search("红");
        LinearLayout content = search.findViewById(R.id.lin_layout_content);
        // The first row of the last section is the network lookup entry.
        tap(rows(content.getChildAt(content.getChildCount() - 1)).get(0));
        // The lookup asks the server first, so the user list is started only after the reply
        // arrives.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = started(search);
        assertEquals(UserListGatherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("红", intent.getStringExtra("key_word"));
        Activity users = open(intent);
        ListView list = users.findViewById(R.id.user_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf on each adapter item is expected to give the user's nickname.
            found.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        assertEquals(List.of("小红", "小红花", "红姐", "大红"), found);
    }

    @Test
    public void networkLookupSaysWhenNobodyIsFound() throws Exception {
        // No nickname contains this keyword, so the lookup finds nobody.
        OrgSearchResultActivity search = search("会议纪要");
        LinearLayout content = search.findViewById(R.id.lin_layout_content);
        tap(rows(content.getChildAt(content.getChildCount() - 1)).get(0));
        // Waits until the dialog is showing and its title view exists, because it appears only
        // after the server reply.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("该用户不存在", text(dialog, R.id.dialog_title));
        assertNull(shadowOf(search).getNextStartedActivity());
        // Clicking the dialog's button closes it once the main looper is idled.
        dialog.findViewById(R.id.dialog_select_tx).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clearEmptiesTheResultsAndCancelCloses() throws Exception {
        OrgSearchResultActivity search = search("红");
        // The clear button is visible only while the input holds text.
        assertEquals(View.VISIBLE, search.findViewById(R.id.iv_cancel_input).getVisibility());
        click(search, R.id.iv_cancel_input);
        assertEquals("", text(search, R.id.et_input_search_result));
        assertEquals(View.GONE, search.findViewById(R.id.lin_search_result).getVisibility());
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.lin_layout_content)).getChildCount());
        assertEquals(View.GONE, search.findViewById(R.id.iv_cancel_input).getVisibility());
        click(search, R.id.tv_cancel_input);
        assertTrue(search.isFinishing());
    }

    // ---- the matching and grouping rules ----

    @Test
    public void chatRecordsMatchTextMessagesOfTheUsersOwnConversationsOnly() {
        ChatMessageDao messages = ChatMessageDao.getInstance();
        // Two of liLei's four texts contain the keyword.
        assertEquals(2, messages.searchMessages(self, liLei, "红").size());
        assertEquals("红色的吧", messages.searchMessages(self, liLei, "红").get(0).getContent()); // latest first
        assertEquals(0, messages.searchMessages(self, daHong, "红").size());     // a picture is no text
        // An empty keyword matches nothing rather than everything.
        assertEquals(0, messages.searchMessages(self, liLei, "").size());
        // Messages are matched only under the owner id they were saved with.
        assertEquals(0, messages.searchMessages("someone-else", liLei, "红").size());
        assertEquals(0, messages.searchMessages(self, liLei, "%").size());       // taken as typed
        List<Friend> friends = FriendDao.getInstance().getAllFriends(self);
        // The four conversations are liLei's, the red room's, xiaoHong's and daHong's.
        assertEquals(4, friends.size());
        assertEquals(daHong, friends.get(0).getUserId());                        // the latest first
    }

    @Test
    public void oneHitIsAMessageRowSeveralAreOneRowWithThemAll() throws Exception {
        Friend liLeiChat = FriendDao.getInstance().getFriend(self, liLei);
        List<ChatMessage> hits = ChatMessageDao.getInstance().searchMessages(self, liLei, "红");
        // A single hit becomes a TYPE_MESSAGE entry. It takes its id and name from the
        // conversation, the message content as subName, and the message's send time.
        ContactFilter one = ContactFilter.chatMessageToContactFilter(liLeiChat, "红", hits.get(0));
        assertEquals(ContactFilter.TYPE_MESSAGE, one.type);
        assertEquals(liLei, one.userId);
        assertEquals("李雷", one.name);
        assertEquals("红色的吧", one.subName);
        assertEquals(hits.get(0).getTimeSend(), one.timeSend, 0);
        // The list form gives one entry for each hit passed in.
        ArrayList<ContactFilter> all = ContactFilter.chatMessageListToContactFilterList(liLeiChat, "红", hits);
        assertEquals(2, all.size());

        // on the screen: the room's one hit as its message, 李雷's two as one row without a time
        View records = section(search("红"), "聊天记录");
        assertEquals(2, rows(records).size());
        assertEquals(View.VISIBLE, rows(records).get(0).findViewById(R.id.tv_search_time).getVisibility());
        assertEquals(View.GONE, rows(records).get(1).findViewById(R.id.tv_search_time).getVisibility());

        // more than three conversations with hits: three rows and 更多聊天记录
        say(xiaoHong, "小红", 0, "红豆");
        say(hongJie, "红姐", 0, "红茶");
        OrgSearchResultActivity again = search("红");
        View more = section(again, "聊天记录");
        assertEquals(3, rows(more).size());
        TextView moreRecords = more.findViewById(R.id.tv_search_head_more);
        assertEquals(View.VISIBLE, moreRecords.getVisibility());
        moreRecords.performClick();
        Intent intent = started(again);
        // The more link of the records section opens the full list with flag 3.
        assertEquals(3, intent.getIntExtra("flag", -1));
    }
}
