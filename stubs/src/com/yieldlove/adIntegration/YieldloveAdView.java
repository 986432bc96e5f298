package com.yieldlove.adIntegration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Yieldlove ad SDK's ad container view (the SDK is not served by any registry):
 * a plain frame that holds the ad view handed to it.
 */
public class YieldloveAdView extends FrameLayout {

    public YieldloveAdView(Context context) {
        super(context);
    }

    public YieldloveAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
