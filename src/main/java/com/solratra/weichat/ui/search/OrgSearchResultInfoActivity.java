/*
 * Shows one category of search results (contacts, groups, external contacts or chat records),
 * chosen by the "flag" extra, and lets the user refine the query in place. Flags 0 to 2 ask the
 * server at searchUrl and append the returned SearchInfoBean list to results, which
 * SearchResultAdapter renders. Flag 3 searches the local message store through FriendDao and
 * ChatMessageDao and gives ContactFilter lists to the same adapter instead. initView must run
 * before initData, and the text watcher that initData attaches drives every search after the
 * first. Tapping a result either returns the picked id with result code 1000, when selectType is
 * set, or opens the single or group chat.
 */
package com.solratra.weichat.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.bean.ContactFilter;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.SearchInfoBean;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.search.adapter.SearchResultAdapter;
import com.solratra.weichat.util.ListUtils;
import com.solratra.weichat.util.ScreenUtils;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 搜索结果详情：联系人、群聊、外部联系人、聊天记录
 */
public class OrgSearchResultInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText inputEdit;
    private TextView cancelText;
    private ImageView clearIcon;
    /**
     * Holds the "no results" message, with the query shown in a highlight colour, or an empty
     * string once the chat-record query is cleared.
     */
    private TextView noResultText;
    /**
     * The search paths set emptyLayout and contentLayout to opposite visibility, so exactly one of
     * the two shows after any completed search.
     */
    private LinearLayout emptyLayout;
    private LinearLayout contentLayout;
    private TextView titleText;
    private RecyclerView resultList;
    private LinearLayout itemLayout;
    /**
     * groupNameText and headImage are hidden in initView and shown only when one conversation's
     * records are listed (moreContent).
     */
    private TextView groupNameText;
    private ImageView headImage;

    /**
     * This is the list passed to the adapter at construction. The code changes it in place and
     * calls refresh, rather than handing the adapter a new list. Only flags 0 to 2 fill it.
     */
    private List<SearchInfoBean> results;
    private SearchResultAdapter adapter;
    private String searchText;
    /**
     * -1 means a tapped result opens a chat; any other value turns the screen into a picker that
     * returns the choice to its caller.
     */
    private int selectType;
    /**
     * 0 is contacts, 1 is groups, 2 is external contacts and 3 is chat records, as the switch in
     * initData sets up hint, URL and title.
     */
    private int searchFlag;
    /**
     * Set only for flags 0 to 2; flag 3 never sends a request.
     */
    private String searchUrl;
    /**
     * contactFilters is the current chat-record result for flag 3. initialContactFilters is the
     * list exactly as passed to startWithFilters.
     */
    private ArrayList<ContactFilter> contactFilters, initialContactFilters;
    /**
     * True when the screen lists the records of a single conversation, not matches across all
     * conversations.
     */
    private boolean moreContent;
    /**
     * The conversation searched when moreContent is set, taken from the first passed filter. It
     * stays null if that list is empty.
     */
    private String userId;


    /**
     * @param activity   当前页面
     * @param flag       搜索类型
     * @param searchText 查找内容
     */
    public static void start(Activity activity, int flag, String searchText) {
        // The flags start the screen in a new task and keep it out of the recent-apps list;
        // startWithFilters sets neither flag.
        Intent intent = new Intent(activity, OrgSearchResultInfoActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("searchText", searchText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        activity.startActivity(intent);
    }

    /**
     * @param activity   当前页面
     * @param searchText 查找内容
     * @param flag       搜索类型
     * @param isMore     是否查看某个会话的更多聊天记录
     * @param filters    聊天记录结果
     */
    public static void startWithFilters(Activity activity, String searchText, int flag, boolean isMore, ArrayList<ContactFilter> filters) {
        // Used for chat-record search. With isMore true, the filters describe one conversation:
        // its name and avatar head the list, and later typing searches only that conversation.
        Intent intent = new Intent(activity, OrgSearchResultInfoActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("isMoreContent", isMore);
        intent.putExtra("searchText", searchText);
        // The key must match the one read back in initData.
        intent.putParcelableArrayListExtra("contactFilters1", filters);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_seatch_result_info);
        // The view lookups must run before initData, which writes to these fields
        // straight away.
        initView();
        initData();
    }

    private void initView() {
        // 沉浸状态栏
        View v = findViewById(R.id.view_bar_info);
        // Sizes the spacer view to the status bar height so the content below it starts under the
        // status bar.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight(this);
        v.setLayoutParams(lp);

        //search
        inputEdit = (EditText) findViewById(R.id.et_input_search_result);
        cancelText = (TextView) findViewById(R.id.tv_cancel_input);
        clearIcon = (ImageView) findViewById(R.id.iv_cancel_input);
        cancelText.setOnClickListener(this);
        clearIcon.setOnClickListener(this);

        //no result
        noResultText = (TextView) findViewById(R.id.search_no_result);
        emptyLayout = (LinearLayout) findViewById(R.id.lin_search_empty);
        contentLayout = (LinearLayout) findViewById(R.id.lin_content_info);

        //search result
        titleText = (TextView) findViewById(R.id.tv_search_result_title);
        resultList = (RecyclerView) findViewById(R.id.rv_search_list);
        itemLayout = (LinearLayout) findViewById(R.id.lin_item_info);

        //qun name info
        resultList.setLayoutManager(new LinearLayoutManager(this));
        groupNameText = (TextView) findViewById(R.id.tv_qun_name);
        groupNameText.setVisibility(View.GONE);
        headImage = (ImageView) findViewById(R.id.iv_item_head_img);
        headImage.setVisibility(View.GONE);
    }

    private void initData() {
        // Neither start method puts "selectType", so it stays -1 unless the launching intent
        // carries it.
        selectType = getIntent().getIntExtra("selectType", -1);//不为-1时点击结果只返回选中项
        searchFlag = getIntent().getIntExtra("flag", 0);
        searchText = getIntent().getStringExtra("searchText");
        initialContactFilters = getIntent().getParcelableArrayListExtra("contactFilters1");
        moreContent = getIntent().getBooleanExtra("isMoreContent", false);

        switch (searchFlag) {
            case 0:
                inputEdit.setHint("联系人");
                // Flags 0 and 2 both search contacts, each setting the contact search URL.
                searchUrl = coreManager.getConfig().searchContactUrl;
                titleText.setText("联系人");
                break;
            case 1:
                inputEdit.setHint("查找群聊");
                searchUrl = coreManager.getConfig().searchGroupUrl;
                titleText.setText("群聊");
                break;
            case 2:
                inputEdit.setHint("查找外部联系人");
                searchUrl = coreManager.getConfig().searchContactUrl;
                titleText.setText("外部联系人");
                break;
            case 3:
                inputEdit.setHint("查找聊天记录");
                titleText.setText("聊天记录");
                break;
        }

        // The text is filled in before any watcher is attached, so it starts no search itself; the
        // explicit calls below do that.
        if (!TextUtils.isEmpty(searchText)) {
            inputEdit.setText(searchText);
            // Puts the cursor after the prefilled text so typing continues the query.
            inputEdit.setSelection(searchText.length());
            clearIcon.setVisibility(View.VISIBLE);
        }
        results = new ArrayList<>();

        if (searchFlag != 3) {
            inputEdit.addTextChangedListener(textWatcher);
            adapter = new SearchResultAdapter(this, results, searchFlag, null);
            adapter.setSearchText(searchText);
            resultList.setAdapter(adapter);
            // Flag 1 goes to searchGroups and flags 0 and 2 to searchContacts. Both send to
            // searchUrl, so the endpoint follows the flag, not the method.
            if (searchFlag == 1) {
                searchGroups(searchText);
            } else {
                searchContacts(searchText);
            }
            adapter.setOnResultClickListener(new SearchResultAdapter.OnResultClickListener() {
                @Override
                public void onResultClick(int position, int viewType, SearchInfoBean bean) {
                    // Judged by the bean fields each case reads: case 0 handles users, case 1
                    // handles groups, and case 2 handles entries that may point to either kind of
                    // conversation.
                    switch (viewType) {
                        case 0:
                            // In picker mode the caller gets the user id and name, with roomFlag 0
                            // marking a single chat.
                            if (selectType != -1) {
                                Intent intent = new Intent();
                                intent.putExtra("id", bean.getUserId());
                                intent.putExtra("name", bean.getUserName());
                                intent.putExtra("roomFlag", 0);
                                OrgSearchResultInfoActivity.this.setResult(1000, intent);
                                finish();
                            } else {
                                // Looks up the stored friend record of the signed-in user for the
                                // tapped user id.
                                Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), bean.getUserId());
                                if (friend == null) { // no conversation with the user yet: the chat starts one
                                    friend = new Friend();
                                    friend.setUserId(bean.getUserId());
                                    friend.setNickName(bean.getUserName());
                                }
                                Intent intent = new Intent(OrgSearchResultInfoActivity.this, ChatActivity.class);
                                intent.putExtra("friend", friend);
                                intent.putExtra("isserch", true);
                                startActivity(intent);
                            }
                            break;
                        case 1:
                            if (selectType != -1) {
                                Intent intent = new Intent();
                                // For groups, roomFlag is taken from the bean's category, not
                                // fixed to 0.
                                intent.putExtra("id", bean.getId());
                                intent.putExtra("name", bean.getName());
                                intent.putExtra("roomFlag", bean.getCategory());
                                OrgSearchResultInfoActivity.this.setResult(1000, intent);
                                finish();
                            } else {
                                Intent intent = new Intent(OrgSearchResultInfoActivity.this, MucChatActivity.class);
                                intent.putExtra("userId", bean.getJid());
                                intent.putExtra("nickName", bean.getName());
                                intent.putExtra("isserch", true);
                                context.startActivity(intent);
                            }
                            break;
                        case 2:
                            Intent intent;
                            // 判断点击item类型：单聊/群聊
                            if ("0".equals(bean.getRoomId())) {
                                Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), bean.getUserId());
                                if (friend == null) { // no conversation with the user yet: the chat starts one
                                    friend = new Friend();
                                    friend.setUserId(bean.getUserId());
                                    friend.setNickName(bean.getUserName());
                                }
                                intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("friend", friend);

                            } else {
                                //进入群聊页面
                                intent = new Intent(context, MucChatActivity.class);
                                intent.putExtra("userId", bean.getJid());
                                intent.putExtra("nickName", bean.getName());
                            }
                            // Both chat screens receive "isserch" set to true, marking a chat
                            // opened from search.
                            intent.putExtra("isserch", true);
                            startActivity(intent);
                            break;

                    }
                }
            });
        } else {
            // A single conversation uses the passed filters unchanged. Otherwise every
            // conversation's local messages are searched again for the prefilled text.
            if (moreContent) {
                contactFilters = initialContactFilters;
            } else {
                contactFilters = findFriendContactFilters(searchText);
            }

            // With an empty list, userId stays null and the header stays hidden.
            if (contactFilters.size() > 0) {
                this.userId = contactFilters.get(0).userId;
                if (moreContent) {
                    //显示用户信息
                    groupNameText.setVisibility(View.VISIBLE);
                    // The header shows "name | " in front of the title, and the title is replaced
                    // with the conversation's name.
                    groupNameText.setText(contactFilters.get(0).name + " | ");
                    titleText.setText("\"" + contactFilters.get(0).name + "\"的记录");
                    headImage.setVisibility(View.VISIBLE);
                    // roomFlag 0 loads a user avatar by name and id. Any other value loads the
                    // avatar through the stored friend record for that id.
                    if (contactFilters.get(0).roomFlag == 0) {
                        //单聊
                        AvatarLoader.getInstance().displayAvatar(contactFilters.get(0).name, contactFilters.get(0).userId,
                                headImage, true);
                    } else {
                        //如果是群组
                        Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), contactFilters.get(0).userId);
                        AvatarLoader.getInstance().displayAvatar(CoreManager.getSelf(MyApplication.getInstance()).getUserId(),
                                friend, headImage);
                    }
                }
            }

            inputEdit.addTextChangedListener(textWatcher);
            // For flag 3 the adapter takes the ContactFilter list; results is passed too but stays
            // empty here.
            adapter = new SearchResultAdapter(this, results, searchFlag, contactFilters);
            adapter.setSearchText(searchText);
            resultList.setAdapter(adapter);
        }
    }

    /**
     * Sends the query with the access token and appends matches to results; the watcher has
     * already emptied the list before each call. Example: typing "ab" requests "a", then "ab". If
     * the reply for "a" arrives last, the input reads "ab", so that reply is dropped.
     */
    private void searchContacts(final String s) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("name", s);

        HttpUtils.get()
                .url(searchUrl)
                .params(params)
                .build()
                .execute(new ListCallback<SearchInfoBean>(SearchInfoBean.class) {
                    @Override
                    public void onResponse(ArrayResult<SearchInfoBean> arrayResult) {
                        // For the first search, a null searchText never equals the input's ""
                        // text, so that reply is dropped.
                        if (!TextUtils.equals(s, inputEdit.getText().toString())) {
                            return; // a reply to an older text
                        }
                        // A non-empty reply shows the list and passes the query to the adapter for
                        // highlighting. An empty reply shows the no-results message instead.
                        if (arrayResult.getData().size() > 0) {
                            for (SearchInfoBean bean : arrayResult.getData()) {
                                results.add(bean);
                            }
                            contentLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            adapter.setSearchText(s);
                            adapter.refresh();
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            String noResult = "没有找到\"" + s + "\"相关结果";
                            // Pattern.quote makes the query match literally, and
                            // Matcher.quoteReplacement keeps "$" or "\" in it from being read as
                            // group references. Every occurrence is wrapped: for the query "找到",
                            // the "找到" inside "没有找到" is highlighted as well as the quoted query.
                            String targetStr = noResult.replaceAll(Pattern.quote(s), Matcher.quoteReplacement("<font color='#1D6FF5'>" + s + "</font>"));
                            noResultText.setText(Html.fromHtml(targetStr));
                            contentLayout.setVisibility(View.GONE);
                        }
                    }

                    // A failure is told; the screen keeps its last shown state.
                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * Same request and reply handling as searchContacts. Only initData calls it, once, for flag 1;
     * later typing goes through searchContacts, which sends to the same searchUrl.
     */
    private void searchGroups(final String s) {

        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("name", s);

        HttpUtils.get()
                .url(searchUrl)
                .params(params)
                .build()
                .execute(new ListCallback<SearchInfoBean>(SearchInfoBean.class) {
                    @Override
                    public void onResponse(ArrayResult<SearchInfoBean> arrayResult) {
                        if (!TextUtils.equals(s, inputEdit.getText().toString())) {
                            return; // a reply to an older text
                        }
                        if (arrayResult.getData().size() > 0) {
                            for (SearchInfoBean bean : arrayResult.getData()) {
                                results.add(bean);
                            }
                            contentLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            adapter.setSearchText(s);
                            adapter.refresh();
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            String noResult = "没有找到\"" + s + "\"相关结果";
                            String targetStr = noResult.replaceAll(Pattern.quote(s), Matcher.quoteReplacement("<font color='#1D6FF5'>" + s + "</font>"));
                            noResultText.setText(Html.fromHtml(targetStr));
                            contentLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // The cancel text closes the screen. The clear icon only empties the input.
        switch (view.getId()) {
            case R.id.tv_cancel_input:
                finish();
                break;
            case R.id.iv_cancel_input:
                // The watcher then empties the list (no search for empty text).
                inputEdit.setText("");
                clearIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Attached once in initData for every flag; the search work is done in onTextChanged.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            // The clear icon is shown exactly while the input has text.
            if (s.length() > 0) {
                clearIcon.setVisibility(View.VISIBLE);
            } else {
                clearIcon.setVisibility(View.GONE);
            }

            // Chat-record search runs synchronously against the local store on each change.
            if (searchFlag == 3) {

                if (StringUtils.isNullOrEmpty(s.toString())) {
                    // An empty query shows the empty layout with no message instead of a
                    // no-results text.
                    resultList.removeAllViews();
                    emptyLayout.setVisibility(View.VISIBLE);
                    // Clearing the text leaves an empty layout with no message.
                    noResultText.setText("");
                    contentLayout.setVisibility(View.GONE);
                } else {
                    // one conversation's records stay in it; the list of all conversations searches them all
                    contactFilters = moreContent ? findChatRecordFilters(s.toString()) : findFriendContactFilters(s.toString());
                    resultList.removeAllViews();
                    adapter.setSearchText(s.toString());
                    adapter.setContactFilters(contactFilters);
                    adapter.refresh();
                    // The adapter is refreshed before the visibility check, so it holds the new,
                    // possibly empty, list in either case.
                    if (contactFilters.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                        String noResult = "没有找到\"" + s.toString() + "\"相关结果";
                        String targetStr = noResult.replaceAll(Pattern.quote(s.toString()), Matcher.quoteReplacement("<font color='#1D6FF5'>" + s.toString() + "</font>"));
                        noResultText.setText(Html.fromHtml(targetStr));
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Every keystroke clears the list and starts a new request. A reply to an older
                // text is dropped, so a late one cannot append to the list of the newer query.
                if (results != null) {
                    results.clear();
                    resultList.removeAllViews();
                    adapter.refresh();
                    // An empty query sends no request and leaves the list empty.
                    if (s.length() > 0) {
                        searchContacts(s.toString());
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Builds one entry per friend whose local messages match the query. Example: for friend A with
     * 3 matches, B with 1 and C with 0, it returns a "view more" entry for A reading "3条相关聊天记录",
     * B's single matching message, and nothing for C.
     */
    private ArrayList<ContactFilter> findFriendContactFilters(String s) {
        List<Friend> contacts = FriendDao.getInstance().getAllFriends(CoreManager.getSelf(MyApplication.getInstance()).getUserId());
        // No stored friends means no entries.
        if (ListUtils.isEmpty(contacts)) {
            return new ArrayList<>();
        }

        ArrayList<ContactFilter> results = new ArrayList<>();

        // 查找联系人
        for (Friend contact : contacts) {

            // 查找对应的联系人有没有对应的聊天记录
            List<ChatMessage> chatMessages = ChatMessageDao.getInstance().searchMessages(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), contact.getUserId(), s);

            if (chatMessages != null && chatMessages.size() > 0) {

                ContactFilter messageFilter = new ContactFilter();
                // Two or more matches collapse into one "view more" entry. The full list is kept
                // in moreContact, and msgId and timeSend are left empty and zero.
                if (chatMessages.size() > 1) {
                    // 多条相关聊天记录，显示查看更多
                    messageFilter.userId = contact.getUserId();
                    messageFilter.msgId = "";
                    messageFilter.roomFlag = contact.getRoomFlag();
                    messageFilter.type = "TYPE_VIEW_MORE";
                    messageFilter.name = contact.getNickName();
                    messageFilter.searchText = s;
                    messageFilter.timeSend = 0;
                    messageFilter.subName = chatMessages.size() + "条相关聊天记录";
                    messageFilter.moreContact = ContactFilter.chatMessageListToContactFilterList(contact, s, chatMessages);
                } else {
                    // 只显示一个相关聊天记录
                    messageFilter = ContactFilter.chatMessageToContactFilter(contact, s, chatMessages.get(0));
                }
                results.add(messageFilter);
            }
        }
        return results;
    }

    /**
     * Lists every match in the conversation given by userId, one entry per message, in the order
     * searchMessages returns them; no matches gives an empty list.
     */
    private ArrayList<ContactFilter> findChatRecordFilters(String s) {
        Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), userId);
        // 查找对应的联系人有没有对应的聊天记录
        ArrayList<ContactFilter> results = new ArrayList<>();
        // The same lookup findFriendContactFilters runs for each friend, here limited to one
        // conversation.
        List<ChatMessage> chatMessages = ChatMessageDao.getInstance().searchMessages(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), userId, s);
        if (chatMessages != null && chatMessages.size() > 0) {
            for (int j = 0; j < chatMessages.size(); j++) {
                ContactFilter contactFilter = ContactFilter.chatMessageToContactFilter(friend, s, chatMessages.get(j));
                results.add(contactFilter);
            }
        }
        return results;
    }

}
