package com.obnomex.p4p.core;

/**
 * The app's own settings. The app supplies the publisher values; the build values below come from
 * the shipped settings (AppConfigHolder).
 */
public abstract class AppSettings {

    public abstract String getAppId();

    public abstract String getAppKey();

    public abstract String getGroupId();

    public abstract String getBaseUrl();

    public abstract String getCatalogUrl();

    public abstract String getServiceUrl();

    public abstract String getShopUrl();

    public abstract String getPushUrl();

    public abstract String getTrackingId();

    public abstract String getTermsUrl();

    public abstract String getPrivacyUrl();

    public abstract String getAppPackage();

    /**
     * Path of the app data below getBaseUrl().
     */
    public String getAppDataPath() {
        return AppConfigHolder.current.appDataPath;
    }

    /**
     * The installed version name must start with this.
     */
    public String getExpectedVersion() {
        return AppConfigHolder.current.expectedVersion;
    }

    public String getMainProcessName() {
        return App.getInstance().getPackageName();
    }

    public String getWelriTecKey() {
        return AppConfigHolder.current.welriTecKey;
    }

    /**
     * Key of the app's encrypted files and caches.
     */
    public String getFileKey() {
        return AppConfigHolder.current.fileKey;
    }
}
