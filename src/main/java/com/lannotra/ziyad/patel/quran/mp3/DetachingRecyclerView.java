/*
 * Wraps RecyclerView so that leaving the window also drops the adapter; the three constructors
 * only forward to the matching RecyclerView constructors for code and XML inflation.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which unsets its adapter when it is detached from the window.
 **/
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views, so the detached view
        // no longer holds the adapter or its views.
        swapAdapter(null, true);
    }
}
