/*
 * Robolectric tests for ColumnGridLayoutManager, whose span count is reworked from the width of
 * the RecyclerView it manages. Each test lays a view out at a given width and reads
 * getSpanCount().
 */
package com.velsaza.wanasah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // Robolectric's default screen is 320 x 470 pixels in portrait: a column of 320 / 3 = 106.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets the view as content at the given width and runs the main looper so measuring and layout
     * finish before any check.
     */
    private void show(RecyclerView view, int width) {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedBeforeLayoutComputesColumnsOnceLaidOut() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // Layout happens after the manager is attached, so the count is reworked from the 640
        // pixel width.
        show(view, 640);
        // 640 / 6 = 106 is nearest the portrait column.
        assertEquals(6, manager.getSpanCount());
        // Attached again, it starts once more from the default count.
        show(view, 640);
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void portraitWidthKeepsDefaultColumns() {
        RecyclerView view = new RecyclerView(activity);
        // Here the view is laid out at full screen width before a manager exists.
        show(view, ViewGroup.LayoutParams.MATCH_PARENT);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // At 320 pixels in portrait the width matches the default, so 3 columns stay.
        assertEquals(320, view.getWidth());
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsDefaultColumns() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // In landscape, the wider view keeps the count given to the constructor.
        show(view, 940);
        assertEquals(3, manager.getSpanCount());
    }
}
