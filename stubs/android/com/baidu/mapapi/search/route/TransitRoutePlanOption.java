// Stand-in for the Baidu search SDK's TransitRoutePlanOption: the city, start and end of a transit (bus) route search.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {

    String mCityName;
    PlanNode mFrom;
    PlanNode mTo;

    public TransitRoutePlanOption city(String cityName) {
        mCityName = cityName;
        return this;
    }

    public TransitRoutePlanOption from(PlanNode from) {
        mFrom = from;
        return this;
    }

    public TransitRoutePlanOption to(PlanNode to) {
        mTo = to;
        return this;
    }
}
