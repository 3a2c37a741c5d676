/*
 * Tests the accounts screens: quota balances and disease names, a payment lowering its quota,
 * paged order lists with their detail page, and how a non-JSON or refused answer is handled. Each
 * test registers and logs in the same mobile number. It then reaches Accounts through the home
 * screen's click, so the intent is whatever MainActivity builds. pay makes payments through the
 * server object inherited from AppTestBase.
 */
package com.dalreto.accounts;

import static com.dalreto.nearbys.SearchTest.pullDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class AccountsTest extends AppTestBase {

    private static final String MOBILE = "13900000011";

    /** Registers and logs in a user of the first card; answers home's Accounts intent. */
    private Intent accounts() {
        register(CARDS[0], MOBILE, "abc123");
        login(MOBILE, "abc123", 2);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_accounts);
        return nextStarted(home);
    }

    /** A payment as a till makes it: a fresh code of the quota, charged. */
    private String pay(int paytype, String amount) {
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("tokensp", Context.MODE_PRIVATE).getString("token", "");
        String json = call("GetPayCode", "loginid", MOBILE, "token", token, "paytype", String.valueOf(paytype), "Ismian", "yes");
        // The regex captures the digits of the "code" field, and (?s) lets .* cross line breaks.
        // If nothing matches, replaceAll returns the JSON unchanged and charge receives that text.
        String id = server.charge(json.replaceAll("(?s).*\"code\":\"(\\d+)\".*", "$1"), amount, 1);
        assertNotNull(id);
        return id;
    }

    private static Activity shown(Class<? extends Activity> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The progress bar turning GONE marks the end of loading, so the text checks that follow
        // see the answered values.
        waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void accountsShowTheBalancesAndDiseasesAndAPaymentLowersItsQuota() {
        Intent intent = accounts();
        Activity accounts = shown(Accounts.class, intent);
        int[] views = {R.id.my_account_look_amount_tv, R.id.my_account_buy_amount_tv, R.id.my_account_chronic1_amount_tv,
                R.id.my_account_chronic2_amount_tv, R.id.my_account_serious_amount_tv};
        String[] amounts = {"200.00", "1500.00", "3000.00", "2000.00", "50000.00"};
        for (int i = 0; i < views.length; i++) {
            // Each label reads "¥ ", then the amount, then 元.
            assertEquals("¥ " + amounts[i] + "元", text(accounts, views[i]));
        }
        assertEquals("高血压", text(accounts, R.id.my_account_chronic1_amount));
        assertEquals("糖尿病", text(accounts, R.id.my_account_chronic2_amount));

        // Paytype 3 draws on the first chronic quota: 3000.00 minus 12.50 gives 2987.50, and the
        // other four amounts stay the same.
        pay(3, "12.50");
        Activity again = shown(Accounts.class, intent);
        amounts[2] = "2987.50";
        for (int i = 0; i < views.length; i++) {
            assertEquals("¥ " + amounts[i] + "元", text(again, views[i]));
        }
    }

    @Test
    public void ordersPageByTenAndOpenTheirDetail() throws Exception {
        Activity accounts = shown(Accounts.class, accounts());
        click(accounts, R.id.acunts_paying_list);
        Intent intent = nextStarted(accounts);
        Robolectric.buildActivity(ShoppingListActivity.class, intent).setup();
        // With no orders yet, the first load reports the end of the list.
        waitForToast("到底了!");

        for (int i = 1; i <= 23; i++) {
            // Paytype 2 charges the buying quota with amounts 1.00 through 23.00, 276.00 in total.
            pay(2, i + ".00");
        }
        Activity list = Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.shoping_listview);
        ListView view = pull.getRefreshableView();
        // The refresh listener is a private field of the library, so reflection fetches it to
        // drive pull-up and pull-down directly.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(pull);
        // newest first; row 0 of the list view is the pull header
        waitFor(() -> count(view) == 10);
        assertEquals("23.00", ((ShopingEntity) view.getItemAtPosition(1)).getMoney());
        listener.onPullUpToRefresh(pull);
        waitFor(() -> count(view) == 20);
        // Pages hold ten orders, newest first, so position 11 is the eleventh newest: 23 - 10 =
        // 13.00.
        assertEquals("13.00", ((ShopingEntity) view.getItemAtPosition(11)).getMoney());
        listener.onPullUpToRefresh(pull);
        waitFor(() -> count(view) == 23);
        // The third page adds the last three, ending with the oldest order, 1.00, at position 23.
        assertEquals("1.00", ((ShopingEntity) view.getItemAtPosition(23)).getMoney());
        listener.onPullDownToRefresh(pull);
        waitFor(() -> count(view) == 10);
        assertEquals("23.00", ((ShopingEntity) view.getItemAtPosition(1)).getMoney());

        // Position 2 is the second newest order, 22.00.
        view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
        Activity detail = Robolectric.buildActivity(ShopingDetailActivity.class, nextStarted(list)).setup().get();
        ShopingEntity second = (ShopingEntity) view.getItemAtPosition(2);
        assertEquals("¥22.00", text(detail, R.id.account_shoping_detail_money));
        assertEquals("购药额度", text(detail, R.id.account_shoping_detail_type));
        assertEquals("同仁堂药店（王府井店）", text(detail, R.id.account_shoping_detail_name));
        assertEquals(second.getCreatetime(), text(detail, R.id.account_shoping_detail_time));
        assertEquals(second.getPaycode(), text(detail, R.id.account_shoping_detail_code));
        // The detail shows the balance recorded with that payment: 1500.00 minus 1.00 through
        // 22.00 (253.00) is 1247.00, because the later 23.00 is not yet deducted. The expected
        // text ends in a space.
        assertEquals("¥1247.00 ", text(detail, R.id.account_shoping_detail_balance));

        // a refused or failed reload stops refreshing
        HttpServer refusing = serving(answer(500, ""));
        pullDown(pull);
        waitFor(() -> !pull.isRefreshing());
        refusing.stop(0);
        pullDown(pull);
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void anAnswerNotFromTheServerKeepsTheLoginAndARefusalHidesTheProgress() throws Exception {
        Intent intent = accounts();
        // An HTML page answering with status 200 is not JSON. The screen must show the network
        // toast, start no other screen and keep the stored password.
        HttpServer portal = serving(answer(200, "<html>Wi-Fi 登录</html>"));
        Activity accounts = shown(Accounts.class, intent);
        waitForToast("请检查网络！");
        assertEquals(null, shadowOf(accounts).getNextStartedActivity());
        assertEquals("abc123", stored("rememberpasswdsp", "passwdsp"));
        portal.stop(0);
        portal = serving(answer(500, ""));
        // With a 500 answer, shown returns only once the progress bar is hidden again.
        shown(Accounts.class, intent);
        portal.stop(0);
    }

    private static int count(ListView view) {
        // Header and footer rows are subtracted, so only order rows are counted.
        return view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }
}
