package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A custom RecyclerView which, when detached from window, sets its adapter to null.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Dropping the adapter on detach lets it and its recycled views be released; a reattached view
     * shows no items until an adapter is set again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter once the view is no longer attached.
        swapAdapter(null, true);
    }
}
