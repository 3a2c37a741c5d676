// Stand-in for the Baidu map SDK's MapStatusUpdate: a change BaiduMap applies to its current MapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    private final MapStatus status;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
        this.status = status;
        this.bounds = bounds;
    }

    // 给定完整状态时直接替换；给定范围时中心移到范围中心，缩放级别不变
    MapStatus applyTo(MapStatus current) {
        if (status != null) {
            return status;
        }
        return new MapStatus(bounds.getCenter(), current.zoom, bounds);
    }
}
