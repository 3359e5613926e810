/*
 * Robolectric tests that drive the signed-in user's own screens against the test server held by
 * ServerRule: favourites, the gift bag and its record, the wallet and its recharge, the pay
 * password dialog, and the two gift panels. Each test seeds data through api.server, opens a
 * screen, and polls with waitFor until the view shows the server's answer. It then taps views,
 * dialogs and toasts the way a user would. Gifts go from the bag through an exchange into the
 * wallet balance. That balance then decides whether the shop panel sends a gift or asks for a
 * recharge. Sent gifts are read back from the application's recorded broadcasts rather than from
 * any screen.
 */
package com.solratra.weichat.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.bean.Gift.GiftListData.GiftData;
import com.solratra.weichat.bean.Gift.GiftPack;
import com.solratra.weichat.bean.collection.CollectionEvery;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.gift.view.GiftBagToolsView;
import com.solratra.weichat.ui.gift.view.GiftToolsView;
import com.solratra.weichat.ui.me.redpacket.PayPasswordDialog;
import com.solratra.weichat.ui.me.redpacket.WxPayBlance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.next;
import static com.solratra.weichat.ServerRule.open;
import static com.solratra.weichat.ServerRule.pullDown;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.type;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, the gift bag and its record, the wallet, the pay password and the gift panels. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Runs the test server around each test; every helper here reaches it through this field,
     * either with api.post or with api.server for seeding.
     */
    @Rule
    public ServerRule api = new ServerRule();
    /**
     * The logged-in user's id, used as the owner of every favourite and gift seeded below.
     */
    private String me;

    /**
     * Logs in before every test, so that each screen opened later has a session and an access
     * token to send to the server.
     */
    @Before
    public void setUp() throws Exception {
        me = api.logIn("13900000000", "secret1", "小明").getString("userId");
    }

    /** The texts that the list's rows show under that id. */
    private static List<String> rows(ViewGroup list, int id) {
        // Reads only the children the list has laid out, so callers wait for the child count
        // first; rows that are scrolled away are not included.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /** Exchanges count of the gift over the API, as another of the user's devices would. */
    private void exchange(String idType, int count) throws Exception {
        // Uses the token the app stored at log-in, so the server treats the exchange as the app's
        // own user.
        String token = new CoreManager(MyApplication.getContext()).getSelfStatus().accessToken;
        // The server answers with a resultCode of 1 on success. Exchanging here fills the balance
        // without touching the bag screen.
        assertEquals(1, api.post("gift/exchange", "access_token=" + token + "&toUserId=" + me + "&idType=" + idType
                + "&type=3&count=" + count).getIntValue("resultCode"));
    }

    /** Opens the wallet and waits until it shows the server's balance (which the app then keeps). */
    private Activity wallet(String balance) throws Exception {
        // The balance loads after the screen opens. The wait returns as soon as the text matches,
        // and fails through waitFor if it never does.
        Activity wallet = open(WxPayBlance.class);
        waitFor(() -> text(wallet, R.id.myblance).equals(balance));
        return wallet;
    }

    @Test
    public void favouritesShowByKindAndPullingDownReloads() throws Exception {
        // Favourites are seeded in the order text, image, file. The list below shows them newest
        // first.
        api.server.addFavourite(me, 5, null, null, 0, "明天见");
        // Two comma-separated image URLs; the row counts them and reads "2张图片".
        api.server.addFavourite(me, 1, "http://127.0.0.1/a.png,http://127.0.0.1/b.png", null, 0, null);
        // A file favourite shows only the last part of its path, here 合同.pdf.
        api.server.addFavourite(me, 3, "http://127.0.0.1/f/合同.pdf", "f/合同.pdf", 0, null);
        Activity screen = open(MyCollection.class);
        assertEquals("我的收藏", text(screen, R.id.tv_title_center));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The three rows only appear after the first load from the server.
        waitFor(() -> list.getChildCount() == 3);
        // Rows are in reverse order of adding: file, then image, then text.
        assertEquals(Arrays.asList("文件", "图片", "文字"), rows(list, R.id.collection_kind));
        assertEquals(Arrays.asList("合同.pdf", "2张图片", "明天见"), rows(list, R.id.collection_content));

        // A voice favourite with a length of 7, which the row shows as 7″.
        api.server.addFavourite(me, 4, "http://127.0.0.1/v.amr", null, 7, null);
        // A pull-down reloads from the server, so the voice item added after the first load
        // appears.
        pullDown(screen.findViewById(R.id.refreshLayout));
        waitFor(() -> list.getChildCount() == 4);
        // The newest favourite takes index 0, pushing the rest down by one.
        assertEquals("语音", rows(list, R.id.collection_kind).get(0));
        assertEquals("7″", rows(list, R.id.collection_content).get(0));
        // Tapping the voice row has no assertion of its own; the test only goes on if the tap does
        // not throw.
        list.getChildAt(0).performClick();
        click(screen, R.id.iv_title_left);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosingAFavouriteToSendReturnsIt() throws Exception {
        api.server.addFavourite(me, 5, null, null, 0, "会议改到三点");
        api.server.addFavourite(me, 4, "http://127.0.0.1/v.amr", null, 3, null);
        // Send mode: a tap asks for confirmation and hands the favourite back, instead of opening
        // it.
        Activity screen = open(new Intent(MyApplication.getContext(), MyCollection.class).putExtra("IS_SEND_COLLECTION", true));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        // Index 1 is the text favourite, because the voice one was added last and sits at index 0.
        list.getChildAt(1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click run on the main looper, so the screen finishes before the result
        // is read.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen favourite comes back as JSON in the "data" extra; its type of 5 and its text
        // match what was seeded.
        CollectionEvery chosen = JSON.parseObject(shadowOf(screen).getResultIntent().getStringExtra("data"), CollectionEvery.class);
        assertEquals(5, chosen.getType());
        assertEquals("会议改到三点", chosen.getCollectContent());
    }

    /** Whether the pull-to-refresh still shows its spinner. */
    private static boolean spinning(ViewGroup refresh) {
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ProgressBar && refresh.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefreshThatFailsStopsSpinningAndKeepsTheRows() throws Exception {
        api.server.addFavourite(me, 5, null, null, 0, "明天见");
        api.server.giveGift(me, "rose", "玫瑰", 10, 3);
        Activity favourites = open(MyCollection.class);
        Activity bag = open(MyGiftActivity.class);
        Activity record = open(MyGiftDetailActivity.class);
        RecyclerView list = favourites.findViewById(R.id.recyclerView);
        // Waits for all three screens at once: one favourite, one bag gift and one record row.
        waitFor(() -> list.getChildCount() == 1 && ((GridView) bag.findViewById(R.id.gridView)).getChildCount() == 1
                && ((ViewGroup) record.findViewById(R.id.recyclerView)).getChildCount() == 1);

        CoreManager core = new CoreManager(MyApplication.getContext());
        // Replaces only the stored token. The next request is then refused, while the rows already
        // shown stay where they are.
        core.setSelf(core.getSelf(), "expired", "");    // the session has ended: the server refuses the list
        ViewGroup refresh = favourites.findViewById(R.id.refreshLayout);
        pullDown(refresh);
        // A refused reload must still hide the spinner. Otherwise this wait would never end.
        waitFor(() -> !spinning(refresh));
        // Tapping a kept row after the failed reload must still work, and the row text is
        // unchanged.
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("明天见"), rows(list, R.id.collection_content));

        api.server.stop();                              // no network
        // The same check runs for the favourites, bag and record screens in turn, with the server
        // stopped.
        for (ViewGroup pulled : Arrays.<ViewGroup>asList(refresh, bag.findViewById(R.id.refreshLayout), record.findViewById(R.id.refreshLayout))) {
            // The count is taken before each pull, so each screen has to raise one toast of its
            // own.
            int toasts = ShadowToast.shownToastCount();
            pullDown(pulled);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertFalse(spinning(pulled));
        }
    }

    @Test
    public void exchangingBagGiftsCreditsTheBalanceLessTheFee() throws Exception {
        // Gifts are seeded with a price and a count: 5 stars at 2 each and 3 roses at 10 each.
        api.server.giveGift(me, "star", "星星", 2, 5);
        api.server.giveGift(me, "rose", "玫瑰", 10, 3);
        Activity bag = open(MyGiftActivity.class);
        GridView grid = bag.findViewById(R.id.gridView);
        // The fee line is filled from the server after the grid. The wait on "%" makes sure the
        // rate has arrived.
        waitFor(() -> grid.getChildCount() == 2 && text(bag, R.id.exchange_tax_tv).contains("%"));
        assertEquals("兑换礼物时，需要扣除5.0%服务费", text(bag, R.id.exchange_tax_tv));
        assertEquals(Arrays.asList("星星", "玫瑰"), rows(grid, R.id.my_gift_name));
        assertEquals(Arrays.asList("×5", "×3"), rows(grid, R.id.my_gift_count));

        // Selecting a cell shows the exchange button only on that cell, as the next line checks
        // for the other cell.
        grid.getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.my_gift_exchange).getVisibility());
        grid.getChildAt(1).findViewById(R.id.my_gift_exchange).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        ((TextView) amount.findViewById(R.id.edit_gift_ex)).setText("2");
        assertEquals("19.0", text(amount, R.id.gift_ex_total));
        assertEquals("服务费1.0元宝", text(amount, R.id.gift_ex_fwf));
        // Two taps are needed: the amount dialog's confirm opens a second confirmation, and that
        // one's button makes the exchange.
        amount.findViewById(R.id.dialog_select_query).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_xfjl).performClick();
        waitFor(() -> "您已获得19.0元宝".equals(ShadowToast.getTextOfLatestToast()));
        // The rose count drops from 3 to 1 once the grid reloads, and the stars stay at 5.
        waitFor(() -> rows(grid, R.id.my_gift_count).equals(Arrays.asList("×5", "×1")));

        // The wallet shows the 19.0 credited, written with two decimals.
        wallet("19.00");
    }

    @Test
    public void theCountIsCappedAtTheGiftsHeldAndAnEmptiedOneIsRefused() throws Exception {
        // A single gift with 3 held, the upper limit for the amount dialog.
        api.server.giveGift(me, "rose", "玫瑰", 10, 3);
        Activity bag = open(MyGiftActivity.class);
        GridView grid = bag.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.my_gift_exchange).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        TextView count = amount.findViewById(R.id.edit_gift_ex);
        // Typing 9 is cut back to the 3 held.
        count.setText("9");
        assertEquals("3", count.getText().toString());
        // At the cap the plus button is disabled.
        assertFalse(amount.findViewById(R.id.btn_dialog_gift_ex_add).isEnabled());

        // An empty count is refused with a toast, and nothing is exchanged.
        count.setText("");
        amount.findViewById(R.id.dialog_select_query).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_xfjl).performClick();
        waitFor(() -> "请输入兑换数量".equals(ShadowToast.getTextOfLatestToast()));
        bag.findViewById(R.id.iv_title_left).performClick();
        // The balance stays at 0.00 because the refused exchange credited nothing.
        wallet("0.00");
    }

    @Test
    public void theGiftRecordLoadsInPages() throws Exception {
        // 30 record entries, which is more than one page.
        for (int i = 0; i < 30; i++) {
            api.server.giveGift(me, "rose", "玫瑰", 10, 1);
        }
        Activity bag = open(MyGiftActivity.class);
        click(bag, R.id.iv_title_right);
        // The record screen is the activity that the bag's title-right button started.
        Activity record = next(bag);
        assertEquals("礼物明细", text(record, R.id.tv_title_center));
        RecyclerView list = record.findViewById(R.id.recyclerView);
        // The first page holds 25 entries. A gift given by the system shows as 系统赠送 with +1.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("系统赠送", text(list.getChildAt(0), R.id.textview_name));
        assertEquals("+1", text(list.getChildAt(0), R.id.textview_describe));

        // Scrolling to the last loaded row asks for the next page, which brings the total to 30.
        list.scrollToPosition(24);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
    }

    @Test
    public void aGiftReceivedNamesItsSender() throws Exception {
        // A second registered user who sends 2 roses, so the record names that sender.
        String friend = api.register("13900000001", "secret1", "阿强").getString("userId");
        api.server.sendGift(friend, me, "rose", "玫瑰", 10, 2);
        Activity record = open(MyGiftDetailActivity.class);
        RecyclerView list = record.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("TA人赠送（阿强）", text(list.getChildAt(0), R.id.textview_name));
        assertEquals("+2", text(list.getChildAt(0), R.id.textview_describe));
    }

    @Test
    public void walletRechargeOfAPresetEndsUnpaidAndWeChatIsNotInstalled() throws Exception {
        // One rose at 10, exchanged less the 5% fee: 10 − 0.5 = 9.50.
        api.server.giveGift(me, "rose", "玫瑰", 10, 1);
        exchange("rose", 1);
        Activity wallet = wallet("9.50");
        RecyclerView presets = wallet.findViewById(R.id.recharge_lv);
        // Fixed preset amounts of yuanbao.
        assertEquals(Arrays.asList("1", "10", "100", "500", "1000", "5000"), rows(presets, R.id.tvNumber));
        // The second preset, 10 yuanbao.
        presets.getChildAt(1).performClick();
        click(wallet, R.id.chongzhi);
        Dialog pay = ShadowDialog.getLatestDialog();
        // 10 yuanbao cost ¥1.0, which gives a rate of ten yuanbao per yuan.
        assertEquals("¥1.0", text(pay, R.id.myblance));
        assertEquals("10元宝", text(pay, R.id.myyuan));
        pay.findViewById(R.id.zf_queren).performClick();
        // The Alipay call ends unpaid, and the app says so with a toast.
        waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        // The order string given to PayTask carries the amount with two decimals.
        assertTrue(PayTask.lastOrder().contains("total_amount=1.00"));
        // An unpaid order leaves the balance where it was.
        assertEquals("9.50", text(wallet, R.id.myblance));

        // The field keeps at most two decimals: 12.345 is cut to 12.34.
        type(wallet, R.id.edit_money, "12.345");
        assertEquals("12.34", text(wallet, R.id.edit_money));
        // 12.34 × 10 = 123.4, which is shown as 123 yuanbao.
        assertEquals("123元宝", text(wallet, R.id.zf_xianshi));
        click(wallet, R.id.chongzhi);
        pay = ShadowDialog.getLatestDialog();
        // The pay dialog shows the amount with one decimal, so 12.34 becomes ¥12.3.
        assertEquals("¥12.3", text(pay, R.id.myblance));
        assertEquals("123元宝", text(pay, R.id.myyuan));
        // Choosing WeChat instead of Alipay; with no WeChat app present, the confirm only raises a
        // toast.
        pay.findViewById(R.id.wx_check).performClick();
        pay.findViewById(R.id.zf_queren).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWalletWorksWhereACommaIsTheDecimalMark() throws Exception {
        api.server.giveGift(me, "rose", "玫瑰", 10, 1);
        exchange("rose", 1);
        Locale locale = Locale.getDefault();
        // The default locale is switched to German, where number formatting would use a comma. The
        // finally block restores it for the tests after this one.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity wallet = wallet("9.50");
            // Even under the German locale, the second preset's price text keeps a point.
            assertEquals("1.0", rows(wallet.findViewById(R.id.recharge_lv), R.id.tvActionName).get(1));
            click(wallet, R.id.chongzhi);
            // With no preset tapped, the dialog shows ¥0.1, the price of the first preset of 1
            // yuanbao at ten per yuan, again with a point.
            assertEquals("¥0.1", text(ShadowDialog.getLatestDialog(), R.id.myblance));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rechargeRefusesAnEmptyOrTooSmallAmountAndCapsALargeOne() throws Exception {
        Activity wallet = open(WxPayBlance.class);
        // The field is typed into and then cleared, so the empty check runs after a real edit and
        // not only on the untouched field.
        type(wallet, R.id.edit_money, "5");
        type(wallet, R.id.edit_money, "");
        click(wallet, R.id.chongzhi);
        assertEquals("请输入具体金额", ShadowToast.getTextOfLatestToast());
        type(wallet, R.id.edit_money, "0.05");
        click(wallet, R.id.chongzhi);
        // 0.05 is below the 0.1 minimum.
        assertEquals("最低充值金额为0.1元", ShadowToast.getTextOfLatestToast());
        // The dialogs already shown are counted, so the check below can prove that a recharge
        // dialog opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(wallet, R.id.edit_money, "60000");
        // 60000 is capped at 50000, shown as 50000.0, which is 500000 yuanbao at ten per yuan.
        assertEquals("50000.0", text(wallet, R.id.edit_money));
        assertEquals("500000元宝", text(wallet, R.id.zf_xianshi));
        click(wallet, R.id.chongzhi);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void payPasswordGivesTheSixDigitsToItsCaller() throws Exception {
        // A plain Activity is enough as the dialog's host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array, so that the listener lambda can store the password it receives.
        String[] entered = {null};
        PayPasswordDialog dialog = new PayPasswordDialog(host);
        dialog.setHeaderText("请输入支付密码");
        dialog.setActionName("转账给阿强");
        dialog.setMoney("¥8.00");
        dialog.setBalance("20");
        dialog.setPasswordListener(password -> entered[0] = password);
        dialog.show();
        assertEquals("转账给阿强", text(dialog, R.id.tvAction));
        assertEquals("我的元宝余额：20元宝", text(dialog, R.id.tv_yu_e));

        TextView password = dialog.findViewById(R.id.gpvPassword);
        password.setText("12345");
        // Five digits do not call the listener.
        assertNull(entered[0]);
        password.append("6");
        // The sixth digit calls it with all six digits and closes the dialog.
        assertEquals("123456", entered[0]);
        assertFalse(dialog.isShowing());
    }

    /** A gift panel in a dialog of a screen, as a chat or live room would host it. */
    private static Dialog panel(Activity host, View view) {
        // Idling the looper after show lets the panel's posted work run before the caller uses it.
        Dialog dialog = new Dialog(host);
        dialog.setContentView(view);
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** The gifts the panels have sent (the broadcast that the hosting screen acts on). */
    private static List<Intent> giftsSent() {
        List<Intent> sent = new ArrayList<>();
        // Every broadcast the application has sent is kept by its shadow, so the list grows over a
        // test; callers index into it in the order gifts were sent.
        for (Intent intent : shadowOf(MyApplication.getInstance()).getBroadcastIntents()) {
            if ("com.solratra.weichat.sendgift".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static GiftData shopGift(String name, double price) {
        // A shop gift whose id and name are both the given name, with a price in yuanbao.
        GiftData gift = new GiftData();
        gift.setIdType(name);
        gift.setName(name);
        gift.setPrice(price);
        return gift;
    }

    @Test
    public void aShopGiftDearerThanTheBalanceAsksToRechargeElseItIsSent() throws Exception {
        // 2 roses exchanged give 20 − 1 = 19.00 yuanbao, which the shop panel checks against.
        api.server.giveGift(me, "rose", "玫瑰", 10, 2);
        exchange("rose", 2);
        wallet("19.00");
        // The panels need an AppCompatActivity host.
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GiftToolsView tools = new GiftToolsView(host);
        Dialog dialog = panel(host, tools);
        // Two gifts on the first page: one priced 1 and one priced 100.
        tools.open(Arrays.asList(shopGift("棒棒糖", 1), shopGift("跑车", 100)), new CoreManager(host), dialog);
        ShadowLooper.idleMainLooper();

        // The page the pager shows now; each of its children is one gift cell.
        ViewGroup page = (ViewGroup) tools.getPrimaryItem();
        // Selects the gift priced 100, and the next line checks that its frame shows.
        page.getChildAt(1).findViewById(R.id.imageView_bk_h).performClick();
        assertEquals(View.VISIBLE, page.getChildAt(1).findViewById(R.id.imageView_bk).getVisibility());
        // 1 × 100 is more than the 19 held, so the panel closes and a recharge dialog opens in its
        // place.
        tools.sendGifts(1);
        assertFalse(dialog.isShowing());
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertEquals("元宝不足，去充值吧", text(recharge, R.id.dialog_title));
        // Confirming the recharge dialog starts the wallet screen, and no gift is sent.
        recharge.findViewById(R.id.dialog_select_xfjl).performClick();
        assertEquals(WxPayBlance.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(giftsSent().isEmpty());

        // The panel is shown again for the next attempt, because each failed send closed it.
        dialog.show();
        page.getChildAt(0).findViewById(R.id.imageView_bk_h).performClick();
        tools.sendGifts(20);                            // 20 at 1 each: more than the 19 held
        assertTrue(giftsSent().isEmpty());
        assertFalse(dialog.isShowing());
        dialog.show();
        // 3 × 1 = 3 is within the 19 held, so the gift is broadcast with its name, its count and
        // type 1.
        tools.sendGifts(3);
        Intent sent = giftsSent().get(0);
        assertEquals("棒棒糖", sent.getStringExtra("name"));
        assertEquals(3, sent.getIntExtra("count", 0));
        assertEquals(1, sent.getIntExtra("type", 0));
        assertFalse(dialog.isShowing());
    }

    private static GiftPack bagGift(String name) {
        // A bag gift with 3 held at a price of 10.
        GiftPack gift = new GiftPack();
        gift.setIdType(name);
        gift.setGiftName(name);
        gift.setPrice(10);
        gift.setCount(3);
        return gift;
    }

    @Test
    public void aBagGiftIsSentFromItsSendButton() throws Exception {
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GiftBagToolsView bag = new GiftBagToolsView(host);
        Dialog dialog = panel(host, bag);
        bag.setData(Arrays.asList(bagGift("玫瑰")), dialog);
        ShadowLooper.idleMainLooper();

        // The pager's first child is a page, and that page's first child is the gift's cell.
        ViewGroup cell = (ViewGroup) ((ViewGroup) bag.findViewById(R.id.view_pager_tools)).getChildAt(0);
        cell = (ViewGroup) cell.getChildAt(0);
        assertEquals("3", text(cell, R.id.gift_num));
        cell.findViewById(R.id.imageView_bk_h).performClick();
        // The send button appears only once the cell is selected.
        View send = cell.findViewById(R.id.imageButton_exchange);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Intent sent = giftsSent().get(0);
        assertEquals("玫瑰", sent.getStringExtra("name"));
        // Bag gifts go out with type 2, where shop gifts use type 1. One is sent per tap.
        assertEquals(2, sent.getIntExtra("type", 0));
        assertEquals(1, sent.getIntExtra("count", 0));
        assertFalse(dialog.isShowing());

        List<GiftPack> more = new ArrayList<>();        // the bag set again, with 17 gifts on 3 pages
        for (int i = 1; i <= 17; i++) {
            more.add(bagGift("礼物" + i));
        }
        dialog.show();
        // Setting the data again rebuilds the pages, so the old cell views are no longer used.
        bag.setData(more, dialog);
        ShadowLooper.idleMainLooper();
        TabLayout dots = bag.findViewById(R.id.tabDots);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(3, dots.getTabCount());
        ViewPager pager = bag.findViewById(R.id.view_pager_tools);
        // Jumps to the last page without animation, so it is built right away.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // Searches the pager's children for the page whose first cell shows the 17th gift, instead
        // of assuming which child index that page has.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("礼物17".equals(text(((ViewGroup) pager.getChildAt(i)).getChildAt(0), R.id.gift_name))) {
                cell = (ViewGroup) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        cell.findViewById(R.id.imageView_bk_h).performClick();
        cell.findViewById(R.id.imageButton_exchange).performClick();
        // Index 1 is the second gift broadcast in this test; the first was the rose.
        assertEquals("礼物17", giftsSent().get(1).getStringExtra("name"));
    }
}
