/*
 * Tests the store map opened from the nearest search result and the route screen with its walk,
 * car and bus pages. It also tests the navigation popup that hands the end point to installed map
 * apps. searchNear and locateAt from SearchTest set the location fix and the results. routeTo
 * registers fake installed packages and builds RouteActivity with store-map extras. The end point
 * reaches two apps converted from BD-09 to GCJ-02 and the third unconverted. Its address must
 * survive URI encoding intact.
 */
package com.dalreto.nearbys;

import static com.dalreto.nearbys.SearchTest.locateAt;
import static com.dalreto.nearbys.SearchTest.rows;
import static com.dalreto.nearbys.SearchTest.searchNear;
import static com.dalreto.nearbys.SearchTest.waitForPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;
import com.dalreto.utils.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class RouteTest extends AppTestBase {

    /** The nearest pharmacy (同仁堂药店（王府井店）) and its address. */
    static final double LAT = 39.917, LNG = 116.406;
    static final String ADDRESS = "北京市东城区王府井大街128号";
    /** An end address with characters that a URI query or an intent URI would split at. */
    static final String AT = ADDRESS + " 1#楼;A&B座";

    static BaiduMap map(View parent, int id) {
        // The map is reached through its MapView; tests read its status and overlays.
        return ((MapView) parent.findViewById(id)).getMap();
    }

    static void assertAt(LatLng point, double lat, double lng) {
        // A tolerance of 1e-9 degrees means the values must match apart from double rounding.
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    /** The store map opened from the nearest row's "details", once the location fix has put the store on it. */
    static Activity storeMap(Activity search) {
        rows(search).get(0).findViewById(R.id.search_store_details).performClick();
        Activity store = Robolectric.buildActivity(StorePositionActivity.class, nextStarted(search)).setup().get();
        // The store marker is added only after the location fix, so a non-empty overlay list means
        // the map is ready.
        waitFor(() -> !map(store.getWindow().getDecorView(), R.id.store_position_map).getOverlays().isEmpty());
        return store;
    }

    @Test
    public void storeMapShowsTheStoreCardAndCentresOnItsMarker() {
        Activity search = searchNear(4);
        // The row's distance text must reappear unchanged on the store card.
        String distance = SearchTest.text(rows(search).get(0), R.id.search_item_distance);
        Activity store = storeMap(search);
        assertEquals("同仁堂药店（王府井店）", text(store, R.id.store_position_name));
        assertEquals("同仁堂药店（王府井店）", text(store, R.id.search_item_name));
        assertEquals(ADDRESS, text(store, R.id.search_item_address));
        assertEquals(distance, text(store, R.id.search_item_distance));
        waitForPicture(store.findViewById(R.id.search_item_pic));

        BaiduMap map = map(store.getWindow().getDecorView(), R.id.store_position_map);
        // The map centres on the store, and its first overlay is the store's marker, which must
        // have an icon.
        assertAt(map.getMapStatus().target, LAT, LNG);
        MarkerOptions marker = (MarkerOptions) map.getOverlays().get(0);
        assertAt(marker.getPosition(), LAT, LNG);
        assertTrue(marker.getIcon() != null);
    }

    @Test
    public void bothWaysInRouteFromTheFixToTheStoreOnEachPage() {
        Activity search = searchNear(4);
        rows(search).get(0).findViewById(R.id.search_item_go).performClick();
        Intent fromList = nextStarted(search);
        Activity store = storeMap(search);
        click(store, R.id.search_item_go);
        Intent fromMap = nextStarted(store);
        // The route screen opened from the list row carries routetag 1; the one opened from the
        // store card carries 2.
        assertEquals(1, fromList.getIntExtra("routetag", 0));
        assertEquals(2, fromMap.getIntExtra("routetag", 0));

        for (Intent intent : new Intent[]{fromList, fromMap}) {
            FragmentActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
            assertEquals(ADDRESS, text(route, R.id.router_end_et));
            // All three pages must exist before they are checked. Each page draws a polyline from
            // the fix at (39.915, 116.404) to the store.
            waitFor(() -> route.getSupportFragmentManager().getFragments().size() == 3);
            List<Fragment> pages = route.getSupportFragmentManager().getFragments();
            for (Fragment page : pages) {
                waitFor(() -> map(page.getView(), R.id.thrad_map).getOverlays().size() > 0);
                List<OverlayOptions> overlays = map(page.getView(), R.id.thrad_map).getOverlays();
                List<LatLng> line = ((PolylineOptions) overlays.get(0)).getPoints();
                assertAt(line.get(0), 39.915, 116.404);
                assertAt(line.get(line.size() - 1), LAT, LNG);
            }
            assertTrue(pages.get(0) instanceof WalkFg && pages.get(1) instanceof CarFg && pages.get(2) instanceof BusFg);
            NoScrollViewPager pager = route.findViewById(R.id.route_viewpager);
            int[] buttons = {R.id.router_car, R.id.router_bus, R.id.router_walk};
            for (int i = 0; i < 3; i++) {
                click(route, buttons[i]);
                // The car, bus and walk buttons select pages (i + 1) % 3, that is 1, 2 and 0. This
                // matches the walk, car and bus order of the fragments.
                assertEquals((i + 1) % 3, pager.getCurrentItem());
            }
        }
    }

    /** RouteActivity as the store map opens it for the end point BD-09 (39.915, 116.404), once located. */
    static Activity routeTo(String... installed) {
        // Each name is added to Robolectric's package manager, so the screen treats that app as
        // installed and shows its entry.
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The fix is set before the route screen is built; it waits for the route load, marked by
        // the hidden progress bar.
        locateAt(39.92, 116.41);
        Activity route = Robolectric.buildActivity(RouteActivity.class, new Intent().putExtra("routetag", 2)
                .putExtra("endlat", 39.915).putExtra("endlng", 116.404).putExtra("address", AT)).setup().get();
        waitFor(() -> route.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return route;
    }

    /** Taps the navigation button, checks the popup, and taps the entry. */
    static Intent navigate(Activity route, int entry) {
        click(route, R.id.navigation_gaode_baidu);
        // The popup is taken as the latest one the application showed. Tapping an entry must close
        // it before anything is started.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("导航到：" + AT, SearchTest.text(popup.getContentView(), R.id.navigation_title));
        popup.getContentView().findViewById(entry).performClick();
        assertFalse(popup.isShowing());
        // Returns null when the tapped entry started no activity.
        return shadowOf(route).getNextStartedActivity();
    }

    static void assertGcj02(String lat, String lng) {
        // BD-09 (39.915, 116.404) is GCJ-02 (39.90866, 116.39763)
        assertEquals(39.90866, Double.parseDouble(lat), 1e-5);
        assertEquals(116.39763, Double.parseDouble(lng), 1e-5);
    }

    @Test
    public void navigationHandsTheConvertedEndPointToTheInstalledMapApps() {
        Activity route = routeTo("com.autonavi.minimap", "com.tencent.map", "com.baidu.BaiduMap");
        Uri amap = navigate(route, R.id.navigation_gaode).getData();
        // The content is read after the first tap, which is why all three entries must still be
        // visible once each app is installed.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : new int[]{R.id.navigation_gaode, R.id.navigation_tenxun, R.id.navigation_baidu}) {
            assertEquals(View.VISIBLE, content.findViewById(id).getVisibility());
        }
        assertEquals("androidamap", amap.getScheme());
        // The end point arrives as GCJ-02 in dlat and dlon. dname must come back equal to AT, so
        // its space, #, ; and & must have been encoded.
        assertGcj02(amap.getQueryParameter("dlat"), amap.getQueryParameter("dlon"));
        assertEquals(AT, amap.getQueryParameter("dname"));

        Uri tencent = navigate(route, R.id.navigation_tenxun).getData();
        assertEquals("qqmap", tencent.getScheme());
        // tocoord holds "lat,lng" separated by a comma; the destination name is trimmed before it
        // is compared.
        String[] to = tencent.getQueryParameter("tocoord").split(",");
        assertGcj02(to[0], to[1]);
        assertEquals(AT, tencent.getQueryParameter("to").trim());

        Intent baidu = navigate(route, R.id.navigation_baidu);
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertTrue(baidu.getDataString(), baidu.getDataString().contains("latlng:39.915,116.404"));
        // This entry targets its app's package and keeps the BD-09 point unconverted. Its
        // destination joins latlng and name with "|", and the name must decode back to AT.
        assertEquals("latlng:39.915,116.404|name:" + AT, baidu.getData().getQueryParameter("destination"));
    }

    @Test
    public void withoutMapAppsBaiduOffersTheDownloadPage() {
        Activity route = routeTo();
        // With no map apps installed, the entry starts nothing, and the other two entries are
        // hidden.
        assertEquals(null, navigate(route, R.id.navigation_baidu));
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.navigation_gaode).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.navigation_tenxun).getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定", ((android.widget.TextView) dialog.findViewById(R.id.yes_delete)).getText().toString());
        // Confirming the dialog opens the app's download page with ACTION_VIEW and closes the
        // dialog.
        dialog.findViewById(R.id.yes_delete).performClick();
        Intent store = nextStarted(route);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://sj.qq.com/myapp/detail.htm?apkName=com.baidu.BaiduMap", store.getDataString());
        assertFalse(dialog.isShowing());
    }
}
