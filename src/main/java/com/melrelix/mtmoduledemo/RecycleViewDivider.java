/*
 * Draws 1dp grey lines between the visible rows of a RecyclerView. The line thickness is fixed in
 * pixels when the decoration is built; onDraw then paints one rectangle per gap, along each
 * child's bottom or right edge depending on the orientation given.
 */
package com.melrelix.mtmoduledemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A 1dp grey line between the rows: horizontal lines for HORIZONTAL, vertical lines otherwise.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final int mDividerSize;
    private final Paint mPaint = new Paint();

    public RecycleViewDivider(Context context, int orientation) {
        this.mOrientation = orientation;
        // Thickness in pixels is the screen density rounded, with a floor of 1; density 2.75 gives
        // 3, and density 0.4 rounds to 0 and is raised to 1.
        this.mDividerSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mPaint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Stops one short of the last child so that no line follows the final visible row; with 0
        // or 1 children nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                // The line lies inside the child's bottom edge and spans the parent's width minus
                // its padding.
                c.drawRect(parent.getPaddingLeft(), child.getBottom() - mDividerSize,
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom(), mPaint);
            } else {
                // The line lies inside the child's right edge and spans the parent's height minus
                // its padding.
                c.drawRect(child.getRight() - mDividerSize, parent.getPaddingTop(),
                        child.getRight(), parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
