/*
 * WebView that passes every URL through WebTools.UrlCleaner before loading, keeps touch gestures
 * from its parent and can restore a remembered scroll offset. A press asks the parent not to
 * intercept until the page over-scrolls at an edge, which hands gestures back to the parent.
 * saveScrollPosition records the offset that onScrollChanged restores when the page jumps from it
 * to the top.
 */
package com.obnomex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import tools.WebTools;

public class InfWebView extends WebView {

    private int savedScrollY;

    public InfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void saveScrollPosition() {
        savedScrollY = getScrollY();
    }

    @Override
    public void loadUrl(String url) {
        url = WebTools.UrlCleaner.clean(url);
        super.loadUrl(url);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        getParent().requestDisallowInterceptTouchEvent(false);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Restore the saved position when the view jumps back to the top.
        if (t == 0 && savedScrollY == oldt) {
            // With 800 saved, a jump from 800 to 0 scrolls back to 800.
            scrollTo(0, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Always reports the event as consumed, whatever the base implementation returned.
        return true;
    }
}
