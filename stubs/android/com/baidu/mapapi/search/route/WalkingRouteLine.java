// Stand-in for the Baidu search SDK's WalkingRouteLine: one walking route, straight from start to end.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class WalkingRouteLine extends RouteLine {

    WalkingRouteLine(PlanNode starting, PlanNode terminal) {
        super(starting, terminal);
    }
}
