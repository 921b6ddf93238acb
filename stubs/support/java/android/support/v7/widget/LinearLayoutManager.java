// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: only carries the list orientation.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    // Orientation the RecyclerView takes when this manager is set.
    final int mOrientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }
}
