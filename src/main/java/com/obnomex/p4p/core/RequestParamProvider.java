/*
 * Collects device, locale, app and user data and turns it into a semicolon-separated header value
 * and a set of common request parameters. appendCommonParams adds these to a URI and fills only
 * parameters the URI lacks; putCommonParams writes URL-encoded values into a map, overwriting
 * keys. Both leave out device details unless Settings2 reports that device info is allowed. As a
 * session listener it rebuilds the cached header value when a refresh starts or stops; device info
 * and version code are cached after their first successful computation.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import com.obnomex.p4p.policies.userid.AppIdManager;
import tracking.Settings2;

public class RequestParamProvider implements Settings2.SessionListener {
    /**
     * Volatile because the listener callbacks and the getters may run on different threads.
     */
    protected volatile String cachedDeviceInfo, cachedHeaderValue;
    /**
     * -1 means not loaded yet; it stays -1 after a failed lookup, so the lookup is retried on the
     * next call.
     */
    protected int cachedVersionCode = -1;

    RequestParamProvider() {
    }

    public String getUserIdValue() {
        // Null when there is no user id; otherwise its appId field.
        return App.getInstance().getUserIdPolicy().getUserId() != null ? App.getInstance().getUserIdPolicy().getUserId().appId : null;
    }

    @Override
    public void onStartRefresh() {
        // buildHeaderValue does not read its argument, so both callbacks rebuild the same string
        // from current locale and setup values.
        cachedHeaderValue = buildHeaderValue(true);
    }

    @Override
    public void onStopRefresh() {
        cachedHeaderValue = buildHeaderValue(false);
    }

    public String getPackageName2() {
        return App.getInstance().getPackageName();
    }

    public String getAppId() {
        return App.getInstance().getSetupPolicy().getAccessToken();
    }

    public int getVersionCode() {
        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }
        try {
            PackageManager manager = App.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            cachedVersionCode = info.versionCode;
        } catch (Throwable tr) {

        }
        return cachedVersionCode;
    }

    // mobile country code + mobile network code
    public String getMccMnc() {
        Configuration conf = App.getInstance().getResources().getConfiguration();
        // The two codes are joined without padding or separator, for example mcc 310 and mnc 26
        // give "31026"; with no SIM both are 0, giving "00".
        return Integer.toString(conf.mcc) + Integer.toString(conf.mnc);
    }

    public String getCountry2() {
        return getLocale().getCountry();
    }

    public String getLanguage2() {
        return getLocale().getLanguage();
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getDeviceInfo() {
        // format: "<manufacturer>;<model>;<width>x<height>;<density dpi>"
        if (cachedDeviceInfo == null) {
            String platform = Build.MANUFACTURER;
            String model = Build.MODEL;
            int[] info = getScreenSize();
            cachedDeviceInfo = platform + ";" + model + ";" + info[0] + "x" + info[1] + ";" + info[2];
        }
        return cachedDeviceInfo;
    }

    public int[] getScreenSize() {

        // Holds smaller side in dp, larger side in dp and density dpi; all three stay 0 if
        // anything below fails.
        int[] info = new int[3];
        try {
            WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 the real size, including system bars, replaces the size filled in
                // above.
                display.getRealMetrics(metrics);
            }
            float scale = App.getInstance().getResources().getDisplayMetrics().density;
            // Pixels are turned into dp and rounded, for example 1080x1920 px at density 3.0 gives
            // 360x640.
            int dpHeight = Math.round(metrics.heightPixels / scale);
            int dpWidth = Math.round(metrics.widthPixels / scale);
            // Keeps the value independent of orientation: a landscape 640x360 is stored as
            // 360x640.
            if (dpWidth > dpHeight) { // the smaller side always goes first
                int tmp = dpHeight;
                dpHeight = dpWidth;
                dpWidth = tmp;
            }
            info[0] = dpWidth;
            info[1] = dpHeight;
            info[2] = metrics.densityDpi;

        } catch (Throwable tr) {
        }
        return info;
    }


    public String getPlatform() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SSO id of the current user, or null if there is no user id.
     */
    public String getSsoId() {
        return App.getInstance().getUserIdPolicy().getUserId() != null ? App.getInstance().getUserIdPolicy().getUserId().ssoId : null;
    }

    /**
     * Returns the UDID of the current user id, or the generated one if there is no user id.
     */
    public String getUdid() {
        if (App.getInstance().getUserIdPolicy().getUserId() != null) {
            return App.getInstance().getUserIdPolicy().getUserId().udid;
        } else {
            return AppIdManager.getUdid();
        }
    }

    public String getHeaderValue() {
        if (cachedHeaderValue == null) {
            // Built on first use; afterwards only the session callbacks replace it.
            cachedHeaderValue = buildHeaderValue(Settings2.getInstance().isDeviceInfoAllowed());
        }
        return cachedHeaderValue;
    }

    protected String buildHeaderValue(boolean canCallSettings) {
        // Six fields, each followed by ";": platform, OS release, package name, app id, language,
        // country.
        String formatString = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";
        String headerValue = String.format(formatString,
                getPlatform(),
                getOsVersion(),
                getPackageName2(),
                getAppId(),
                getLanguage2(),
                getCountry2());
        // Lowercased as a whole, so a locale of en_US ends the string with "en;us;".
        headerValue = headerValue.toLowerCase();
        return headerValue;
    }

    // set get params
    public Uri appendCommonParams(Uri uri) {
        // Parameters are only ever appended; the query already on the URI stays unchanged.
        Uri.Builder newUri = uri.buildUpon();
        try {
            String udid = getUdid();
            final String userIdValue = getUserIdValue();
            final String ssoId = getSsoId();
            String applicationId = App.getInstance().getSetupPolicy().getStoreId();
            String platform = getPlatform();
            String language = getLanguage2();
            String country = getCountry2();
            String os_version = getOsVersion();
            String device_version = getDeviceInfo();
            String version = getAppId(); // "appVersion"
            String carrier = getMccMnc();
            // Always appended, even when the URI already carries p4p_api.
            newUri.appendQueryParameter("p4p_api", "1");
            if (uri.getQueryParameter("udid") == null) {
                newUri.appendQueryParameter("udid", udid);
            }
            // Both spellings of each name are sent so servers reading either one receive it.
            if (userIdValue != null) {
                if (uri.getQueryParameter("appid") == null) {
                    newUri.appendQueryParameter("appid", userIdValue);
                }
                if (uri.getQueryParameter("appId") == null) {
                    newUri.appendQueryParameter("appId", userIdValue);
                }
            }
            if (ssoId != null) {
                if (uri.getQueryParameter("p4pssoId") == null) {
                    newUri.appendQueryParameter("p4pssoId", ssoId);
                }
                if (uri.getQueryParameter("p4pSsoId") == null) {
                    newUri.appendQueryParameter("p4pSsoId", ssoId);
                }
            }
            if (uri.getQueryParameter("application_id") == null) {
                newUri.appendQueryParameter("application_id", applicationId);
            }
            if (uri.getQueryParameter("applicationId") == null) {
                newUri.appendQueryParameter("applicationId", applicationId);
            }
            if (uri.getQueryParameter("sys") == null) {
                newUri.appendQueryParameter("sys", platform);
            }
            if (uri.getQueryParameter("os_type") == null) {
                newUri.appendQueryParameter("os_type", platform);
            }
            if (uri.getQueryParameter("language") == null) {
                newUri.appendQueryParameter("language", language);
            }
            // Without device-info permission only the identity, platform and language parameters
            // are added.
            if (!Settings2.getInstance().isDeviceInfoAllowed()) {
                return newUri.build();
            }
            if (uri.getQueryParameter("os") == null) {
                newUri.appendQueryParameter("os", os_version);
            }
            if (uri.getQueryParameter("os_version") == null) {
                newUri.appendQueryParameter("os_version", os_version);
            }
            if (uri.getQueryParameter("device_version") == null) {
                newUri.appendQueryParameter("device_version", device_version);
            }
            if (uri.getQueryParameter("country") == null) {
                newUri.appendQueryParameter("country", country);
            }
            if (uri.getQueryParameter("app_version") == null) {
                newUri.appendQueryParameter("app_version", version);
            }
            if (uri.getQueryParameter("app") == null) {
                newUri.appendQueryParameter("app", version);
            }
            if (uri.getQueryParameter("carrier") == null) {
                newUri.appendQueryParameter("carrier", carrier);
            }
        } catch (Throwable tr) {
        }
        return newUri.build();
    }

    /**
     * Unlike appendCommonParams this overwrites keys already in the map.
     */
    public Map<String, String> putCommonParams(Map<String, String> params) {
        try {
            // for encoded values
            String udid = URLEncoder.encode(getUdid(), "utf-8");

            final String userIdValue = getUserIdValue() != null ? URLEncoder.encode(getUserIdValue(), "utf-8") : null;
            final String ssoId = getSsoId() != null ? URLEncoder.encode(getSsoId(), "utf-8") : null;

            String applicationId = URLEncoder.encode(App.getInstance().getSetupPolicy().getStoreId(), "utf-8");
            String platform = URLEncoder.encode(getPlatform(), "utf-8");
            String language = URLEncoder.encode(getLanguage2(), "utf-8");
            String country = URLEncoder.encode(getCountry2(), "utf-8");
            String os_version = URLEncoder.encode(getOsVersion(), "utf-8");
            String device_version = URLEncoder.encode(getDeviceInfo(), "utf-8");
            String version = URLEncoder.encode(getAppId(), "utf-8"); // "appVersion"
            String carrier = URLEncoder.encode(getMccMnc(), "utf-8");
            params.put("p4p_api", "1");
            params.put("udid", udid);
            // put user infos only if available
            if (userIdValue != null) {
                params.put("appid", userIdValue);
                params.put("appId", userIdValue);
            }
            if (ssoId != null) {
                params.put("p4pssoId", ssoId);
                params.put("p4pSsoId", ssoId);
            }
            params.put("application_id", applicationId);
            params.put("applicationId", applicationId);
            params.put("sys", platform);
            params.put("os_type", platform);
            params.put("language", language);
            // The same device-info check as in appendCommonParams decides whether the remaining
            // seven keys are written.
            if (Settings2.getInstance().isDeviceInfoAllowed()) {
                params.put("os", os_version);
                params.put("os_version", os_version);
                params.put("device_version", device_version);
                params.put("country", country);
                params.put("app_version", version);
                params.put("app", version);
                params.put("carrier", carrier);
            }
        } catch (Throwable tr) {
        }
        return params;
    }
}
