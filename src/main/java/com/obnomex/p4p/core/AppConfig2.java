package com.obnomex.p4p.core;

/**
 * Client configuration of the app (credentials, hosts, store id), as App's startup policy.
 */
public interface AppConfig2 {
    String getAccessToken();

    String getBaseUrl();

    String getClientKey();

    String getClientSecret();

    String getEnvironmentName();

    String getRefreshToken();

    String getSearchUrl();

    String getStoreId();

    String getThemeName();

    String getServerHost();

    String getLoginUrl();

    String getPaymentUrl();

    String getCdnUrl();

    String getHelpUrl();

    boolean isSecureDownload();
}
