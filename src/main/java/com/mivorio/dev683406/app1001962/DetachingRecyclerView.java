/*
 * A RecyclerView that, when detached from its window, drops its adapter and recycles its current
 * views after the normal detach work.
 */
package com.mivorio.dev683406.app1001962;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // The superclass detach handling runs first, and the adapter swap follows it.
        super.onDetachedFromWindow();
        // detaches the adapter and recycles the existing views
        swapAdapter(null, true);
    }
}
