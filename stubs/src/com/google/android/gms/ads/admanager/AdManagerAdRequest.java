package com.google.android.gms.ads.admanager;

/**
 * Stand-in for the Google Ad Manager ad request (play-services-ads-api is not served): the builder
 * the app adds a banner request's custom targeting to. No request is sent, so it keeps none.
 */
public class AdManagerAdRequest {

    public static class Builder {

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }
    }
}
