package com.quaretro.dadju.newsongslyricsapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on tablets, raises the span count to fit the width of the RecyclerView
 * once that width is known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-shot listener that waits for the first layout, when the view has its width, and then
     * sets the span count again.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older name of the remove method exists.
            boolean isJellyBeanOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

            if (!isJellyBeanOrGreater) {
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }

            // When the recyclerView size is finally resolved, calculate & set the span count
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    // Maintain reference to the RecyclerView we're currently attached to
    // so that on span count changes we can get to it for width access.
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Last span count passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * Span count given to the constructor; each calculation on attach starts from it.
     */
    protected int initialSpanCount;

    // Listener waiting for the first layout, removed again if the view is detached before it.
    protected GlobalLayoutListener layoutListener;

    public ColumnGridLayoutManager(Context ctx, int spanCount) {
        super(ctx, spanCount);
        // Starts empty so computeSpanCount falls back to the preset count until a view is
        // attached.
        recyclerViewRef = new WeakReference<>(null);
        initialSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The width may still be 0 here; computeSpanCount then keeps the preset and listens for
        // the first layout.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        if (layoutListener != null) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the preset count when detached, when the width is not yet known, or on phones.
     */
    protected final int computeSpanCount(int presetSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return presetSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            layoutListener = new GlobalLayoutListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            return presetSpanCount;
        } else {

            Context context = recyclerView.getContext();
            boolean isTablet = DisplayUtils.isTablet(context);

            if (isTablet) {
                int width = recyclerView.getWidth();
                int screenWidth = DisplayUtils.getScreenWidth(context);

                // Try nine span counts starting at the preset one and keep the one whose
                // cell width [width/consideredSpanCount] comes closest to
                // [screenWidth/presetSpanCount]; stop once the difference grows again.
                int minimumDifference = Integer.MAX_VALUE;
                int optimalSpanCount = presetSpanCount;
                int lastDifference = Integer.MAX_VALUE;
                // Worked case: screenWidth 1200, preset 3 gives a target of 400; with width 2000,
                // 4 spans give 500 and 5 give 400, so the result is 5. Spans are tried from preset
                // up to preset+8.
                for(int i = 0; i < 9; i++) {
                    int consideredSpanCount = presetSpanCount + i;
                    int cellWidth = width/consideredSpanCount;
                    int targetCellWidth = screenWidth/presetSpanCount;
                    int difference = Math.abs(targetCellWidth - cellWidth);
                    if (difference < minimumDifference) {
                        minimumDifference = difference;
                        optimalSpanCount = consideredSpanCount;
                        lastDifference = difference;
                        continue;
                    } else {
                        // A tie keeps the smaller span count, because only a strictly smaller
                        // difference replaces the best one.
                        if (difference > lastDifference) {
                            break;
                        } else {
                            lastDifference = difference;
                            continue;
                        }
                    }
                }

                return optimalSpanCount;
            } else {
                return presetSpanCount;
            }
        }
    }

}
