/*
 * Feeds a ViewPager from a list of BaseFragment pages; the page count is the list's size.
 */
package com.melrelix.mtmoduledemo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pager's pages: one fragment each, in list order.
 */
public class PagerSlideAdapter extends FragmentPagerAdapter {
    private List<BaseFragment> mFragmentList;

    public PagerSlideAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
        super(fm);
        // The list is kept by reference, so later changes to it reach the pager only once the
        // pager is told to refresh.
        this.mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions run from 0 to getCount() - 1; a position outside that range throws from the
        // list.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
