// Plain stand-in for the support library's GridLayoutManager: it keeps the span count. As in the
// real class, the constructor sets it through the overridable setSpanCount.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Accepts counts below 1, which the library rejects.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
