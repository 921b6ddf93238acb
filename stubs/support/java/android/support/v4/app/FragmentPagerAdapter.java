// Stand-in for the support library's android.support.v4.app.FragmentPagerAdapter: each page is a fragment
// added through the platform FragmentManager into the ViewPager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    // Returns the fragment for this page; asked only when no fragment is added for the page yet.
    public abstract Fragment getItem(int position);

    // Adds the page's fragment into the pager the first time; the transaction runs at once.
    @Override
    protected void instantiatePage(ViewGroup container, int position) {
        String tag = pageTag(container, position);
        if (mFragmentManager.findFragmentByTag(tag) == null) {
            mFragmentManager.addNow(container.getId(), getItem(position), tag);
        }
    }

    // Finds the page whose added fragment owns this view.
    @Override
    protected int getPagePosition(ViewGroup container, View view) {
        for (int i = 0; i < getCount(); i++) {
            android.app.Fragment fragment = mFragmentManager.findFragmentByTag(pageTag(container, i));
            if (fragment != null && fragment.getView() == view) {
                return i;
            }
        }
        return -1;
    }

    // Tag of a page's fragment: pager id plus position, so a recreated activity finds its restored fragments.
    private static String pageTag(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("A ViewPager holding fragments needs an id");
        }
        return "pager:" + container.getId() + ":" + position;
    }
}
