// Stand-in for the Baidu map demo's overlayutil.TransitRouteOverlay: shows one transit (bus) route on a BaiduMap (see OverlayManager).
package overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay extends OverlayManager {

    public TransitRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(TransitRouteLine line) {
        mRouteLine = line;
    }
}
