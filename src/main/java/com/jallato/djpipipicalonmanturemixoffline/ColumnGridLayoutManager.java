/*
 * Grid layout manager that, on tablets, raises or keeps the requested column count so each column
 * in its RecyclerView is about as wide as a column spread across the full screen would be. The
 * count is recomputed from the constructor's value each time the manager is attached. If the view
 * has no width yet, a one-shot global-layout listener repeats the work after layout. The view is
 * held only weakly and is dropped on detach; on phones, or with no view, the requested count is
 * used unchanged.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive. It is set on attach and reset on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value given to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count asked for at construction; the base for each recomputation, so a raised
     * count never raises itself again.
     */
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        requestedSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Removes itself on its first callback, so each zero-width computation gives exactly one
     * recalculation.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older devices use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager; the cast fails otherwise.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }

    /**
     * spanCount must be positive, since it divides the screen width.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            // Return the requested span count unchanged
            return spanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();

        if (recyclerViewWidth == 0)
        {
            // Not laid out yet; recompute once the layout pass has finished
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DeviceUtils.isTablet(context))
        {
            // Pick the span count whose column width is closest to the target column width
            int columnWidth = DeviceUtils.getScreenWidth(context) / spanCount;

            int diff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int estimatedSpanCount = spanCount;
            // Tries spanCount to spanCount+8 and stops once the difference starts rising. Example:
            // screen 1200, spanCount 2 gives a target of 600; view width 1000 gives 500 (diff 100)
            // for 2 and 333 (diff 267) for 3, so the loop stops and returns 2.
            for (int i = 0; i < 9; i++)
            {
                int nextEstimatedSpanCount = (spanCount + i);
                int nextDiff = Math.abs((recyclerViewWidth / nextEstimatedSpanCount) - columnWidth);
                if (nextDiff < diff)
                {
                    diff = nextDiff;
                    estimatedSpanCount = nextEstimatedSpanCount;
                }
                else if (nextDiff > previousDiff)
                {
                    break;
                }
                previousDiff = nextDiff;
            }

            return estimatedSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        // The new reference must be in place before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Mirrors every change, including those made by SpanUpdateListener through the base
        // setter.
        this.spanCount = spanCount;
    }
}
