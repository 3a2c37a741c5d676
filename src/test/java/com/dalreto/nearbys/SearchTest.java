/*
 * Robolectric tests of the pharmacy Search screen. Each test places a simulated GPS fix with
 * locateAt, builds the screen, and waits until the list filled from the server's answer holds the
 * expected number of data rows. The helpers read the ListView inside the pull-to-refresh wrapper
 * and skip its header and footer views, so every count and row is a data item only. Paging is
 * driven either by real touch events or by calling the library's refresh listener through
 * reflection. One test restarts the server from a larger data file so that a second page exists.
 */
package com.dalreto.nearbys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ServerStandIn;

public class SearchTest extends AppTestBase {

    /** Sets the device's location before a screen starts its LocationClient. */
    static void locateAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Callers must set the fix before the activity is built, as searchNear does, so the screen
        // finds this GPS fix when it starts. The provider is enabled first, then the location is
        // delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    /** The home screen's Search entry, opened near the stand-in's pharmacies, once its first page is shown. */
    static Activity searchNear(int rows) {
        // This point is the one the server's pharmacies lie around. The extra stores added in
        // pullingUpAppendsTheNextPage use the same longitude, with latitudes stepping north from
        // it.
        locateAt(39.915, 116.404);
        Activity search = Robolectric.buildActivity(Search.class).setup().get();
        // Data rows are the adapter count less header and footer views. The pull-to-refresh list
        // adds views of its own, so getCount alone would count too many.
        waitFor(() -> list(search).getAdapter().getCount() - list(search).getHeaderViewsCount()
                - list(search).getFooterViewsCount() == rows);
        return search;
    }

    static ListView list(Activity search) {
        // The resource id holds the library's wrapper, and getRefreshableView returns the inner
        // ListView that owns the adapter.
        return ((PullToRefreshListView) search.findViewById(R.id.search_lv)).getRefreshableView();
    }

