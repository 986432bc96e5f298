package com.yieldlove.adIntegration.AdFormats;

import android.view.View;

/**
 * Stand-in for the Yieldlove ad SDK's loaded banner (the SDK is not served by any registry).
 */
public class YieldloveBannerAdView {

    private final View adView;

    public YieldloveBannerAdView(View adView) {
        this.adView = adView;
    }

    public View getAdView() {
        return adView;
    }
}
