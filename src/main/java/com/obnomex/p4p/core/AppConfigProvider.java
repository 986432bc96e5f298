/*
 * Serves the AppConfig2 settings by reading fields of the shared AppConfigHolder.current object,
 * which the constructor loads once if nothing is loaded yet. Every getter reads its field at call
 * time, so all instances see the same values and any later change to current. Only
 * isSecureDownload turns its stored string into a boolean.
 */
package com.obnomex.p4p.core;

public class AppConfigProvider implements AppConfig2 {

    /**
     * Loads the holder only when current is null; every getter relies on current being non-null
     * afterwards and would throw a NullPointerException otherwise.
     */
    public AppConfigProvider() {
        if (AppConfigHolder.current == null) {
            AppConfigHolder.load();
        }
    }

    @Override
    public String getAccessToken() {
        return AppConfigHolder.current.accessToken;
    }

    @Override
    public String getBaseUrl() {
        return AppConfigHolder.current.baseUrl;
    }

    @Override
    public String getClientKey() {
        return AppConfigHolder.current.clientKey;
    }

    @Override
    public String getClientSecret() {
        return AppConfigHolder.current.clientSecret;
    }

    @Override
    public String getEnvironmentName() {
        return AppConfigHolder.current.environmentName;
    }

    @Override
    public String getRefreshToken() {
        return AppConfigHolder.current.refreshToken;
    }

    @Override
    public String getSearchUrl() {
        return AppConfigHolder.current.searchUrl;
    }

    @Override
    public String getStoreId() {
        return AppConfigHolder.current.storeId;
    }

    @Override
    public String getThemeName() {
        return AppConfigHolder.current.themeName;
    }

    @Override
    public String getServerHost() {
        return AppConfigHolder.current.serverHost;
    }

    @Override
    public String getLoginUrl() {
        return AppConfigHolder.current.loginUrl;
    }

    @Override
    public String getPaymentUrl() {
        return AppConfigHolder.current.paymentUrl;
    }

    @Override
    public String getCdnUrl() {
        return AppConfigHolder.current.cdnUrl;
    }

    @Override
    public String getHelpUrl() {
        return AppConfigHolder.current.helpUrl;
    }

    @Override
    public boolean isSecureDownload() {
        // Only the exact string "1" gives true; null, "true", "yes" or " 1" all give false.
        return "1".equals(AppConfigHolder.current.secureDownload);
    }
}
