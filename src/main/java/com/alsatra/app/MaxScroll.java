package com.alsatra.app;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView whose height is capped at a share of the screen height.
 */
final class MaxScroll extends ScrollView {
    private final float share;
    MaxScroll(Context ctx, float share) {
        super(ctx);
        this.share = share;
        setFillViewport(false);
    }
    @Override protected void onMeasure(int w, int h) {
        // For example, a share of 0.5 on a 2000 px tall screen allows at most 1000 px. A parent
        // that offers less keeps its own limit.
        int cap = (int) (getResources().getDisplayMetrics().heightPixels * share);
        if (MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED) cap = Math.min(cap, MeasureSpec.getSize(h));
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
    }
}