    static List<View> rows(Activity search) {
        ListView lv = list(search);
        List<View> rows = new ArrayList<>();
        // Each data position gets a fresh view with no view to recycle, so rows off screen are
        // read from current data too.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            rows.add(lv.getAdapter().getView(i, null, lv));
        }
        return rows;
    }

    /** Waits for Picasso's picture: it hands loaded pictures to their views in batches 200 ms apart. */
    static void waitForPicture(ImageView pic) {
        waitFor(() -> {
            // Each check moves the main looper 200 ms of fake time, which is one batch, and then
            // looks for the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return pic.getDrawable() != null;
        });
    }

    /** Releases a pull-down as the library does: the refreshing state, then the listener. */
    public static void pullDown(PullToRefreshListView ptr) throws Exception {
        // The library keeps the listener in a private field. Reading it lets the test fire
        // onPullDownToRefresh without a drag. setRefreshing runs first so the view is already
        // refreshing, a state the screen is then expected to clear.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        ptr.setRefreshing();
        ((PullToRefreshBase.OnRefreshListener2<ListView>) field.get(ptr)).onPullDownToRefresh(ptr);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPharmaciesWithinOneKmNearestFirstNarrowsByKeywordAndDials() {
        // Four rows are the server data's pharmacies that lie within 1 km of the fix.
        Activity search = searchNear(4);
        List<View> rows = rows(search);
        // last starts at 0, so the first distance only has to be non-negative. Each later distance
        // must be at least the previous one, which proves nearest-first order, and none may exceed
        // 1.0.
        double last = 0;
        for (View row : rows) {
            String distance = text(row, R.id.search_item_distance);
            assertTrue(distance, distance.endsWith("km"));
            // A shown value such as "0.35km" loses its unit and parses to 0.35.
            double km = Double.parseDouble(distance.replace("km", ""));
            assertTrue(km >= last && km <= 1.0);
            last = km;
            assertTrue(text(row, R.id.search_item_address).startsWith("北京市东城区"));
        }
        assertEquals("同仁堂药店（王府井店）", text(rows.get(0), R.id.search_item_name));
        // the shown row's "详情" is wide enough for its text on the default screen
        TextView details = list(search).findViewById(R.id.search_store_details);
        assertTrue(details.getWidth() - details.getTotalPaddingLeft() - details.getTotalPaddingRight()
                >= details.getPaint().measureText("详情"));
        ImageView pic = rows.get(0).findViewById(R.id.search_item_pic);
        waitForPicture(pic);

        // Searching a keyword replaces the list. Waiting for exactly one row shows that the
        // earlier four rows were cleared.
        type(search, R.id.search_edit, "金象");
        click(search, R.id.search_search);
        waitFor(() -> rows(search).size() == 1);
        View row = rows(search).get(0);
        assertEquals("金象大药房（东单店）", text(row, R.id.search_item_name));
        assertEquals("北京市东城区东单北大街56号", text(row, R.id.search_item_address));
        // The call button starts a dial intent, not a call, so the number arrives as a tel: URI.
        row.findViewById(R.id.search_item_call).performClick();
        Intent dial = nextStarted(search);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65120002", dial.getDataString());
    }

    @Test
    public void pullingUpAppendsTheNextPage() throws Exception {
        // twelve pharmacies within 1 km: the stand-in's four and eight more
        List<String> data = new ArrayList<>(Files.readAllLines(Path.of("stubs/server/stubserver/data.txt")));
        data.add("[stores]");
        // i runs from 6 to 13, giving eight stores. Latitude is 39.915 + i*0.0001: i=6 gives
        // 39.9156 and i=13 gives 39.9163, both well within 1 km of the fix.
        for (int i = 6; i < 14; i++) {
            data.add(i + " | 测试药店" + i + " | 888888 | 测试路" + i + "号 | 010-600000" + i + " | 116.404 | " + (39.915 + i * 0.0001));
        }
        Path file = Files.createTempFile("stores", ".txt");
        Files.write(file, data);
        // The server restarts on port 0, so a free port is chosen. stubserver.data points it at
        // the new file and is cleared once it has started. mycommunity.server is then reset
        // because the port has changed.
        server.stop();
        System.setProperty("stubserver.data", file.toString());
        server = ServerStandIn.start(0);
        System.clearProperty("stubserver.data");
        System.setProperty("mycommunity.server", server.baseUrl());

        // The first page holds ten of the twelve stores.
        Activity search = searchNear(10);
        ListView lv = list(search);
        PullToRefreshListView ptr = search.findViewById(R.id.search_lv);
        // Selecting the last item scrolls to the end of the list, and idling lets the layout
        // settle before the drag.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A down at y=400, moves up in 5-pixel steps to 0, and an up make a 400 px upward drag,
        // the gesture the library treats as pull-up.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 395; y >= 0; y -= 5) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        // Twelve rows with no repeated name show that the second page was appended, not fetched
        // again over the first.
        waitFor(() -> rows(search).size() == 12);
        List<String> names = new ArrayList<>();
        for (View row : rows(search)) {
            assertTrue(!names.contains(text(row, R.id.search_item_name)));
            names.add(text(row, R.id.search_item_name));
        }
        // a new search after paging starts again from the first page
        type(search, R.id.search_edit, "测试");
        click(search, R.id.search_search);
        // Eight rows are the added 测试药店 stores, counted from a fresh first page.
        waitFor(() -> rows(search).size() == 8);
    }

    @Test
    public void aRefusedOrFailedPullStopsRefreshing() throws Exception {
        PullToRefreshListView ptr = searchNear(4).findViewById(R.id.search_lv);
        // Pulls now reach a server that answers success false. Its message must appear as a toast.
        HttpServer refusing = serving(answer(200, "{\"success\":false,\"message\":\"位置信息错误\"}"));
        pullDown(ptr);
        waitForToast("位置信息错误");
        // Both a refused pull and a failed pull must end the refreshing state, or the header would
        // keep spinning.
        assertFalse(ptr.isRefreshing());
        // With that server stopped, the next pull cannot connect and shows the network toast.
        refusing.stop(0);
        pullDown(ptr);
        waitForToast("请检查网络！");
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void farFromAllPharmaciesTheListIsEmptyAndSaysSo() {
        // This point is far enough away that no pharmacy in the data lies within 1 km.
        locateAt(39.80, 116.20);
        Activity search = Robolectric.buildActivity(Search.class).setup().get();
        waitForToast("附近一公里内没有药店!");
        assertTrue(rows(search).isEmpty());
    }
}
