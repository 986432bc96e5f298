package com.obnomex.app;

import com.obnomex.p4p.core.AppConfigHolder;

/**
 * The publisher values of this app, read from the shipped settings (same keys as the field names).
 */
public class AppConfig {

    public static AppConfig current;

    public String appId;
    public String appKey;
    public String groupId;
    public String baseUrl;
    public String catalogUrl;
    public String serviceUrl;
    public String shopUrl;
    public String pushUrl;
    public String trackingId;
    public String termsUrl;
    public String privacyUrl;
    public String appConfig;

    public static void load() {
        AppConfig config = new AppConfig();
        AppConfigHolder.fill(config, AppConfigHolder.readSettings());
        current = config;
    }
}
