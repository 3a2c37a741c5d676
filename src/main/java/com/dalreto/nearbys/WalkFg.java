/*
 * Plans a walking route between two points passed in the fragment's arguments and draws it on the
 * fragment's map. On each resume it reads the start and end coordinates and starts an asynchronous
 * search. The listener then clears the map, centers it on the start and draws the first returned
 * route, zoomed to fit. onPause destroys the search object and pauses the map, and onDestroy turns
 * off the location layer and destroys the map view.
 */
package com.dalreto.nearbys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.dalreto.mycommunity.R;

import overlayutil.WalkingRouteOverlay;

/**
 * 作用：步行路线
 **/

public class WalkFg extends Fragment {
    private BaiduMap baiduMap = null;
    private MapView baiduMaps = null;
    private RoutePlanSearch routePlanSearch = null;
    /**
     * Start (latitude, longitude) and end (endlat, endlng) of the route, reread from the arguments
     * on every resume.
     */
    private double latitude, longitude, endlat, endlng;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.thrad_map_view, null);
        baiduMaps = (MapView)view.findViewById(R.id.thrad_map);
        baiduMap = baiduMaps.getMap();
        return view;
    }
    @Override
    public void onResume() {
        // The fragment must be given an arguments bundle; a missing key reads as 0.0, which puts
        // that point at latitude and longitude zero.
        latitude = getArguments().getDouble("latitude");
        longitude = getArguments().getDouble("longitude");
        endlat = getArguments().getDouble("endlat");
        endlng = getArguments().getDouble("endlng");
        Log.d("lj", "onReceiveLocation() returned: " + latitude+"8888"+endlat);
        // The search is issued before the map view is resumed; its result is drawn later by the
        // listener.
        search();
        baiduMaps.onResume();
        super.onResume();
    }
    public void search(){
        // A new search object is made per call (onPause destroys it), and its result comes back
        // later through the listener rather than as a return value.
        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
                // A null or failed result returns early and leaves whatever is already on the map
                // untouched.
                if (walkingRouteResult == null ||
                        walkingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }

                if (baiduMap != null) {
                    baiduMap.clear();
                }
                // This centers on the start at zoom 18, and zoomToSpan below then refits the view
                // to the whole route.
                MapStatus.Builder status = new MapStatus.Builder()
                        .target(new LatLng(latitude,longitude))
                        .zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(status.build()));

                WalkingRouteOverlay overlay = new WalkingRouteOverlay(baiduMap);
                // Only the first route line is drawn; the cast relies on a walking search
                // returning walking route lines.
                overlay.setData((WalkingRouteLine) walkingRouteResult.getRouteLines().get(0));// 设置一条路线的数据
                overlay.addToMap();// 向地图添加覆盖物
                overlay.zoomToSpan();// 页面打开后自适应缩放地图到最佳路段
            }

            // The transit, driving and biking callbacks stay empty because this fragment issues
            // only walking searches.
            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {

            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

            }
        });
        PlanNode startNode = PlanNode.withLocation(new LatLng(latitude, longitude));//起点
        PlanNode endNode = PlanNode.withLocation(new LatLng(endlat, endlng));//终点
        routePlanSearch.walkingSearch(new WalkingRoutePlanOption().from(startNode).to(endNode));
    }

    @Override
    public void onPause() {
        // This destroy pairs with the new search instance that search() creates on each resume.
        routePlanSearch.destroy();
        baiduMaps.onPause();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // The location layer is turned off before the map view is destroyed.
        baiduMap.setMyLocationEnabled(false);
        baiduMaps.onDestroy();
        super.onDestroy();
    }
}
