// Stand-in for the Baidu search SDK's BikingRouteResult: only named by OnGetRoutePlanResultListener; the app never searches bike routes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
