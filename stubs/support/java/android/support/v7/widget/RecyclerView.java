// Stand-in for the support library's android.support.v7.widget.RecyclerView: a LinearLayout holding one row
// per adapter item (no recycling, no scrolling).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private final List<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final State mState = new State();
    private Adapter<?> mAdapter;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    // Lays the rows out in the manager's orientation.
    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) {
            setOrientation(((LinearLayoutManager) layout).mOrientation);
        }
    }

    // Uses the adapter and builds its rows at once.
    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null && mAdapter.mRecyclerView == this) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        rebuildRows();
    }

    public void addItemDecoration(ItemDecoration decor) {
        mDecorations.add(decor);
        invalidate();
    }

    // Draws the rows, then each decoration over them.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration decor : mDecorations) {
            decor.onDraw(canvas, this, mState);
        }
    }

    // Removes all rows and makes and binds a new row for every item.
    private void rebuildRows() {
        removeAllViews();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                addRow(mAdapter, i);
            }
        }
    }

    private <VH extends ViewHolder> void addRow(Adapter<VH> adapter, int position) {
        VH holder = adapter.onCreateViewHolder(this, 0);
        adapter.onBindViewHolder(holder, position);
        addView(holder.itemView);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        // The list showing this adapter's rows, or null.
        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // Rebuilds all rows of the list showing this adapter (call on the UI thread).
        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    // Passed to decorations; carries nothing.
    public static class State {
    }

    public abstract static class ItemDecoration {
        // Called after the rows are drawn.
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
