// Stand-in for the support library's android.support.v4.view.PagerAdapter: supplies the pages that ViewPager shows.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    // Number of pages.
    public abstract int getCount();

    // Puts the page at this position into the container if it is not there yet
    // (ViewPager calls it when the page becomes current).
    protected abstract void instantiatePage(ViewGroup container, int position);

    // Returns the position of the page whose view this is, or -1 if the view is no page.
    protected abstract int getPagePosition(ViewGroup container, View view);
}
