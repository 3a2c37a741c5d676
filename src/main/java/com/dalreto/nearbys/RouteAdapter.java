/*
 * Feeds a fixed list of fragments to a ViewPager, one page per entry in list order.
 * FragmentPagerAdapter calls getItem only for pages whose fragment the fragment manager does not
 * hold yet.
 */
package com.dalreto.nearbys;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 路线页面（步行、驾车、公交）的适配器
 */
public class RouteAdapter extends FragmentPagerAdapter {
    private List<Fragment> list;

    public RouteAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
