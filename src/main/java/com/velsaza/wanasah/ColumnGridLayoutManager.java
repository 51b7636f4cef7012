package com.velsaza.wanasah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager which determines the number of columns based on the screen dimensions.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The current number of columns. */
    protected int spanCount;

    /** The default number of columns, given to the constructor. */
    protected final int defaultSpanCount;

    /**
     * A weak reference so this manager does not keep a detached RecyclerView alive. It is empty
     * until onAttachedToWindow runs.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Creates a new column layout manager.
     *
     * @param context a context
     * @param columns  the default numbers of columns
     */
    public ColumnGridLayoutManager (Context context, int columns) {
        super(context, columns);
        defaultSpanCount = columns;
    }

    /**
     * Returns the number of columns, determined by the parent RecyclerView's width & context.
     *
     * @param columns  the default numbers of columns
     */
    protected final int computeSpanCount(int columns) {
        // Returns columns unchanged when there is no view, when the width is not known yet, or in
        // landscape.
        int spanCount = columns;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) { // we don't know the recyclerView, use the default value
            spanCount = columns;
        } else if (recyclerView.getWidth() == 0) { // we don't know the recyclerView width, wait for measurement
            // A width of 0 means the view has not been measured yet. The listener computes the
            // count again once layout has finished and then removes itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            spanCount = columns;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isPortrait(context)) {
                int width = recyclerView.getWidth();
                // The ideal column width is the portrait width split into the default number of
                // columns. Example: a portrait width of 1080 and 3 columns gives 360. With a view
                // width of 1440 the counts tried give 480, 360, ..., and the best match is 4
                // columns.
                int idealPortColWidth = ScreenUtils.getPortraitWidth(context) / columns;
                // Try up to 9 column counts starting at the default one and pick the one whose
                // column width comes closest to the ideal width.
                int predictedSpanCount = Integer.MAX_VALUE;
                int predictedSizeDifference = Integer.MAX_VALUE;
                int colLimit = 9;

                for (int x = 0; x < colLimit; x++) {
                    int candidateSpanCount = x + columns;
                    // Integer division; the first count that comes closest wins. A later count
                    // with the same difference is neither taken nor used as a reason to stop.
                    int sizeDifference = Math.abs(width / candidateSpanCount - idealPortColWidth);
                    if (sizeDifference < predictedSizeDifference) { // the new diff is better, select it
                        predictedSizeDifference = sizeDifference;
                        predictedSpanCount = candidateSpanCount;
                    } else if (sizeDifference > predictedSizeDifference) { // the difference grows again, stop here
                        break;
                    }
                }
                spanCount = predictedSpanCount;
            } else { // landscape: keep the default number of columns
                spanCount = columns;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null); // clear reference
    }

    /**
     * Set the number of columns in the grid
     *
     * @param spanCount The new span count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A layout listener for the recyclerView. Will recompute the number of columns when the layout
     * has been obtained.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override public final void onGlobalLayout() {
            // Before API 16 only the deprecated name removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast assumes the RecyclerView still uses a GridLayoutManager when layout fires.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Set again with the new span count
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
