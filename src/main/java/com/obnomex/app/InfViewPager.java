/*
 * ViewPager whose swiping can be switched off. While setSwipeLocked(true) is in effect, it reports
 * that it cannot scroll horizontally, never intercepts touches and ignores its own touch events,
 * so the page stays put and children keep getting the gestures.
 */
package com.obnomex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InfViewPager extends ViewPager {

    private boolean swipeLocked = false;

    public InfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return !swipeLocked && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }
}
