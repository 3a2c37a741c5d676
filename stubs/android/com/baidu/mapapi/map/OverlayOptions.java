// Stand-in for the Baidu map SDK's OverlayOptions: the description of one thing put on the map (marker, polyline).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
