// Stand-in for the Baidu search SDK's RouteLine: one planned route, kept as its start and end nodes and
// the points it passes (here the straight line from start to end).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.PlanNode;

import java.util.ArrayList;
import java.util.List;

public class RouteLine {

    private final PlanNode starting;
    private final PlanNode terminal;
    private final List<LatLng> points = new ArrayList<>();

    protected RouteLine(PlanNode starting, PlanNode terminal) {
        this.starting = starting;
        this.terminal = terminal;
        points.add(starting.getLocation());
        points.add(terminal.getLocation());
    }

    public PlanNode getStarting() {
        return starting;
    }

    public PlanNode getTerminal() {
        return terminal;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
