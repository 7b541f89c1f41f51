/*
 * Stand-in for SlidingLayer of the sliding-layer library, which no registry serves: a layer that
 * slides in from the right edge when opened and out again when closed. It starts closed.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    private boolean mClosed = true;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void openLayer(boolean smoothAnim) {
        slideTo(false, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        slideTo(true, smoothAnim);
    }

    private void slideTo(boolean closed, boolean smoothAnim) {
        mClosed = closed;
        float x = closed ? getWidth() : 0;
        animate().cancel();
        if (smoothAnim) {
            animate().translationX(x);
        } else {
            setTranslationX(x);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mClosed) setTranslationX(getWidth());
    }
}
