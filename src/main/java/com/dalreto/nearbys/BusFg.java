/*
 * Draws a public-transit route between two points on a Baidu map. onCreateView inflates the map
 * and keeps its BaiduMap. Each onResume reads the start and end coordinates from the arguments,
 * starts a fresh RoutePlanSearch and forwards the resume to the MapView, while onPause destroys
 * that search. When the transit result arrives, the listener clears the map and draws the first
 * route line returned.
 */
package com.dalreto.nearbys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.dalreto.mycommunity.R;

import java.util.List;

import overlayutil.TransitRouteOverlay;

public class BusFg extends Fragment {

    private MapView baiduMaps = null;
    private BaiduMap baiduMap = null;
    private RoutePlanSearch mSearch = null;
    /**
     * Start (latitude, longitude) and end (endlat, endlng) in degrees, refreshed from the
     * arguments on every resume.
     */
    private double latitude, longitude, endlat, endlng;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.thrad_map_view, null);
        baiduMaps = (MapView) view.findViewById(R.id.thrad_map);
        baiduMap = baiduMaps.getMap();
        return view;
    }

    @Override
    public void onResume() {
        // Arguments must carry these four double keys; a missing key reads as 0.0 and puts that
        // point at 0,0.
        latitude = getArguments().getDouble("latitude");
        longitude = getArguments().getDouble("longitude");
        endlat = getArguments().getDouble("endlat");
        endlng = getArguments().getDouble("endlng");
        // The search is started before the MapView resumes; its result comes back later through
        // the listener.
        search();
        baiduMaps.onResume();
        super.onResume();
    }

    public void search() {
        // A new search object on every resume, matched by destroy in onPause.
        mSearch = RoutePlanSearch.newInstance();
        OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
                // Only a non-null, error-free result is drawn; any other outcome leaves the map as
                // it is.
                if (transitRouteResult != null && transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                    if (baiduMap != null) {
                        // Clearing first removes the overlay from an earlier resume, so routes do
                        // not pile up.
                        baiduMap.clear();
                    }
                    MapStatus.Builder builder = new MapStatus.Builder();
                    // Centres on the start at zoom 18; zoomToSpan below then refits the view to
                    // the whole route.
                    builder.target(new LatLng(latitude, longitude)).zoom(18f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    TransitRouteOverlay overlay = new TransitRouteOverlay(baiduMap);
                    List<TransitRouteLine> result = transitRouteResult.getRouteLines();
                    // Only the first of the returned route lines is shown.
                    TransitRouteLine transitRouteLine = result.get(0);
                    overlay.setData(transitRouteLine);
                    overlay.addToMap();
                    overlay.zoomToSpan();
                }
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {

            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

            }
        };
        mSearch.setOnGetRoutePlanResultListener(listener);
        PlanNode stnode = PlanNode.withLocation(new LatLng(latitude, longitude));
        PlanNode enode = PlanNode.withLocation(new LatLng(endlat, endlng));

        // Transit search needs a city, which is fixed here, so routes are planned within that one
        // city.
        mSearch.transitSearch((new TransitRoutePlanOption())
                .city("广州")
                .from(stnode)
                .to(enode));
    }

    @Override
    public void onPause() {
        mSearch.destroy();
        baiduMaps.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Turns off the location layer before the MapView releases its resources.
        baiduMap.setMyLocationEnabled(false);
        baiduMaps.onDestroy();
        super.onDestroy();
    }
}
