/*
 * Shows a list of meeting rooms fetched from the server, grouped by the month each room was
 * created, with a header on each month's first row giving that month's counts. onCreate styles the
 * title bar and wires the views, then loadRooms requests the rooms. It keeps those of category
 * 1005, flags the rows that start a new month and fills monthStatsMap before handing the lists to
 * RoomAdapter. RoomAdapter.getView reads those lists, the map, currentFilter and
 * pickYear/pickMonth to draw each row, including a month picker overlay that scrolls the list to
 * the first room of a chosen month. The tabs and the type menu change currentFilter and redraw the
 * list.
 */
package com.solratra.weichat.ui.meetting;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.widget.ImageViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.ViewHolderUtil;
import com.solratra.weichat.view.SkinImageView;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.ListCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class MeettingDetailActivity extends BaseActivity {

    /**
     * This map holds per-month meeting counts keyed by year * 100 + month. getView expects an entry
     * for every shown room's key.
     */
    private final HashMap<Integer, MonthStats> monthStatsMap = new HashMap();
    private ListView listView;
    /**
     * Chooses which rows show their detail line. 0 shows all of them, 2 only rooms with a
     * non-empty call value, and 1 none. It also decides which check mark the type menu shows when
     * opened.
     */
    private int currentFilter = 0;
    private RelativeLayout typeLayout;
    private ImageView allTypeCheck, videoTypeCheck, voiceTypeCheck;
    /**
     * Rooms kept after filtering, in server order. updateData hands this same list to the adapter,
     * so the item click and the adapter index the same entries.
     */
    private List<MucRoom> rooms;
    /**
     * Holds one flag per entry of rooms, at the same index; getView reads it to decide whether
     * that row shows the month header.
     */
    private List<SectionFlag> sectionFlags;

    private RelativeLayout firstTabLayout, secondTabLayout, thirdTabLayout;// 类别
    private TextView tabFirst, tabSecond, tabThird;
    private LinearLayout contentLayout;// 内容
    private RelativeLayout emptyLayout, noResultLayout;// 为空
    private RoomAdapter adapter;
    private LinearLayout typeMenu;
    private ImageView dropdownArrow;// 下拉的箭头
    private TextView dateSelectButton;// 选择时间
    private TextView noResultText;// 没有结果
    /**
     * Year and one-based month picked in a row's overlay. The overlay with the confirm and reset
     * buttons only becomes visible through the arrow click in getView, which first sets both
     * fields from the room, so these start values are not read by confirm.
     */
    private int pickYear = 2020;
    private int pickMonth = 8;


    private MucRoom selectedRoom;

    /**
     * Mutable per-row flag: loadRooms creates each one with false and then sets it to true on rows
     * that begin a new month run.
     */
    public class SectionFlag {
        public boolean showHeader = false;

        SectionFlag(boolean isShowHeader) {
            this.showHeader = isShowHeader;
        }
    }

    /**
     * Counts for one month run. voiceCount counts rooms with a non-empty call value, videoCount
     * the others, and totalCount their sum. Both places in loadRooms that store an entry pass true
     * for showRows.
     */
    public class MonthStats {
        public int voiceCount = 0;
        public int videoCount = 0;
        public int totalCount = 0;
        public boolean showRows = false;

        MonthStats(int voice, int video, int total, boolean showRow) {
            this.voiceCount = voice;
            this.videoCount = video;
            this.totalCount = total;
            this.showRows = showRow;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_detail);
        adapter = new RoomAdapter();
        // Both lists must exist before the load callback clears and fills them.
        rooms = new ArrayList<>();
        sectionFlags = new ArrayList<>();

        // The counts are rebuilt from scratch for each load, keyed by year * 100 + month.
        monthStatsMap.clear();

        // initView finds the views that the load callback and the list rows later touch, so it
        // runs before loadRooms starts the request.
        initActionBar();
        initView();
        loadRooms();

    }


    /**
     * Hides the platform action bar and uses the layout's own title bar instead, tinting its left
     * icon white; tapping that icon closes the screen.
     */
    private void initActionBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.tv_title_center);
        title.setText("会议记录");
        title.setTextColor(getResources().getColor(R.color.white));
        SkinImageView header_left = (SkinImageView) findViewById(R.id.iv_title_left);
        ColorStateList csl = getResources().getColorStateList(R.color.white);
        ImageViewCompat.setImageTintList(header_left,csl);
        findViewById(R.id.mergerStatus).setBackgroundResource(R.drawable.cf_ding_jb);

    }

    /**
     * Finds the views and wires the click handlers. The check-mark images are looked up after the
     * two menu toggles are registered, which works because those handlers only read the fields
     * when clicked.
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        tabFirst = (TextView) findViewById(R.id.dialog_select_tx);
        tabSecond = (TextView) findViewById(R.id.dialog_select_xfjl);
        tabThird = (TextView) findViewById(R.id.dialog_select_rtd);
        contentLayout = (LinearLayout) findViewById(R.id.have_data);
        emptyLayout = (RelativeLayout) findViewById(R.id.no_data);
        noResultLayout = (RelativeLayout) findViewById(R.id.no_cx);

        dateSelectButton = (TextView) findViewById(R.id.cf_xzsj);
        noResultText = (TextView) findViewById(R.id.text_wujl);

        // Brings the content back after the empty or no-result state, without reloading or
        // changing the list.
        dateSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
            }
        });
        // The type menu starts closed; both the arrow and the type bar toggle it.
        typeMenu = (LinearLayout) findViewById(R.id.huiyileixing);
        typeMenu.setVisibility(View.GONE);


        dropdownArrow = (ImageView) findViewById(R.id.xuanz);//下拉的箭头
        // Toggles the type menu. On opening, it shows only the check mark that matches
        // currentFilter: 0 marks the first entry, 1 the second, and any other value the third.
        dropdownArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typeMenu.getVisibility()==View.GONE){
                    typeMenu.setVisibility(View.VISIBLE);
                    if (MeettingDetailActivity.this.currentFilter == 0) {
                        allTypeCheck.setVisibility(View.VISIBLE);
                        videoTypeCheck.setVisibility(View.GONE);
                        voiceTypeCheck.setVisibility(View.GONE);
                    } else if (MeettingDetailActivity.this.currentFilter == 1) {
                        allTypeCheck.setVisibility(View.GONE);
                        videoTypeCheck.setVisibility(View.VISIBLE);
                        voiceTypeCheck.setVisibility(View.GONE);
                    } else {
                        allTypeCheck.setVisibility(View.GONE);
                        videoTypeCheck.setVisibility(View.GONE);
                        voiceTypeCheck.setVisibility(View.VISIBLE);
                    }
                }else{
                    typeMenu.setVisibility(View.GONE);
                }

            }
        });

        typeLayout = (RelativeLayout) findViewById(R.id.cf_type);
        // Same toggle as the arrow, so tapping either one opens or closes the same menu.
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typeMenu.getVisibility() == View.GONE) {
                    typeMenu.setVisibility(View.VISIBLE);
                    if (MeettingDetailActivity.this.currentFilter == 0) {
                        allTypeCheck.setVisibility(View.VISIBLE);
                        videoTypeCheck.setVisibility(View.GONE);
                        voiceTypeCheck.setVisibility(View.GONE);
                    } else if (MeettingDetailActivity.this.currentFilter == 1) {
                        allTypeCheck.setVisibility(View.GONE);
                        videoTypeCheck.setVisibility(View.VISIBLE);
                        voiceTypeCheck.setVisibility(View.GONE);
                    } else {
                        allTypeCheck.setVisibility(View.GONE);
                        videoTypeCheck.setVisibility(View.GONE);
                        voiceTypeCheck.setVisibility(View.VISIBLE);
                    }
                } else {
                    typeMenu.setVisibility(View.GONE);
                }
            }
        });

        // The initial check marks match the starting currentFilter of 0.
        allTypeCheck = (ImageView) findViewById(R.id.qbhy_img);
        allTypeCheck.setVisibility(View.VISIBLE);
        videoTypeCheck = (ImageView) findViewById(R.id.sphy_img);
        videoTypeCheck.setVisibility(View.GONE);
        voiceTypeCheck = (ImageView) findViewById(R.id.yyhy_img);
        voiceTypeCheck.setVisibility(View.GONE);


        firstTabLayout = (RelativeLayout) findViewById(R.id.bt_1);
        secondTabLayout = (RelativeLayout) findViewById(R.id.bt_2);
        thirdTabLayout = (RelativeLayout) findViewById(R.id.bt_3);

        // Switches to filter 0 and closes the menu. It redraws the list so getView reapplies row
        // visibility, then highlights the first tab.
        firstTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeettingDetailActivity.this.currentFilter = 0;
                allTypeCheck.setVisibility(View.VISIBLE);
                videoTypeCheck.setVisibility(View.GONE);
                voiceTypeCheck.setVisibility(View.GONE);
                typeMenu.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                tabFirst.setTextColor(getResources().getColor(R.color.huiyi_gaoliang));
                tabSecond.setTextColor(getResources().getColor(R.color.black));
                tabThird.setTextColor(getResources().getColor(R.color.black));

            }
        });

        // Shows a toast and closes the menu without changing currentFilter, so the list keeps its
        // current filter and tab colours.
        secondTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("暂不支持视频会议类型");
                typeMenu.setVisibility(View.GONE);

            }
        });

        // Switches to filter 2. After the redraw, only rooms with a non-empty call value keep
        // their detail row, and the third tab is highlighted.
        thirdTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeettingDetailActivity.this.currentFilter = 2;
                allTypeCheck.setVisibility(View.GONE);
                videoTypeCheck.setVisibility(View.GONE);
                voiceTypeCheck.setVisibility(View.VISIBLE);
                typeMenu.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                tabFirst.setTextColor(getResources().getColor(R.color.black));
                tabSecond.setTextColor(getResources().getColor(R.color.black));
                tabThird.setTextColor(getResources().getColor(R.color.huiyi_gaoliang));
            }
        });

        // Opens the detail screen for the tapped room by its id. position indexes rooms, which is
        // the same list the adapter draws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MucRoom roome = rooms.get(position);
                Intent intent = new Intent(MeettingDetailActivity.this, MeettingOneDetailActivity.class);
                intent.putExtra("roomId", roome.getId());
                startActivity(intent);
            }
        });
    }


    /**
     * Draws each room as a row with an optional month header, its own month picker overlay, and
     * the room's name and creation time.
     */
    class RoomAdapter extends BaseAdapter {


        /**
         * Starts empty so getCount is 0 before the first load. sectionFlags stays null until
         * updateData, and getView runs only when there are rows.
         */
        List<MucRoom> rooms = new ArrayList<>();
        List<SectionFlag> sectionFlags;


        @Override
        public Object getItem(int position) {
            return getRoom(position);
        }

        /**
         * Keeps the given list references instead of copying them, so later changes to the
         * activity's lists appear on the next redraw. The two lists must have the same length,
         * because getView indexes both by position.
         */
        public void updateData(List<MucRoom> rooms, List<SectionFlag> sectionFlags) {
            this.rooms = rooms;
            this.sectionFlags = sectionFlags;
            notifyDataSetChanged();

        }


        @Override
        public int getCount() {
            return rooms.size();
        }

        public MucRoom getRoom(int position) {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_select_detail, parent, false);
            }

            // The picker comes from ViewHolderUtil. Its three spinners are reached through its
            // internal children: first child, then that child's first child, then children 0 to 2.
            final DatePicker datePicker = (DatePicker) ViewHolderUtil.get(convertView, R.id.dp_datetimepicker_date);
            NumberPicker picker0 = (NumberPicker) ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(0);
            NumberPicker picker1 = (NumberPicker) ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(1);
            NumberPicker picker2 = (NumberPicker) ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2);
            // Only the day spinner's maximum falls between 26 and 251: a day spinner tops out at
            // 28 to 31, a month spinner well below that and a year spinner at a four-digit year.
            // The else-if chain hides at most one spinner.
            int MaxValue0 = picker0.getMaxValue();
            int MaxValue1 = picker1.getMaxValue();
            int MaxValue2 = picker2.getMaxValue();
            // 隐藏日的选择器，只保留年和月
            if (MaxValue0 > 25 && MaxValue0 < 252) {
                picker0.setVisibility(View.GONE);
            } else if (MaxValue1 > 25 && MaxValue1 < 252) {
                picker1.setVisibility(View.GONE);
            } else if (MaxValue2 > 25 && MaxValue2 < 252) {
                picker2.setVisibility(View.GONE);
            }

            final LinearLayout backBg = (LinearLayout) ViewHolderUtil.get(convertView, R.id.back_bg);
            // Consuming every touch keeps taps on the open overlay from reaching the row beneath
            // it.
            backBg.setOnTouchListener(new View.OnTouchListener() {//region 阴影布局获取焦点
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Recycled rows may come back with the overlay open, so each bind closes it; the
            // arrow's selected state is reset further down to match.
            backBg.setVisibility(View.GONE);

            ((TextView) ViewHolderUtil.get(convertView, R.id.dialog_select_cz)).setOnClickListener(new View.OnClickListener() {//region 日期重置
                @Override
                public void onClick(View v) {
                    // Moves the picker to day 1 of the current month and stores that choice. The
                    // listener then keeps pickYear and pickMonth in step with later spinner
                    // changes, turning the zero-based month back into a one-based one.
                    Calendar calendar = Calendar.getInstance();
                    pickYear = calendar.get(Calendar.YEAR);//获取当前年份
                    // init takes a zero-based month, so the one-based month goes in less one.
                    pickMonth = calendar.get(Calendar.MONTH) + 1;//获取当前月份
                    datePicker.init(pickYear, pickMonth - 1, 1, new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            MeettingDetailActivity.this.pickYear = year;
                            MeettingDetailActivity.this.pickMonth = monthOfYear + 1;
                        }
                    });
                }
            });

            ((TextView) ViewHolderUtil.get(convertView, R.id.dialog_select_qd)).setOnClickListener(new View.OnClickListener() {//region 日期确认
                @Override
                public void onClick(View v) {
                    // Scans the rows in list order and scrolls to the first room created in the
                    // picked year and month, closing the overlay. If none matches, the content is
                    // swapped for the no-result message. The month there is not zero-padded, so a
                    // picked month of 3 appears as -3, not -03.
                    boolean dateRight = false;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        // Creation times are in seconds. Multiplying by 1000L gives the long
                        // milliseconds Date needs, and SimpleDateFormat renders them in the
                        // device's default time zone, so months follow local time here and in
                        // loadRooms.
                        int year = Integer.valueOf(new SimpleDateFormat("yyyy").format(new Date(adapter.getRoom(i).getCreateTime() * 1000L)));
                        int month = Integer.valueOf(new SimpleDateFormat("MM").format(new Date(adapter.getRoom(i).getCreateTime() * 1000L)));
                        if (year == pickYear && month == pickMonth) {
                            listView.setSelection(i);
                            backBg.setVisibility(View.GONE);
                            dateRight = true;
                            break;
                        }
                    }
                    if (dateRight == false) {
                        contentLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        noResultLayout.setVisibility(View.VISIBLE);
                        String mf = "没有找到" + String.valueOf(pickYear) + "-" + String.valueOf(pickMonth) + "的相关会议记录";
                        noResultText.setText(mf);
                    }
                }
            });
            //填充数据
            RelativeLayout row_cataory_cf = (RelativeLayout) ViewHolderUtil.get(convertView, R.id.cataory_cf);
            // Only rows that loadRooms flagged as the first of their month show the header with
            // the month and its counts.
            if (sectionFlags.get(position).showHeader) {
                row_cataory_cf.setVisibility(View.VISIBLE);
            } else {
                row_cataory_cf.setVisibility(View.GONE);
            }
            final TextView cf_time = (TextView) ViewHolderUtil.get(convertView, R.id.cf_time);
            TextView catagory_title = (TextView) ViewHolderUtil.get(convertView, R.id.catagory_title);
            final ImageView cf_xiala = (ImageView) ViewHolderUtil.get(convertView, R.id.cf_xiala);
            // Recycled rows may keep the open state; clearing it here matches the overlay that was
            // closed above.
            cf_xiala.setSelected(false);
            RelativeLayout kejian_row = (RelativeLayout) ViewHolderUtil.get(convertView, R.id.kejian_row);
            TextView user_name_tv = (TextView) ViewHolderUtil.get(convertView, R.id.user_name_tv);
            TextView user_name_tv2 = (TextView) ViewHolderUtil.get(convertView, R.id.user_name_tv2);

            // Read from the adapter's own list, which updateData set to the activity's rooms.
            final MucRoom room = rooms.get(position);
            if (room != null) {
                ImageView cf_start = (ImageView) ViewHolderUtil.get(convertView, R.id.cf_start);
                // The start icon opens the same detail screen as tapping the row.
                cf_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MeettingDetailActivity.this, MeettingOneDetailActivity.class);
                        intent.putExtra("roomId", room.getId());
                        startActivity(intent);
                    }
                });
                user_name_tv.setText(room.getName());//设置文字
                String year = new SimpleDateFormat("yyyy").format(new Date(room.getCreateTime() * 1000L));
                int yearInt = Integer.valueOf(year);
                String month = new SimpleDateFormat("MM").format(new Date(room.getCreateTime() * 1000L));
                int monthInt = Integer.valueOf(month);
                String day = new SimpleDateFormat("dd").format(new Date(room.getCreateTime() * 1000L));
                // The header shows the four-digit year and two-digit month joined by the year
                // character.
                String year_month = year + "年" + month;
                cf_time.setText(year_month);
                // Months are keyed by year * 100 + month. For example, 2020 and 8 give 202008. This
                // must match the key built in loadRooms, or the lookup below returns null.
                int hashKey = yearInt * 100 + monthInt;
                // Reads the entry for this room's month run three times. The header's total equals
                // voice plus video, because loadRooms stores their sum.
                int allCount = monthStatsMap.get(hashKey).totalCount;
                int yy_count = monthStatsMap.get(hashKey).voiceCount;
                int sp_count = monthStatsMap.get(hashKey).videoCount;
                String catagoryStr = "会议总数：" + String.valueOf(allCount) + " 语音会议：" + String.valueOf(yy_count) + " 视频会议：" + String.valueOf(sp_count);
                catagory_title.setText(catagoryStr);
                String month_day = month + "月" + day + "日";
                // Shows the two-digit month and day, then the creation time in 24-hour HH:mm.
                user_name_tv2.setText(month_day + " " + new SimpleDateFormat("HH:mm").format(new Date(room.getCreateTime() * 1000L)));
                // Toggles this row's picker overlay. On opening, it sets pickYear and pickMonth to
                // the room's own month, so the picker starts there and confirm searches that month
                // until the spinners change. The two fields are shared by all rows, so the last
                // picker opened or changed sets them.
                cf_xiala.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cf_xiala.isSelected()) {
                            cf_xiala.setSelected(false);
                            backBg.setVisibility(View.GONE);
                        } else {
                            cf_xiala.setSelected(true);
                            backBg.setVisibility(View.VISIBLE);
                            pickYear = Integer.valueOf(new SimpleDateFormat("yyyy").format(new Date(room.getCreateTime() * 1000L)));
                            pickMonth = Integer.valueOf(new SimpleDateFormat("MM").format(new Date(room.getCreateTime() * 1000L)));
                            // The month from "MM" is one-based; init takes it zero-based.
                            datePicker.init(pickYear, pickMonth - 1, 1, new DatePicker.OnDateChangedListener() {
                                @Override
                                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    MeettingDetailActivity.this.pickYear = year;
                                    MeettingDetailActivity.this.pickMonth = monthOfYear + 1;
                                }
                            });
                        }
                    }
                });//region 日期选择
                View view_line2 = ViewHolderUtil.get(convertView, R.id.view_line2);//region 设置不同分类展示不同种类的内容
                boolean showRow = monthStatsMap.get(hashKey).showRows;
                // The rows stay hidden for groups whose showRows is false. Filter 1 also hides
                // them. Filter 0 shows them, and filter 2 only the voice ones.
                if (showRow) {
                    if (MeettingDetailActivity.this.currentFilter == 0) {
                        kejian_row.setVisibility(View.VISIBLE);
                        view_line2.setVisibility(View.VISIBLE);
                    } else if (MeettingDetailActivity.this.currentFilter == 1) {
                        kejian_row.setVisibility(View.GONE);
                        view_line2.setVisibility(View.GONE);
                    } else if (MeettingDetailActivity.this.currentFilter == 2) {
                        // Filter 2 keeps the detail row only when the room's call value is
                        // non-empty, and the divider takes the same visibility.
                        kejian_row.setVisibility(TextUtils.isEmpty(room.getCall()) ? View.GONE : View.VISIBLE);
                        view_line2.setVisibility(kejian_row.getVisibility());
                    }
                } else {
                    kejian_row.setVisibility(View.GONE);
                    view_line2.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    //region 请求网络(加载网络数据)
    private void loadRooms() {
        // Requests up to 1000 rooms as a single page, sending the stored access token. The
        // callback replaces rooms and sectionFlags and rebuilds the month counts.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token",coreManager.getSelfStatus().accessToken);
        params.put("type", "3");
        params.put("pageIndex", "0");
        params.put("pageSize", "1000");
        HttpUtils.get().url(coreManager.getConfig().roomListUrl)
                .params(params)
                .build().execute(new ListCallback<MucRoom>(MucRoom.class) {
            @Override
            public void onResponse(ArrayResult<MucRoom> result) {
                // Only result code 1 with a non-empty list changes anything; any other reply
                // leaves the current list and views as they were.
                if (result.getResultCode() == 1) {
                    List<MucRoom> mucRooms = result.getData();
                    if (mucRooms != null && mucRooms.size() > 0) {
                        //转换数据格式获得显示样式
                        rooms.clear();
                        sectionFlags.clear();

                        for (int i = 0; i < mucRooms.size(); i++) {
                            // Keeps only rooms whose category is 1005, each with a header flag
                            // that starts as false.
                            if (mucRooms.get(i).getCategory() == 1005) {
                                rooms.add(mucRooms.get(i));
                                sectionFlags.add(new SectionFlag(false));
                            }
                        }
                        // When no room is kept, the empty layout replaces the content; the adapter
                        // still receives the empty lists below.
                        if (rooms.size() <= 0) {
                            contentLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            contentLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                        //补充数据
                        int currentTime = 0;
                        int yy_count = 0;
                        int sp_count = 0;
                        for (int i = 0; i < rooms.size(); i++) {
                            MucRoom roome = rooms.get(i);
                            int createYear = Integer.valueOf(new SimpleDateFormat("yyyy").format(new Date(roome.getCreateTime() * 1000L)));
                            int createMonth = Integer.valueOf(new SimpleDateFormat("MM").format(new Date(roome.getCreateTime() * 1000L)));
                            int createDay = Integer.valueOf(new SimpleDateFormat("dd").format(new Date(roome.getCreateTime() * 1000L)));
                            if (currentTime == 0) {
                                currentTime = createYear * 100 + createMonth;
                            }
                            // The first room always gets a header. A later room gets one when its
                            // key differs from currentTime, which at this point still holds the
                            // previous room's month. Rooms of one month must arrive next to each
                            // other: a month that appears in two separate runs gets two headers,
                            // and its map entry keeps the later run's counts.
                            if (i == 0) {
                                sectionFlags.get(i).showHeader = true;
                            } else {
                                int time = createYear * 100 + createMonth;
                                if (currentTime != time) {
                                    sectionFlags.get(i).showHeader = true;
                                }
                            }
                            // 按月统计会议数量
                            int time = createYear * 100 + createMonth;
                            // When the month changes, the finished run is stored under its key and
                            // the counts restart with this room; otherwise this room is added to
                            // the run. For example, keys A, A, B with call values set, empty, set
                            // store A with voice 1, video 1, total 2, and finally B with voice 1,
                            // video 0, total 1.
                            if (currentTime != time) {
                                monthStatsMap.put(currentTime, new MonthStats(yy_count, sp_count, yy_count + sp_count, true));
                                currentTime = time;
                                if (!TextUtils.isEmpty(roome.getCall())) {
                                    yy_count = 1;
                                    sp_count = 0;
                                } else {
                                    yy_count = 0;
                                    sp_count = 1;
                                }
                            } else {
                                if (!TextUtils.isEmpty(roome.getCall())) {
                                    yy_count += 1;
                                } else {
                                    sp_count += 1;
                                }
                            }
                            // The last room closes the final run, which no month change would
                            // store; with a single room this is the only put.
                            if (i == rooms.size() - 1) {
                                monthStatsMap.put(currentTime, new MonthStats(yy_count, sp_count, yy_count + sp_count, true));
                            }
                        }

                        // Hands the lists to the adapter and redraws. monthStatsMap is already
                        // filled at this point, since getView looks up every row's month in it.
                        adapter.updateData(rooms, sectionFlags);
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // On a network failure only a toast appears; the list and the counts keep their
                // previous contents.
                ToastUtil.showNetError(MeettingDetailActivity.this);
            }
        });
    }


    /**
     * Returns the on-screen row for a position, or builds a fresh one through the adapter when
     * that row is off screen. For example, with first visible position 5 and 4 children, positions
     * 5 to 8 are visible and position 7 maps to child 2.
     */
    private View getVisibleChildView(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;

        if (position < first || position > last) {
            return listView.getAdapter().getView(position, null, listView);
        }

        return listView.getChildAt(position - first);
    }


}
