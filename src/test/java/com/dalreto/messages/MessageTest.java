/*
 * Drives the message list screen against the test server. Each test logs user 13800000001 in,
 * opens the list from home, and waits for a first page of ten rows. It then checks titles, bold
 * unread styling, paging, the second tab, the empty view, taps and long-press deletion. pull()
 * sets the pull-to-refresh library's private mode and state and then calls its registered
 * listener, so a pull takes the same path as a released gesture. Between UI steps, server data is
 * changed with call(...), and the next reload must show the change.
 */
package com.dalreto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class MessageTest extends AppTestBase {

    /**
     * Kept so a test can drive the screen's lifecycle past setup, such as destroying it while a
     * request is still pending.
     */
    private ActivityController<Message> shown;

    /** Logs a user in (listorder 1) and opens Message from home. */
    private Activity open() {
        loggedIn("13800000001");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_message);
        shown = Robolectric.buildActivity(Message.class, nextStarted(home));
        Activity messages = shown.setup().get();
        waitFor(() -> rows(messages) == 10);
        return messages;
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.message_lv)).getRefreshableView();
    }

    private static int rows(Activity a) {
        // The list wraps its rows in a HeaderViewListAdapter for the pull-to-refresh header. The
        // wrapped adapter's count is therefore the number of messages alone, without the header.
        return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
    }

    /** The row view of message i (the list's positions count its header). */
    private static View row(Activity a, int i) {
        ListView lv = list(a);
        // With one header, message 0 is list position 1. A null convertView makes the adapter
        // build a fresh row each time.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static TextView title(Activity a, int i) {
        return row(a, i).findViewById(R.id.msg_item_title);
    }

    /** Releases a pull as the library does: current mode, REFRESHING, then the listener. */
    private static void pull(Activity a, boolean up) throws Exception {
        PullToRefreshListView ptr = a.findViewById(R.id.message_lv);
        Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
        mode.setAccessible(true);
        // PULL_FROM_END is a pull-up, which loads the next page; PULL_FROM_START is a pull-down,
        // which reloads from the start. The mode is set before the state change, so REFRESHING is
        // entered for that mode.
        mode.set(ptr, up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
        Method state = PullToRefreshBase.class.getDeclaredMethod("setState", PullToRefreshBase.State.class, boolean[].class);
        state.setAccessible(true);
        // Invoking by reflection needs the varargs boolean parameter passed as an explicit array.
        state.invoke(ptr, PullToRefreshBase.State.REFRESHING, new boolean[]{true});
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(ptr);
        if (up) {
            l.onPullUpToRefresh(ptr);
        } else {
            l.onPullDownToRefresh(ptr);
        }
    }

    private String page(String type) {
        // Matches the list's first request for the given type: up to 20 rows from offset 0, for
        // the user open() logs in.
        return call("GetMessage", "msgtype", type, "start", "0", "limit", "20", "listorder", "1");
    }

    @Test
    public void listShowsEachTypePagesUpReloadsDownAndAnEmptyTypeShowsTheEmptyView() throws Exception {
        Activity messages = open();
        assertEquals("医保年度额度已发放", title(messages, 0).getText().toString());
        assertEquals("2017年度医保额度已发放到您的账户，请在“我的账户”中查看。",
                ((TextView) row(messages, 0).findViewById(R.id.msg_item_content)).getText().toString());
        // A fake-bold title marks a message that is still unread.
        assertTrue(title(messages, 0).getPaint().isFakeBoldText());

        // The pull-up appends the rest of this type: 10 + 3 = 13 rows, so the last one is at index
        // 12.
        pull(messages, true);
        waitFor(() -> rows(messages) == 13);
        assertEquals("欢迎使用社区医保", title(messages, 12).getText().toString());
        assertFalse(list(messages).getAdapter().isEmpty());
        // A pull-down reloads from offset 0, so only the first page of ten remains.
        pull(messages, false);
        waitFor(() -> rows(messages) == 10);

        click(messages, R.id.message_tab_mine);
        waitFor(() -> rows(messages) == 2);
        assertEquals("您的额度即将到期", title(messages, 0).getText().toString());
        // Both messages shown in the second tab are deleted on the server. The next reload
        // therefore finds none: it shows the toast, shows the empty view and hides the list.
        call("DelMessage", "id", "14", "listorder", "1");
        call("DelMessage", "id", "15", "listorder", "1");
        pull(messages, false);
        waitForToast("已经到底了！");
        assertEquals(View.VISIBLE, messages.findViewById(R.id.no_data_tv).getVisibility());
        assertEquals(View.GONE, list(messages).getVisibility());
    }

    @Test
    public void aRefusedOrFailedPullStopsRefreshingAndAFailureAfterLeavingIsDropped() throws Exception {
        Activity messages = open();
        PullToRefreshListView ptr = messages.findViewById(R.id.message_lv);
        // With every request answered by status 500, the pull must still leave the refreshing
        // state.
        HttpServer refusing = serving(answer(500, ""));
        pull(messages, false);
        waitFor(() -> !ptr.isRefreshing());
        // After the server stops, the second pull cannot connect and must also end refreshing.
        refusing.stop(0);
        pull(messages, false);
        waitFor(() -> !ptr.isRefreshing());

        Semaphore gate = new Semaphore(0);
        // Each request blocks until the gate opens, so the pull is still pending when the screen
        // is destroyed.
        HttpServer slow = serving(x -> {
            gate.acquireUninterruptibly();
            x.close();
        });
        pull(messages, false);
        shown.pause().stop().destroy();
        // Releasing the gate lets the blocked exchange close without an answer after the activity
        // is gone. No assertion follows: the test only requires that this late failure does not
        // throw while the clock runs on for one second.
        gate.release(9);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        slow.stop(0);
    }

    @Test
    public void tappingAMessageShowsItsDetailAndMarksItRead() throws Exception {
        Activity messages = open();
        // Position 1 with one header is message 0.
        list(messages).performItemClick(row(messages, 0), 1, 0);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, nextStarted(messages))
                .setup().get();
        waitFor(() -> !text(detail, R.id.message_details_title).isEmpty());
        assertEquals("医保年度额度已发放", text(detail, R.id.message_details_title));
        assertEquals("2017-03-15 09:00:00", text(detail, R.id.message_details_time));
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.web_view_message))
                .getLastLoadDataWithBaseURL().data.startsWith("<p>2017年度医保额度"));
        // Splitting on the read marker gives exactly two parts only when one message on the page
        // is read, and it must be the tapped message with id 1.
        assertTrue(page("1").contains("\"id\":1,") && page("1").split("\"isread\":\"1\"").length == 2);

        pull(messages, false);
        waitFor(() -> rows(messages) == 10);
        // After the reload, the tapped first message is plain while the second is still bold.
        assertFalse(title(messages, 0).getPaint().isFakeBoldText());
        assertTrue(title(messages, 1).getPaint().isFakeBoldText());
    }

    @Test
    public void longPressThenNoKeepsTheMessageAndYesDeletesIt() {
        Activity messages = open();
        ListView lv = list(messages);
        // The listener is called directly, with position 1 being message 0 behind the header.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(messages, 0), 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no_delete).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(10, rows(messages));
        assertEquals("医保年度额度已发放", title(messages, 0).getText().toString());

        lv.getOnItemLongClickListener().onItemLongClick(lv, row(messages, 1), 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_delete).performClick();
        // Yes removes row 1 from the list at once, so the next message's title moves up into index
        // 1. The server delete finishes later, hence the waitFor.
        assertEquals(9, rows(messages));
        assertEquals("慢性病额度使用说明", title(messages, 1).getText().toString());
        waitFor(() -> !page("1").contains("定点药店名单更新"));
        assertTrue(page("1").contains("医保年度额度已发放"));
    }
}
