// Stand-in for the Baidu map demo's overlayutil.OverlayManager, the base of the route overlays: puts one
// route line (a polyline through its points) and its start and end markers on a BaiduMap, and zoomToSpan
// moves the map to the bounds of that line.
package overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;

public abstract class OverlayManager {

    protected BaiduMap mBaiduMap;
    protected RouteLine mRouteLine;

    public OverlayManager(BaiduMap baiduMap) {
        mBaiduMap = baiduMap;
    }

    public void addToMap() {
        if (mBaiduMap == null || mRouteLine == null) {
            return;
        }
        mBaiduMap.addOverlay(new PolylineOptions().points(mRouteLine.getPoints()));
        // 起点、终点标记（替身没有图标资源，不设 icon）
        mBaiduMap.addOverlay(new MarkerOptions().position(mRouteLine.getStarting().getLocation()));
        mBaiduMap.addOverlay(new MarkerOptions().position(mRouteLine.getTerminal().getLocation()));
    }

    public void zoomToSpan() {
        if (mBaiduMap == null || mRouteLine == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : mRouteLine.getPoints()) {
            builder.include(point);
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }
}
