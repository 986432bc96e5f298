/*
 * Wraps both touch entry points of ViewPager in a try block. An IllegalArgumentException from the
 * parent's handling is swallowed, and the event is reported as not handled instead of crashing the
 * app.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores the "pointerIndex out of range" errors multi-touch gestures can raise
 * inside ViewPager, instead of crashing.
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context ctx) {
        super(ctx);
    }

    public FixedViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException pointerIndexOutOfRange) {
            // False means the pager does not intercept, so the children keep getting this event.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException pointerIndexOutOfRange) {
            return false;
        }
    }
}
