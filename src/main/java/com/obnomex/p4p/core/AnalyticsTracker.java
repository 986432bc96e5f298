/*
 * Records analytics events (login, logout, issue opened, download completed or failed, purchase)
 * by turning app state into positional arguments for EventTracker.getInstance().track, and keeps
 * two tracking flags in the default SharedPreferences. Download tracking relies on per-issue state
 * shared between methods: setDownloadProperties records whether a download was auto-initiated and
 * when it started, and the evIssueDirUpdate listener and trackPageByPageDownloadFail read that
 * state later. So setDownloadProperties should run before download events arrive; otherwise the
 * app launch timestamp is reported as the start time. The issue, download and purchase methods
 * swallow any Throwable, so a failed lookup drops the event instead of propagating.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.storage.ItemState;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

import app.brivetor.Issue;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import tracking.EventTracker;
import com.obnomex.uilib.ForegroundTracker;

public class AnalyticsTracker implements EventListener {


    /**
     * Purchase categories sent in purchase events; purchaseTypeToString turns each into its
     * uppercase name, and determinePurchaseType can derive all of them except AUTORENEWAL and
     * BUNDLE.
     */
    public enum PurchaseType
    {
        ABO,
        AUTORENEWAL,
        BUNDLE,
        COUPON,
        FREEISSUE,
        PRINTABO,
        PROBEABO,
        SINGLE
    }


    /**
     * Fluent JSON payload for a purchase, serialized with toString into the purchase event; any
     * exception from put is swallowed, so a failed put just leaves that key out.
     */
    public static class PurchaseRecord extends JSONObject
    {
        public PurchaseRecord(String transId)
        {
            try {
                put("transaction_id", transId);
                // Flags are stored as the strings "0" and "1", not as JSON booleans, and default
                // to "0" until a setter changes them.
                put("is_restored", "0");
                put("is_renewal", "0");
            }
            catch (Throwable t) { }
        }

        public PurchaseRecord setGpToken(String gpToken)
        {
            // A null argument leaves the key absent rather than storing JSON null; the other
            // nullable setters below do the same.
            if (gpToken == null) return this;
            try {
                put("gp_token", gpToken);
            }
            catch (Throwable t) { }
            return this;
        }

        public PurchaseRecord setRenewal(boolean isRenewal)
        {
            try {
                put("is_renewal", isRenewal ? "1" : "0");
            }
            catch (Throwable t) { }
            return this;
        }

        public PurchaseRecord setRestored(boolean isRestored)
        {
            try {
                put("is_restored", isRestored ? "1" : "0");
            }
            catch (Throwable t) { }
            return this;
        }

        public PurchaseRecord setOriginalStoreProduct(String originalProductId)
        {
            if (originalProductId == null) return this;
            try {
                put("original_store_product", originalProductId);
            }
            catch (Throwable t) { }
            return this;
        }

        public PurchaseRecord setAmount(String amount)
        {
            if (amount == null) return this;
            try {
                put("amount", amount);
            }
            catch (Throwable t) { }
            return this;
        }

        public PurchaseRecord setCurrency(String currency)
        {
            if (currency == null) return this;
            try {
                put("currency", currency);
            }
            catch (Throwable t) { }
            return this;
        }
    }


    public static final String TRACKING_LOGIN_EVENT = "login";
    public static final String TRACKING_LOGOUT_EVENT = "logout";
    public static final String TRACKING_ISSUE_OPEN_EVENT = "open_issue";
    public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";
    public static final String TRACKING_ISSUE_DOWNLOAD_FAILED = "download_fail";
    public static final String TRACKING_PURCHASE_EVENT = "purchase";


    public static final String CP_ANONYMOUS = "anonymous";
    public static final String CP_APPID = "app_id";
    public static final String CP_SELECTED_REGION = "selected_region";
    public static final String CP_SSOID = "sso_id";
    public static final String CP_BUILD_TYPE = "app_build_type";
    public static final String CP_APP_TYPE = "app_type";
    public static final String CP_APP_TYPE_P4P = "p4p";
    public static final String CP_PUSH_ENABLED = "push_enabled";
    public static final String CP_ACTIVE_PUSH_CHANNELS = "active_push_channels";


    protected App mApp;
    /**
     * Issue ids whose current download was started as an auto-download; an id is dropped when
     * setDownloadProperties marks it manual or when a download event arrives for a URL that is not
     * a complete-download URL.
     */
    protected HashSet<Integer> mAutoDownloadInitiatedIssueIds = new HashSet<>();
    /**
     * Download start time per issue id; entries are overwritten but never removed, so later events
     * for the same issue reuse the last recorded time.
     */
    protected SparseArray<Long> mDownloadStartTimesTimestamps = new SparseArray<>();
    /**
     * Fallback for the anonymized flag when preferences hold no stored value.
     */
    protected final boolean mTrackingIsAnonymizedByDefault;
    protected SharedPreferences mAppPrefs;

    public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";
    public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";


    /**
     * Preferences come from the App singleton rather than the passed app. Registering for
     * evIssueDirUpdate routes download state changes to uiEvent.
     */
    AnalyticsTracker(App app, boolean anonymizeTrackingDefaultValue)
    {
        mApp = app;
        mTrackingIsAnonymizedByDefault = anonymizeTrackingDefaultValue;
        mAppPrefs = App.getInstance().getDefaultPreferences();

        EventPoster.register("evIssueDirUpdate", this);
    }


    /**
     * Prefix checks win over duration; the duration is in milliseconds with a 36-hour cut-off of
     * 129,600,000 ms. Example: a one-day span of 86,400,000 gives SINGLE, a seven-day span gives
     * ABO, and a span of exactly 36 hours or of zero or less gives null. A null product id throws
     * NullPointerException.
     */
    public static PurchaseType determinePurchaseType(String storeProductId, long subscriptedUntilTimestamp, long subscriptedFromTimestamp)
    {
        long timeDiff = subscriptedUntilTimestamp-subscriptedFromTimestamp;

        if (storeProductId.startsWith("freeIssue.")) return PurchaseType.FREEISSUE;
        else if (storeProductId.startsWith("probeAbo.")) return PurchaseType.PROBEABO;
        else if (storeProductId.startsWith("Coupon-")) return PurchaseType.COUPON;
        else if (storeProductId.startsWith("PrintAbo.")) return PurchaseType.PRINTABO;
        else if (timeDiff > 0 && timeDiff < 36L *3600L*1000L) return PurchaseType.SINGLE;
        else if (timeDiff > 36L *3600L*1000L) return PurchaseType.ABO;
        else return null;
    }


    /**
     * Sent as a "1" or "0" string in the final slot of most tracked events.
     */
    public String getAutoLoginParameter()
    {
        if (isAutoLogin()) return "1";
        else return "0";
    }


    public boolean isAutoLogin()
    {
        return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
    }


    /**
     * Uses the constructor default until setTrackingAnonymized stores a value.
     */
    public boolean isTrackingAnonymized()
    {
        return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }


    /**
     * A null purchaseType makes the switch throw NullPointerException; inside trackPurchase that
     * is caught and the event is dropped.
     */
    public String purchaseTypeToString(PurchaseType purchaseType)
    {
        switch (purchaseType)
        {
            case ABO:
                return "ABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
            case BUNDLE:
                return "BUNDLE";
            case COUPON:
                return "COUPON";
            case FREEISSUE:
                return "FREEISSUE";
            case PRINTABO:
                return "PRINTABO";
            case PROBEABO:
                return "PROBEABO";
            case SINGLE:
                return "SINGLE";
            default:
                return "";
        }
    }


    /**
     * commit writes synchronously, which is why the lint warning about apply is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public void setAutoLogin(boolean autoLogin)
    {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_AUTOLOGIN, autoLogin).commit();
    }


    /**
     * A later call for the same issue replaces both the auto flag and the start time.
     */
    public void setDownloadProperties(int issueId, boolean isAutodownload, long startTimeTimestamp)
    {
        if (isAutodownload) mAutoDownloadInitiatedIssueIds.add(issueId);
        else mAutoDownloadInitiatedIssueIds.remove(issueId);
        mDownloadStartTimesTimestamps.put(issueId, startTimeTimestamp);
    }


    @SuppressLint("ApplySharedPref")
    public void setTrackingAnonymized(boolean anonymized)
    {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_ANONYMIZED, anonymized).commit();
    }


    /**
     * categories must be non-null, and there is no try block, so exceptions propagate to the
     * caller. Expiry goes out in whole seconds (5,999 ms becomes 5); a missing expiry is sent as 0
     * and a missing ssoId as an empty string.
     */
    public void trackExternalAboLogin(boolean isAnonymousLogin, JSONArray categories, Date expires, String ssoId)
    {
        String categoriesStr = categories.toString();
        long expiresNumeric = (expires == null ? 0 : (expires.getTime()/1000));
        String ssoIdStr = (ssoId == null ? "" : ssoId);
        EventTracker.getInstance().track(TRACKING_LOGIN_EVENT, (isAnonymousLogin ? 1 : 0), categoriesStr, expiresNumeric, ssoIdStr, getAutoLoginParameter());
    }


    public void trackExternalAboLogout(boolean isAnonymous)
    {
        EventTracker.getInstance().track(TRACKING_LOGOUT_EVENT, (isAnonymous ? 1 : 0));
    }


    /**
     * A null mode throws inside the try, so the event is silently dropped; only "html" sets the
     * HTML flag.
     */
    public void trackIssueOpened(int issueId, int issueInCatalogId, int catalogId, String mode)
    {
        try {
            boolean isHtmlIssue = mode.equals("html");
            EventTracker.getInstance().track(TRACKING_ISSUE_OPEN_EVENT, "", issueId, issueInCatalogId, catalogId, (isHtmlIssue ? 1 : 0), getAutoLoginParameter());
        }
        catch (Throwable t) { }
    }


    /**
     * The issue id is parsed from the directory name, so a non-numeric name throws and the event
     * is dropped. A download counts as auto only if it was marked so and the app is in the
     * background. The network type maps to "WIFI", "3G" or "UNKNOWN", and 0 fills the
     * resumed-download slot used by uiEvent.
     */
    public void trackPageByPageDownloadFail(File downloadIssueDir, int triesMade, String errorDetail)
    {

        try {
            int issueId = Integer.parseInt(downloadIssueDir.getName());
            Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(issueId);
            String networkTypeDesc = "UNKNOWN";
            NetworkPolicy.NetworkType networkType = App.getInstance().getNetworkPolicy().getCurrentType();
            if (networkType == NetworkPolicy.NetworkType.WIFI) networkTypeDesc = "WIFI";
            else if (networkType == NetworkPolicy.NetworkType.MOBILE) networkTypeDesc = "3G";
            boolean isAutodownload = (mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !ForegroundTracker.getInstance().isInForeground());

            EventTracker.getInstance().track(TRACKING_ISSUE_DOWNLOAD_FAILED, (isAutodownload ? 1 : 0), issueId, issue.getGroupId(),
                    triesMade, errorDetail, networkTypeDesc, 0, mDownloadStartTimesTimestamps.get(issueId, App.getInstance().getLaunchTimestamp()), getAutoLoginParameter());
        }
        catch (Throwable t) { }
    }


    /**
     * With no purchaseType given, promoCode is treated as the store product id for
     * determinePurchaseType. If that returns null, or either date is null, the call throws and the
     * event is dropped. Dates are sent in whole seconds.
     */
    public void trackPurchase(String promoCode, PurchaseType purchaseType, int quantity, int catalogId, Date activeFrom, Date activeUntil, PurchaseRecord purchaseRecord)
    {
        try {
            if (purchaseType == null) purchaseType = determinePurchaseType(promoCode, activeUntil.getTime(), activeFrom.getTime());
            long activeFromSinceEpoch = activeFrom.getTime()/1000;
            long activeUntilSinceEpoch = activeUntil.getTime()/1000;
            EventTracker.getInstance().track(TRACKING_PURCHASE_EVENT, promoCode, quantity, purchaseTypeToString(purchaseType), "android", catalogId, activeFromSinceEpoch, activeUntilSinceEpoch, purchaseRecord.toString(), getAutoLoginParameter());
        }
        catch (Throwable t) { }
    }


    /**
     * Only ready and error states of evIssueDirUpdate are tracked; other events and states are
     * ignored, and true is returned in every case.
     */
    @Override
    public boolean uiEvent(String event, Object content) {

        if (event.equals("evIssueDirUpdate"))
        {
            try {
                ItemState itemState = (ItemState) content;
                if (itemState.isReady())
                {
                    // The item is assumed to be a ZipDir; any other type throws
                    // ClassCastException, which is swallowed.
                    ZipDir zipDir = (ZipDir) itemState.getItem();
                    Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(zipDir.getId());
                    boolean issueCompleted = Issue.isCompleteDownloadUrl(zipDir.getUrl());
                    boolean downloaditemWasGrandfathered = zipDir.getUrl().equals(issue.getFolderPath());
                    boolean downloadItemWasReleased = issue.isAkamai() && zipDir.isFromCdn() && !zipDir.getUrl().contains("&AKAMAIFAILED=1");
                    // A download counts as correct if its URL equals the issue's folder path, or
                    // if the issue is on Akamai, the item came from the CDN and the URL has no
                    // AKAMAIFAILED=1 marker.
                    boolean correctlyDownloaded = downloaditemWasGrandfathered || downloadItemWasReleased;

                    // Read the auto flag before the removal below, so this event still reports
                    // auto while later events for a non-complete URL report manual.
                    boolean isAutodownload = (mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !ForegroundTracker.getInstance().isInForeground());
                    if (!issueCompleted) mAutoDownloadInitiatedIssueIds.remove(issue.getId());
                    // The resumed-download flag is reported as-is in the not-grandfathered slot.
                    boolean notGrandfathered = zipDir.isResumedDownload();
                    String[] promoCodes = App.getInstance().getAccessPolicy().getDocAccessProducts(issue);
                    JSONArray promoCodesJson = new JSONArray();
                    for (int i=0; i<promoCodes.length; i++) promoCodesJson.put(promoCodes[i]);
                    // An issue with no access products is reported with the single promo code
                    // "free".
                    if (promoCodesJson.length() == 0) promoCodesJson.put("free");

                    EventTracker.getInstance().track(TRACKING_ISSUE_DOWNLOAD_COMPLETE, (isAutodownload ? 1 : 0), issue.getId(), issue.getGroupId(),
                            (correctlyDownloaded ? 1 : 0), (issueCompleted ? 1 : 0), promoCodesJson, (notGrandfathered ? 1 : 0),
                            mDownloadStartTimesTimestamps.get(zipDir.getId(), App.getInstance().getLaunchTimestamp()), getAutoLoginParameter());
                }
                else if (itemState.isError())
                {
                    ZipDir zipDir = (ZipDir) itemState.getItem();
                    Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(zipDir.getId());
                    boolean issueCompleted = Issue.isCompleteDownloadUrl(zipDir.getUrl());
                    boolean isAutodownload = (mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !ForegroundTracker.getInstance().isInForeground());
                    if (!issueCompleted) mAutoDownloadInitiatedIssueIds.remove(issue.getId());
                    // The zip dir token is reported as the error detail.
                    String errorDetail = zipDir.getToken();
                    String networkTypeDesc = "UNKNOWN";
                    NetworkPolicy.NetworkType networkType = App.getInstance().getNetworkPolicy().getCurrentType();
                    if (networkType == NetworkPolicy.NetworkType.WIFI) networkTypeDesc = "WIFI";
                    else if (networkType == NetworkPolicy.NetworkType.MOBILE) networkTypeDesc = "3G";

                    EventTracker.getInstance().track(TRACKING_ISSUE_DOWNLOAD_FAILED, (isAutodownload ? 1 : 0), issue.getId(), issue.getGroupId(),
                            ((issueCompleted ? 1 : 0)), errorDetail, networkTypeDesc, (zipDir.isResumedDownload() ? 1 : 0),
                            mDownloadStartTimesTimestamps.get(zipDir.getId(), App.getInstance().getLaunchTimestamp()), getAutoLoginParameter());
                }
            }
            catch (Throwable t) { }
        }

        // Returns true whether or not the event was handled or tracking failed.
        return true;
    }
}
