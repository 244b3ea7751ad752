/*
 * Checks how ColumnGridLayoutManager sets its span count under Robolectric screen qualifiers. On a
 * wide tablet configuration, attaching the RecyclerView raises the preset of 3 to fit the width.
 * On a phone, or when the view is never added to a window, the count stays at 3.
 */
package com.quaretro.dadju.newsongslyricsapps;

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
    private RecyclerView recyclerView;

    private ColumnGridLayoutManager attach(boolean attached) {
        // Each call builds a new activity and RecyclerView and stores the view in the field, so
        // the test can detach and reattach it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        if (attached) {
            activity.setContentView(recyclerView);
        }
        // Idling the main looper runs the pending layout passes, so the span count is computed
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-xhdpi")
    public void tabletRaisesTheSpanCountToFitTheWidth() {
        // 1600px wide against a screen of 800dp: a cell of 800/3 = 266 comes closest at 1600/6.
        ColumnGridLayoutManager layoutManager = attach(true);
        assertEquals(6, layoutManager.getSpanCount());
        // Attached again, the calculation starts from the preset once more.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view detaches and attaches it again; the count must stay 6
        // and not grow from the current value.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layoutManager.getSpanCount());
        // A manager whose view is never added to a window gets no layout pass, so it keeps the
        // preset of 3.
        assertEquals(3, attach(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneKeepsThePresetSpanCount() {
        // At 360dp wide, the preset of 3 is kept.
        assertEquals(3, attach(true).getSpanCount());
    }
}
