/*
 * Runs a live search: each change in the input box clears the result list and sends the trimmed
 * text to the search-all endpoint, which returns matching users and rooms. A reply is dropped
 * unless its text still equals the current keyword. showResults rebuilds the list from sections
 * made by createSection, each holding up to three rows from createItem, then adds local
 * chat-record matches when selectType is -1 and a final network-lookup row. selectType decides
 * whether tapping a row opens a chat or hands the choice back to the caller with result code 1000.
 * keyword, hasNoResults, hasNoChatRecords and chatRecords are shared between the request callback,
 * showResults and createSection.
 */
package com.solratra.weichat.ui.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.solratra.weichat.bean.SearchAllBean;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.me.BasicInfoEditActivity;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.nearby.UserListGatherActivity;
import com.solratra.weichat.util.ListUtils;
import com.solratra.weichat.util.KeyboardUtils;
import com.solratra.weichat.util.ScreenUtils;
import com.solratra.weichat.util.TimeUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 消息搜索界面
 */
public class OrgSearchResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Spacer at the top of the layout; initView sets its height to the status bar height.
     */
    private View view_bar_info;
    private EditText et_Search_input;//搜索输入框
    private ImageView iv_cancel_input;//搜索输入框内的取消图片
    private TextView tv_cancel_input;//搜索界面的取消子控件


    private LinearLayout lin_search_empty;
    private LinearLayout lin_search_result;
    private LinearLayout lin_layout_content;
    private TextView tv_search_empty;

    /**
     * Filled by showResults just before createSection is called with flag 3, which reads it; holds
     * one entry per friend whose messages match the query.
     */
    private ArrayList<ContactFilter> chatRecords;

    /**
     * Read from the launch intent, -1 when the extra is absent. With -1, tapping a row opens a
     * chat; with any other value, the tapped user or room is returned to the caller instead.
     */
    private int selectType;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text, even spaces alone, sends one request per change. Old rows are
            // removed at once, so earlier results are not shown while the new request is pending.
            if (s != null && s.length() > 0) {
                iv_cancel_input.setVisibility(View.VISIBLE);
                lin_layout_content.removeAllViews();
                search(s.toString());
            } else {
                // Emptying keyword makes onResponse drop any reply still in flight, because it
                // returns when keyword is empty.
                keyword = "";
                iv_cancel_input.setVisibility(View.GONE);
                lin_search_result.setVisibility(View.GONE);
                lin_layout_content.removeAllViews();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Starts the screen with request code 1000; in the pick modes the chosen item comes back to
     * the caller as result code 1000 with id, name and roomFlag extras.
     */
    public static void launch(Activity context, int selectType) {
        Intent intent = new Intent(context, OrgSearchResultActivity.class);
        intent.putExtra("selectType", selectType);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_search_result);
        initView();
    }

    private void initView() {
        view_bar_info = findViewById(R.id.view_bar_info);
        ViewGroup.LayoutParams layoutParams = view_bar_info.getLayoutParams();
        // Sizes the spacer to the status bar height reported by ScreenUtils.
        layoutParams.height = ScreenUtils.getStatusBarHeight(this);
        view_bar_info.setLayoutParams(layoutParams);
        selectType = getIntent().getIntExtra("selectType", -1);
        et_Search_input = (EditText) findViewById(R.id.et_input_search_result);
        et_Search_input.setFocusable(true);
        et_Search_input.setFocusableInTouchMode(true);
        // Clearing and then requesting focus leaves the input focused as the screen opens, and
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE shows the keyboard with it.
        et_Search_input.clearFocus();
        et_Search_input.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        et_Search_input.addTextChangedListener(textWatcher);
        iv_cancel_input = (ImageView) findViewById(R.id.iv_cancel_input);
        tv_cancel_input = (TextView) findViewById(R.id.tv_cancel_input);
        tv_search_empty = (TextView) findViewById(R.id.search_no_result);
        lin_search_empty = (LinearLayout) findViewById(R.id.lin_search_empty);
        lin_search_result = (LinearLayout) findViewById(R.id.lin_search_result);
        lin_layout_content = (LinearLayout) findViewById(R.id.lin_layout_content);
        iv_cancel_input.setOnClickListener(this);
        tv_cancel_input.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel_input://清空输入框
                // Setting empty text runs the watcher's empty branch, which resets keyword, hides
                // the result list and removes its rows.
                et_Search_input.setText("");
                iv_cancel_input.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel_input://返回上一页
                // Hides the keyboard before finishing so it does not stay up over the previous
                // screen.
                if (KeyboardUtils.isSoftInputShown(this)) {
                    KeyboardUtils.hideSoftInput(et_Search_input, this);
                }
                finish();
                break;
        }
    }

    /**
     * Latest trimmed query. Each reply compares it with the text its own request was sent with.
     * Example: typing "a" then "ab" sends two requests; if the "a" reply arrives last, keyword is
     * "ab", so that reply is ignored.
     */
    String keyword = "";

    private void search(String s) {
        final String trimmed = s.trim();
        // The stored keyword is trimmed, so "ab " and "ab" count as the same query.
        keyword = trimmed;
        // Reset before each request so the empty-state check does not use a value left over from
        // an earlier query.
        hasNoResults = false;
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("name", trimmed);

        // A loading dialog is shown for every request; both callbacks dismiss it, including when a
        // stale reply is dropped.
        LoadingDialog.show(OrgSearchResultActivity.this);
        HttpUtils.get()
                .url(coreManager.getConfig().searchAllUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<SearchAllBean>(SearchAllBean.class) {
                    @Override
                    public void onResponse(ObjectResult<SearchAllBean> result) {
                        LoadingDialog.dismiss();
                        // The stale check comes after the dismiss so the dialog still closes for
                        // dropped replies. An empty keyword means the box was cleared after the
                        // request was sent.
                        if (TextUtils.isEmpty(keyword) || !keyword.equals(trimmed)) {
                            return;
                        }
                        SearchAllBean searchAllBean = result.getData();
                        // Only a success code passes the bean on. Any other code is handled like a
                        // network error: showResults gets null, so no server sections are built
                        // and only chat records and the lookup row can appear.
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            List<SearchAllBean.RoomListBean> roomList = searchAllBean.getRoomList();
                            List<SearchAllBean.UserListBeanX> userList = searchAllBean.getUserList();
                            // Both lists are checked, and a missing list counts the same as an
                            // empty one.
                            if ((roomList == null || roomList.size() == 0) && (userList == null || userList.size() == 0)) {
                                // hasNoResults is only set on a success code. After an error or a
                                // failure code it keeps the false that search() started it with.
                                hasNoResults = true;
                            } else {
                                hasNoResults = false;
                            }

                            showResults(searchAllBean, trimmed);
                        } else {
                            showResults(null, trimmed);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        // On failure the list is still rebuilt for the same text, so local chat
                        // records and the lookup row are shown.
                        showResults(null, trimmed);
                    }
                });
    }

    /**
     * True only when the last successful reply for the current text had neither users nor rooms.
     * Combined with hasNoChatRecords, it decides whether the empty view is shown.
     */
    private boolean hasNoResults = false;
    /**
     * Only set in mode -1. In every other mode it stays false, so the empty view is not shown
     * there and the result list stays visible.
     */
    private boolean hasNoChatRecords = false;

    /**
     * Rebuilds the whole result list for query s in a fixed order: contacts, groups, chat records,
     * then the network lookup row. A null data skips the server sections.
     */
    private void showResults(SearchAllBean data, String s) {
        lin_layout_content.removeAllViews();

        // Mode -1 and mode 0 build the same two server sections, and each section is added only
        // when its list has items.
        if (selectType == -1 && data != null) {
            if (data.getUserList() != null && data.getUserList().size() > 0) {
                View lin_contact = createSection(data, 0, s);
                lin_layout_content.addView(lin_contact);
            }
            if (data.getRoomList() != null && data.getRoomList().size() > 0) {
                View lin_group = createSection(data, 1, s);
                lin_layout_content.addView(lin_group);
            }
        } else if (selectType == 0 && data != null) {
            if (data.getUserList() != null && data.getUserList().size() > 0) {
                View lin_contact = createSection(data, 0, s);
                lin_layout_content.addView(lin_contact);
            }

            if (data.getRoomList() != null && data.getRoomList().size() > 0) {
                View lin_group = createSection(data, 1, s);
                lin_layout_content.addView(lin_group);
            }

        } else if ((selectType == 1 || selectType == 2 || selectType == 3) && data != null) {
            if (data.getUserList() != null && data.getUserList().size() > 0) {
                View contact = createSection(data, 0, s);
                lin_layout_content.addView(contact);
            }
        }

        // Chat records are searched in the local message store on every rebuild, but only in mode
        // -1.
        if (selectType == -1) {
            chatRecords = searchChatRecords(s);
            if (chatRecords != null && chatRecords.size() > 0) {
                hasNoChatRecords = false;
                View lin_chat_record = createSection(null, 3, s);
                lin_layout_content.addView(lin_chat_record);
            } else {
                hasNoChatRecords = true;
            }
        }
        // The network lookup row is always appended, even with no data and no matches.
        View web_find_view = createSection(null, 4, s);
        lin_layout_content.addView(web_find_view);

        // Example: in mode -1, a reply with empty user and room lists plus no local message
        // matches sets both flags, so the empty view with the query highlighted replaces the list.
        if (hasNoResults && hasNoChatRecords) {
            lin_search_empty.setVisibility(View.VISIBLE);
            String notFind = "没有找到\"" + s + "\"相关结果";
            // Wraps the query in a font tag so that Html.fromHtml renders it in the highlight
            // colour.
            notFind = notFind.replace(s, "<font color='#1D6FF5'>" + s + "</font>");
            tv_search_empty.setText(Html.fromHtml(notFind));
            lin_search_result.setVisibility(View.GONE);
        } else {
            lin_search_empty.setVisibility(View.GONE);
            lin_search_result.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one titled section. flag selects the content: 0 contacts, 1 groups, 3 chat records, 4
     * network lookup. Case 0 and case 1 dereference data, and case 3 reads the chatRecords field,
     * so callers must pass matching input.
     */
    private View createSection(SearchAllBean data, int flag, String s) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each section is inflated fresh; rows are added to lin_item_add_view, and the header and
        // "more" link come from the same layout.
        View inflate = getLayoutInflater().inflate(R.layout.item_search_result, null);
        inflate.setLayoutParams(lp);
        View view_item_padding_head = inflate.findViewById(R.id.view_item_padding_head);
        TextView tv_search_head = inflate.findViewById(R.id.tv_search_head);
        LinearLayout lin_item_add_view = inflate.findViewById(R.id.lin_item_add_view);
        TextView tv_search_head_more = inflate.findViewById(R.id.tv_search_head_more);
        // In pick modes the detail screen is started for a result with code 1000, so a pick made
        // there reaches onActivityResult and is passed back to the caller. In mode -1 it is opened
        // through OrgSearchResultInfoActivity.start.
        tv_search_head_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectType != -1) {
                    Intent intent = new Intent(OrgSearchResultActivity.this, OrgSearchResultInfoActivity.class);
                    intent.putExtra("flag", flag);
                    intent.putExtra("searchText", s);
                    intent.putExtra("selectType", selectType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, 1000);
                } else {
                    OrgSearchResultInfoActivity.start(OrgSearchResultActivity.this, flag, s);
                }

            }
        });
        switch (flag) {
            case 0: //联系人
                // Only the contacts section hides its top padding view; when it is present it is
                // the first section.
                view_item_padding_head.setVisibility(View.GONE);
                tv_search_head.setText("联系人");
                tv_search_head_more.setText("更多联系人");
                List<SearchAllBean.UserListBeanX> user = data.getUserList();
                // The "more" link appears at three or more items, while at most three rows are
                // added. Example: 5 users give 3 rows plus the link; 2 users give 2 rows and no
                // link.
                if (user.size() < 3) {
                    tv_search_head_more.setVisibility(View.GONE);
                } else {
                    tv_search_head_more.setVisibility(View.VISIBLE);
                }
                // The loop runs over the full list but adds only indexes 0 to 2. The full size
                // goes to createItem so it can tell which row is the last one shown.
                for (int j = 0; j < user.size(); j++) {
                    if (j < 3) {
                        View item_item_search_info = createItem(user.get(j), flag, j, user.size(), s);
                        lin_item_add_view.addView(item_item_search_info, j);
                    }
                }
                break;
            case 1: //群聊
                tv_search_head.setText("群聊");
                tv_search_head_more.setText("更多群聊");
                List<SearchAllBean.RoomListBean> group = data.getRoomList();
                if (group.size() < 3) {
                    tv_search_head_more.setVisibility(View.GONE);
                } else {
                    tv_search_head_more.setVisibility(View.VISIBLE);
                }
                for (int j = 0; j < group.size(); j++) {
                    if (j < 3) {
                        View item_item_search_info = createItem(group.get(j), flag, j, group.size(), s);
                        lin_item_add_view.addView(item_item_search_info, j);
                    }
                }
                break;
            case 3: //聊天记录
                tv_search_head.setText("聊天记录");
                tv_search_head_more.setText("更多聊天记录");
                // Uses the chatRecords field filled by showResults just before this call; data is
                // null for this flag.
                if (chatRecords.size() < 3) {
                    tv_search_head_more.setVisibility(View.GONE);
                } else {
                    tv_search_head_more.setVisibility(View.VISIBLE);
                }
                for (int j = 0; j < chatRecords.size(); j++) {
                    if (j < 3) {
                        View item_item_search_info = createItem(chatRecords.get(j), flag, j, chatRecords.size(), s);
                        lin_item_add_view.addView(item_item_search_info, j);
                    }
                }
                break;
            case 4: //网络查找
                tv_search_head.setVisibility(View.GONE);
                tv_search_head_more.setVisibility(View.GONE);
                // A single row at position 0 of size 1, so createItem hides its divider.
                View item_item_search_info = createItem(null, flag, 0, 1, s);
                lin_item_add_view.addView(item_item_search_info, 0);
                break;
            default:
                break;
        }
        return inflate;
    }

    /**
     * Builds one row. The item's type follows flag: a user bean for 0, a room bean for 1, a
     * ContactFilter for 3, and null for 4. The cast is not checked, so flag and item must match.
     */
    private View createItem(Object item, int flag, int position, int sizeAll, String searchText) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        View view = getLayoutInflater().inflate(R.layout.item_item_search_info, null);
        view.setLayoutParams(lp);
        LinearLayout lin_item_info = (LinearLayout) view.findViewById(R.id.lin_item_info);
        ImageView iv_item_head_img = (ImageView) view.findViewById(R.id.iv_item_head_img);
        TextView tv_item_name = (TextView) view.findViewById(R.id.tv_item_name);
        TextView tv_item_phone = (TextView) view.findViewById(R.id.tv_item_phone);
        TextView tv_search_msg = (TextView) view.findViewById(R.id.tv_search_msg);
        View view_under_line = view.findViewById(R.id.view_under_line);
        TextView tv_search_time = (TextView) view.findViewById(R.id.tv_search_time);
        tv_search_time.setVisibility(View.GONE);
        //判断是否为最后一条内容

        if (sizeAll > 3) {
            if (position == 2) {
                view_under_line.setVisibility(View.GONE);
            } else {
                view_under_line.setVisibility(View.VISIBLE);
            }
        } else {
            if (position == sizeAll - 1) {
                view_under_line.setVisibility(View.GONE);
            } else {
                view_under_line.setVisibility(View.VISIBLE);
            }
        }


        switch (flag) {
            case 0:
                SearchAllBean.UserListBeanX userBean = (SearchAllBean.UserListBeanX) item;
                if (!TextUtils.isEmpty(userBean.getPhone())) {
                    tv_item_phone.setText("");
                } else {
                    tv_item_phone.setText("");
                }
                String nickName = userBean.getUserName();
                // Every occurrence of the query in the name is wrapped in a highlight tag. A name
                // without the query, such as a match on remark only, is shown unchanged.
                if (!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(searchText) && nickName.contains(searchText)) {
                    nickName = nickName.replace(searchText, "<font color='#1D6FF5'>" + searchText + "</font>");
                }
                tv_item_name.setText(Html.fromHtml(nickName));
                // The avatar is looked up by user name and by the id turned into a string.
                AvatarLoader.getInstance().displayAvatar(userBean.getUserName(), userBean.getUserId() + "", iv_item_head_img, true);

                // The remark line is set only when the remark contains the query; otherwise
                // tv_search_msg keeps the visibility given by its layout.
                if (!TextUtils.isEmpty(userBean.getRemarkName()) && !TextUtils.isEmpty(searchText) && userBean.getRemarkName().contains(searchText)) {
                    String remarkName = userBean.getRemarkName();
                    remarkName = remarkName.replace(searchText, "<font color='#1D6FF5'>" + searchText + "</font>");
                    tv_search_msg.setText(Html.fromHtml("备注名：" + remarkName));
                    tv_search_msg.setVisibility(View.VISIBLE);
                }
                lin_item_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pick mode: returns the user's id and name with roomFlag 0 under result
                        // code 1000, then closes.
                        if (selectType != -1) {
                            Intent intent2 = new Intent();
                            intent2.putExtra("id", userBean.getUserId());
                            intent2.putExtra("name", userBean.getUserName());
                            intent2.putExtra("roomFlag", 0);
                            OrgSearchResultActivity.this.setResult(1000, intent2);
                            OrgSearchResultActivity.this.finish();
                        } else {
                            // Tapping your own account opens profile editing instead of a chat.
                            if (CoreManager.getSelf(MyApplication.getInstance()).getUserId().equals(userBean.getUserId())) {
                                Intent intent = new Intent(OrgSearchResultActivity.this, BasicInfoEditActivity.class);
                                startActivityForResult(intent, 1);
                            } else {
                                // Uses the stored friend record if there is one, so the chat opens
                                // with local data.
                                Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), userBean.getUserId());
                                if (friend == null) { // no conversation with the user yet: the chat starts one
                                    friend = new Friend();
                                    friend.setUserId(userBean.getUserId());
                                    friend.setNickName(userBean.getUserName());
                                }
                                Intent intent = new Intent(OrgSearchResultActivity.this, ChatActivity.class);
                                intent.putExtra("friend", friend);
                                intent.putExtra("isserch", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        }

                    }
                });
                break;
            case 1:
                SearchAllBean.RoomListBean roomBean = (SearchAllBean.RoomListBean) item;
                String roomName = roomBean.getName();
                if (!TextUtils.isEmpty(roomName) && !TextUtils.isEmpty(searchText) && roomName.contains(searchText)) {
                    roomName = roomName.replace(searchText, "<font color='#1D6FF5'>" + searchText + "</font>");
                }
                tv_item_name.setText(Html.fromHtml(roomName));
                // Shows the member count in parentheses after the room name.
                tv_item_phone.setText(String.format("(%s人)", roomBean.getUserNumber()));


                List<String> list = new ArrayList<>();
                // Collects members whose nickname contains the query, or else whose remark does,
                // shown as "nickname(remark)". Each member is added at most once.
                for (int j = 0; j < roomBean.getUserList().size(); j++) {
                    if (roomBean.getUserList().get(j).getNickname().contains(searchText)) {
                        list.add(roomBean.getUserList().get(j).getNickname());
                    } else {
                        if (roomBean.getUserList().get(j).getRemarkName() != null && roomBean.getUserList().get(j).getRemarkName().contains(searchText)) {
                            list.add(roomBean.getUserList().get(j).getNickname() + "(" + roomBean.getUserList().get(j).getRemarkName() + ")");
                        }
                    }
                }

                // Joins the matches after the fixed prefix, with a separator between items and
                // none after the last. Example: matches "Ann" and "Annie" give prefix +
                // "Ann、Annie".
                String contentHtml = "包含：";
                for (int j = 0; j < list.size(); j++) {
                    if (j == list.size() - 1) {
                        contentHtml += list.get(j);
                    } else {
                        contentHtml += list.get(j) + "、";
                    }
                }
                // The replace runs on the whole string, prefix included, so every occurrence of
                // the query is highlighted.
                contentHtml = contentHtml.replace(searchText, "<font color='#1D6FF5'>" + searchText + "</font>");

                // The member line is shown only when at least one member matched.
                if (list.size() > 0) {
                    tv_search_msg.setVisibility(View.VISIBLE);
                    tv_search_msg.setText(Html.fromHtml(contentHtml));
                }

                // The room's avatar comes from the local friend record stored under the room's
                // jid.
                Friend friend = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), roomBean.getJid());
                AvatarLoader.getInstance().displayAvatar(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), friend, iv_item_head_img);
                lin_item_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectType != -1) {
                            Intent intent2 = new Intent();
                            intent2.putExtra("id", roomBean.getJid());
                            intent2.putExtra("name", roomBean.getName());
                            // Category 0 is sent as roomFlag 1, so a room never returns the 0 that
                            // the user branch uses. Example: category 0 becomes 1, category 2
                            // stays 2.
                            int roomFlag = roomBean.getCategory();
                            if (roomFlag == 0)
                                roomFlag = 1;
                            intent2.putExtra("roomFlag", roomFlag);
                            OrgSearchResultActivity.this.setResult(1000, intent2);
                            OrgSearchResultActivity.this.finish();
                        } else {
                            // Mode -1 opens the group chat with the room's jid and name.
                            Intent intent = new Intent(OrgSearchResultActivity.this, MucChatActivity.class);
                            intent.putExtra("userId", roomBean.getJid());
                            intent.putExtra("nickName", roomBean.getName());
                            intent.putExtra("isserch", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }

                    }
                });
                break;

            case 3: //聊天记录
                tv_search_msg.setVisibility(View.VISIBLE);
                ContactFilter book = (ContactFilter) item;
                String userId = book.userId;
                if (!TextUtils.isEmpty(userId)) {
                    // 先判断是否是我的告警这个类型
                    boolean isCommand = book.roomFlag == 3;

                    if (isCommand) {
                        // Fixed icon for roomFlag 3 rows. Your own id gets a fixed drawable. Other
                        // roomFlag 0 entries load an avatar by name and id, and the rest use the
                        // local friend record.
                        iv_item_head_img.setImageResource(R.mipmap.ic_my_command);
                    } else if (userId.equals(CoreManager.getSelf(MyApplication.getInstance()).getUserId())) {
                        iv_item_head_img.setImageResource(R.drawable.feb);
                    } else {
                        if (book.roomFlag == 0) {
                            AvatarLoader.getInstance().displayAvatar(book.name, book.userId, iv_item_head_img, true);
                        } else {
                            Friend f = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), book.userId);
                            AvatarLoader.getInstance().displayAvatar(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), f, iv_item_head_img);
                        }
                    }
                }

                String nameFilter = book.name;
                if (!TextUtils.isEmpty(nameFilter) && !TextUtils.isEmpty(searchText) && nameFilter.contains(searchText)) {
                    // Chat rows use a different highlight colour from the contact and group rows.
                    nameFilter = nameFilter.replace(searchText, "<font color='#7396FD'>" + searchText + "</font>");
                }
                String subNameFilter = book.subName;

                if (!TextUtils.isEmpty(subNameFilter) && !TextUtils.isEmpty(searchText) && subNameFilter.contains(searchText)) {
                    // Only text longer than 50 characters is cut. Example: an 80-character message
                    // with the query at index 60 becomes the query plus the 20 - query length
                    // characters after it. The result is also written back into book.subName, so
                    // the stored entry keeps the shortened text.
                    if (subNameFilter.length() > 50) {
                        // 过长时从匹配处开始显示
                        subNameFilter = book.subName = searchText + subNameFilter.substring(subNameFilter.indexOf(searchText) + searchText.length());
                    }
                    subNameFilter = subNameFilter.replace(searchText, "<font color='#7396FD'>" + searchText + "</font>");
                }
                // A null subName or name is shown as empty text rather than passed to
                // Html.fromHtml.
                tv_search_msg.setText(Html.fromHtml(subNameFilter == null ? "" : subNameFilter));
                tv_item_name.setText(Html.fromHtml(nameFilter == null ? "" : nameFilter));
                tv_item_phone.setVisibility(View.GONE);
                // Summary rows carry timeSend 0, so their time is hidden; other rows show timeSend
                // formatted by TimeUtil.
                if (book.timeSend < 1) {
                    tv_search_time.setVisibility(View.GONE);
                } else {
                    tv_search_time.setVisibility(View.VISIBLE);
                    tv_search_time.setText(TimeUtil.formatTime(context, (long) book.timeSend));
                }

                lin_item_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A summary row opens the detail list with its per-message entries. A
                        // single-message row opens the chat and passes timeSend under "jilu_id".
                        // Rows with roomFlag 3 do nothing when tapped.
                        if ("TYPE_VIEW_MORE".equals(book.type)) {
                            ArrayList<ContactFilter> moreContact = book.moreContact;
                            OrgSearchResultInfoActivity.startWithFilters((Activity) OrgSearchResultActivity.this.context, searchText, flag, true, moreContact);
                        } else if ("TYPE_MESSAGE".equals(book.type) && book.roomFlag != 3) {
                            Intent intent;
                            // roomFlag 0 opens a one-to-one chat with the stored friend record;
                            // any other flag opens a group chat by id and name.
                            if (book.roomFlag == 0) {
                                Friend f = FriendDao.getInstance().getFriend(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), book.userId);
                                intent = new Intent(OrgSearchResultActivity.this, ChatActivity.class);
                                intent.putExtra("friend", f);
                            } else {
                                intent = new Intent(OrgSearchResultActivity.this, MucChatActivity.class);
                                intent.putExtra("userId", book.userId);
                                intent.putExtra("nickName", book.name);
                            }
                            intent.putExtra("isserch", true);
                            intent.putExtra("jilu_id", book.timeSend);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    }
                });

                break;
            case 4:
                tv_item_phone.setVisibility(View.GONE);
                // Row text is a fixed prefix followed by the query, with the query highlighted.
                String findText = "网络查找旺我号: " + searchText;
                findText = findText.replace(searchText, "<font color='#1D6FF5'>" + searchText + "</font>");
                tv_item_name.setText(Html.fromHtml(findText));
                iv_item_head_img.setImageResource(R.drawable.search_tx);
                lin_item_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 按昵称在网络上查找用户
                        HashMap<String, String> params = new HashMap<>();
                        // Queries the nearby-user endpoint by nickname: first page, 20 per page,
                        // ages up to 200.
                        params.put("access_token", coreManager.getSelfStatus().accessToken);
                        params.put("pageIndex", String.valueOf(0));
                        params.put("pageSize", "20");
                        params.put("nickname", searchText);
                        params.put("maxAge", String.valueOf(200));
                        params.put("active", String.valueOf(0));
                        HttpUtils.get().url(coreManager.getConfig().nearbyUserUrl).params(params).build().execute(new ListCallback<User>(User.class) {
                            @Override
                            public void onResponse(ArrayResult<User> result) {
                                LoadingDialog.dismiss();
                                List<User> users = result.getData();
                                // When any user is found, the gather screen is opened with the
                                // same keyword and age range; the returned list itself is not
                                // passed along.
                                if (users != null && users.size() > 0) {
                                    Intent intent = new Intent(OrgSearchResultActivity.this.context, UserListGatherActivity.class);
                                    intent.putExtra("key_word", searchText);
                                    intent.putExtra("sex", 0);
                                    intent.putExtra("min_age", 0);
                                    intent.putExtra("max_age", 200);
                                    intent.putExtra("show_time", 0);
                                    startActivity(intent);
                                } else {
                                    // With no users, a centred dialog is shown whose title says
                                    // the user does not exist; its single button dismisses it.
                                    Dialog dialog = new Dialog(OrgSearchResultActivity.this, R.style.BottomMeettingDialog);
                                    View view = LayoutInflater.from(OrgSearchResultActivity.this).inflate(R.layout.dialog_select_dialog_search, null);
                                    dialog.setContentView(view);
                                    // Widens the dialog content to the full screen width in
                                    // pixels; the layout params are the ones set by
                                    // setContentView.
                                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                    int width = OrgSearchResultActivity.this.getResources().getDisplayMetrics().widthPixels;
                                    layoutParams.width = width;
                                    view.setLayoutParams(layoutParams);
                                    dialog.getWindow().setGravity(Gravity.CENTER);
                                    dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                    dialog.show();
                                    TextView select_tx = view.findViewById(R.id.dialog_select_tx);
                                    select_tx.setText("确定");
                                    TextView tv_dialog_title = view.findViewById(R.id.dialog_title);
                                    tv_dialog_title.setText("该用户不存在");
                                    view.findViewById(R.id.dialog_select_tx).setOnClickListener(selectView -> dialog.dismiss());
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                // On a network error only the loading dialog is dismissed; nothing
                                // is shown to the user.
                                LoadingDialog.dismiss();
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Searches local messages with each stored friend for s and returns one entry per friend with
     * at least one match. No friends, or no matches, gives an empty list. Example: 4 matches with
     * friend A make one summary entry whose moreContact holds 4 entries; 1 match with friend B
     * makes an entry built from that message.
     */
    private ArrayList<ContactFilter> searchChatRecords(String s) {
        final List<Friend> friends = FriendDao.getInstance().getAllFriends(CoreManager.getSelf(MyApplication.getInstance()).getUserId());
        if (ListUtils.isEmpty(friends)) {
            return new ArrayList<>();
        }
        ArrayList<ContactFilter> result = new ArrayList<>();
        for (Friend friend : friends) {
            List<ChatMessage> searchRecords = ChatMessageDao.getInstance().searchMessages(CoreManager.getSelf(MyApplication.getInstance()).getUserId(), friend.getUserId(), s);
            if (searchRecords != null && searchRecords.size() > 0) {
                ContactFilter book = new ContactFilter();
                if (searchRecords.size() > 1) {
                    book.userId = friend.getUserId();
                    book.msgId = "";
                    book.roomFlag = friend.getRoomFlag();
                    book.type = "TYPE_VIEW_MORE";
                    book.name = friend.getNickName();
                    book.searchText = s;
                    // A zero timeSend makes createItem hide the time on summary rows.
                    book.timeSend = 0D;
                    // The summary text starts with the match count, for example "4" followed by
                    // the fixed suffix.
                    book.subName = searchRecords.size() + "条相关聊天记录";
                    book.moreContact = ContactFilter.chatMessageListToContactFilterList(friend, s, searchRecords);
                } else {
                    book = ContactFilter.chatMessageToContactFilter(friend, s, searchRecords.get(0));
                }
                result.add(book);
            }
        }
        return result;
    }

    /**
     * Any screen started from here that returns result code 1000 has its data passed on to this
     * screen's caller with the same code, and this screen then closes. The request code is not
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1000) {
            setResult(1000, data);
            finish();
        }
    }
}
