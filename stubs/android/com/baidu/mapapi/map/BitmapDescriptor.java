// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, kept as the drawable resource id it was made from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    // 没有位图可释放
    public void recycle() {
    }
}
