package com.yieldlove.adIntegration.AdFormats;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.yieldlove.adIntegration.exceptions.YieldloveException;

/**
 * Stand-in for the Yieldlove ad SDK's banner callbacks (the SDK is not served by any registry).
 */
public interface YieldloveBannerAdListener {

    void onAdLoaded(YieldloveBannerAdView banner);

    void onAdClosed(YieldloveBannerAdView banner);

    void onAdFailedToLoad(YieldloveBannerAdView banner, YieldloveException exception);

    void onAdOpened(YieldloveBannerAdView banner);

    void onAdClicked(YieldloveBannerAdView banner);

    void onAdImpression(YieldloveBannerAdView banner);

    /**
     * The request the banner is loaded with; the app adds its targeting to it.
     */
    AdManagerAdRequest.Builder onAdRequestBuild();
}
