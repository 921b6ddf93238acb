// Stand-in for the support library's android.support.v4.view.ViewPager: shows only the current page, no swiping.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private PagerAdapter mAdapter;
    private int mCurItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Sets the adapter and shows its first page.
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mCurItem = 0;
        showCurrentPage();
    }

    // Shows the page at this position, then tells the listeners: scrolled, and selected if it changed.
    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // Keeps the position inside the adapter's pages.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        showCurrentPage();
        List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>(mListeners);
        for (OnPageChangeListener listener : listeners) {
            listener.onPageScrolled(item, 0f, 0);
        }
        if (changed) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(item);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    // A page view added later (e.g. a fragment view made once the activity is created) gets its visibility too.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateVisibility(child);
    }

    // Makes sure the current page is in the pager and shows only that page.
    private void showCurrentPage() {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        mAdapter.instantiatePage(this, mCurItem);
        for (int i = 0; i < getChildCount(); i++) {
            updateVisibility(getChildAt(i));
        }
    }

    // The current page is VISIBLE, other pages GONE; views that are no page are left alone.
    private void updateVisibility(View child) {
        if (mAdapter == null) {
            return;
        }
        int position = mAdapter.getPagePosition(this, child);
        if (position >= 0) {
            child.setVisibility(position == mCurItem ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
