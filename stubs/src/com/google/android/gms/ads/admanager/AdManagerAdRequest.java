package com.google.android.gms.ads.admanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Ad Manager ad request (play-services-ads-api is not served): the builder
 * that collects the custom targeting the app adds to a banner request.
 */
public class AdManagerAdRequest {

    public static class Builder {

        private final Map<String, String> customTargeting = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }
    }
}
