package com.yieldlove.adIntegration.AdFormats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yieldlove.adIntegration.exceptions.YieldloveException;

/**
 * Stand-in for the Yieldlove ad SDK's banner (the SDK is not served by any registry). There is no
 * ad network here: every load builds the app's request and then reports, on the main thread, that
 * no ad was delivered, so the ad slot stays empty.
 */
public class YieldloveBannerAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loadingInProgress;

    public YieldloveBannerAd(Context context) throws YieldloveException {
        if (context == null) {
            throw new YieldloveException("no context");
        }
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    public void load(final String adSlotId, final YieldloveBannerAdListener listener) {
        loadingInProgress = true;
        listener.onAdRequestBuild();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingInProgress = false;
                listener.onAdFailedToLoad(null, new YieldloveException("no ad for " + adSlotId));
            }
        });
    }
}
