// Stand-in for the Baidu search SDK's OnGetRoutePlanResultListener: told of each route search's answer.
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

    void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult);

    void onGetTransitRouteResult(TransitRouteResult transitRouteResult);

    void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult);

    void onGetBikingRouteResult(BikingRouteResult bikingRouteResult);
}
