/*
 * Wraps the app's configuration JSON object and exposes its entries through typed getters, most of
 * them URLs read with optString and a null default. firstObject picks, from a JSON array, the
 * entry whose appId equals this build's id. readCache and writeOptimized store and restore the
 * whole object as one modified-UTF string. A few derived values are computed on first use and kept
 * in fields: the in-app message sync, the parsed pdf-places update date and the pdf URL template.
 * Apart from needsUpdate, isEmpty and getPdfUrl, the getters dereference json, so it must be
 * loaded before they are called.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessageSync;
import com.obnomex.util.AssertUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends com.obnomex.p4p.core.JsonObjectResponse {
    /**
     * Static, so one formatter serves every instance; getPdfPlacesUpdate uses it to parse the
     * pdfPlacesJSONUpdate value.
     */
    private static final SimpleDateFormat iso8601DateFormat = new com.obnomex.util.GmtDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Keys looked up in the config object; each getter below reads exactly one of them.
     */
    private static final String JSON_IN_APP_MESSAGE = "inAppMsg";
    private static final String JSON_MIN_ANDROID_APP_VERSION = "minAndroidAppVersion";
    private static final String JSON_P4PLIFE_API_URL = "p4plifeApiUrl";
    private static final String JSON_SETTINGS = "settings";
    private static final String JSON_GET_APPID_URL = "getAppIdUrl";
    private static final String JSON_REGISTER_DEVICE_URL = "registerDeviceUrl";
    private static final String JSON_RESET_APPID_URL = "resetAppIdUrl";
    private static final String JSON_SET_RESET_FLAG_URL = "setResetFlagUrl";
    private static final String JSON_UNREGISTER_DEVICE_URL = "unregisterDeviceUrl";
    private static final String JSON_AKAMAI_URL = "akamaiUrl";
    private static final String JSON_ANDROID_STORE_LINK = "androidStoreLink";
    private static final String JSON_COMPANY_ID = "companyId";
    private static final String JSON_FEEDBACK_EMAIL = "feedbackEmail";
    private static final String JSON_UPDATE_TEXT = "updateText";
    private static final String JSON_PARAMETERS = "parameters";
    private static final String JSON_PDPL_UPDATE = "pdfPlacesJSONUpdate";
    private static final String JSON_PDPL_ZIP_URL = "pubPdfPlacesJSONZIP";

    private static final String JSON_PAYMENTS_LIST = "paymentsList";
    private static final String JSON_PAYMENTS_PROBEABO_ONCE_PER_APP = "probeAboOncePerApp";
    private static final String JSON_PAYMENTS_PROBEABO = "paymentsProbeAbo";
    private static final String JSON_PAYMENTS_BUY = "paymentsBuyV2";
    private static final String JSON_COUPCHECK = "couponCheck";

    private static final String JSON_PUSH_SERVER_URL = "pushServerUrl";

    protected String pdfUrlTemplate = null;


    public String getCouponCheckUrl() {
        return json.optString(JSON_COUPCHECK, null);
    }

    public String getPaymentsListUrl() {
        return json.optString(JSON_PAYMENTS_LIST, null);
    }

    public boolean isProbeAboOncePerApp() {
        // The flag is stored as a string, and only the exact text "1" counts as true. A missing
        // key defaults to "0", so the result is false, and a JSON boolean true reads as "true",
        // which is also false.
        return json.optString(JSON_PAYMENTS_PROBEABO_ONCE_PER_APP, "0").equals("1");
    }

    public String getPaymentsProbeAboUrl() {
        return json.optString(JSON_PAYMENTS_PROBEABO, null);
    }

    public String getPushServerUrl() {
        final String url = json.optString(JSON_PUSH_SERVER_URL, null);
        return url == null ? null : url.replace("http:", "https:");
    }

    /**
     * A config read from the cache still needs the server's copy.
     */
    public boolean needsUpdate() {
        return json == null || isFromCache();
    }

    /**
     * True when nothing usable was loaded (no object, or an object without keys).
     */
    public boolean isEmpty() {
        return json == null || json.length() == 0;
    }

    @Override
    public void readCache(final long check, final InputStream in) throws Exception {
        // Fails the assertion when check exceeds 20*1024*1024, before anything is read.
        AssertUtil.assertTrue(check <= 20*1024*1024);

        DataInputStream z = new DataInputStream(in);
        // Reads the single string that writeOptimized wrote and parses it back into the object.
        String data = z.readUTF();
        this.json = new JSONObject(data);
    }

    @Override
    public void writeOptimized(OutputStream out) throws Exception {
        DataOutputStream z = new DataOutputStream(out);
        // writeUTF throws UTFDataFormatException when the encoded text is longer than 65535 bytes,
        // so a larger config cannot be written in this form.
        z.writeUTF(json.toString());
    }

    /**
     * Filled from the build config when each instance is constructed; firstObject compares every
     * entry's appId against it.
     */
    protected String appId = App.getInstance().getBuildConfig().getAppId();

    // Picks the entry for this app's id; a single entry must match as well.
    @Override
    protected JSONObject firstObject(final JSONArray a) throws Exception {
        if (a.length() == 1) {
            final JSONObject item = a.getJSONObject(0);
            if (!item.optString("appId", "").equals(appId)) {
                throw new IllegalStateException();
            }
            return item;
        }

        // With zero or several entries the first entry whose appId matches wins; an empty array or
        // one with no match falls through to the throw.
        for (int i = 0; i < a.length(); i++) {
            final JSONObject item = a.getJSONObject(i);
            if (item.optString("appId", "").equals(appId)) {
                return item;
            }
        }

        throw new IllegalStateException();
    }


    public String getAppIdUrl() {
        return json.optString( JSON_GET_APPID_URL, null);
    }

    public String getRegisterDeviceUrl() { return json.optString(JSON_REGISTER_DEVICE_URL, null); }

    public String getResetAppIdUrl() {
        return json.optString( JSON_RESET_APPID_URL, null);
    }

    public String getSetResetFlagUrl() {return json.optString( JSON_SET_RESET_FLAG_URL, null); }

    public String getUnregisterDeviceUrl() {
        return json.optString( JSON_UNREGISTER_DEVICE_URL, null);
    }

    public String getAkamaiUrl() { return json.optString( JSON_AKAMAI_URL, null); }

    public String getAndroidStoreLink() {
        // Unlike the URL getters, this one returns a default instead of null when the key is
        // missing.
        return json.optString( JSON_ANDROID_STORE_LINK, "");
    }

    public int getCompanyId() {
        // -1 when the key is missing or its value cannot be converted to an int.
        return json.optInt( JSON_COMPANY_ID, -1);
    }

    public JSONObject getFeedbackEmail() {
        return json.optJSONObject( JSON_FEEDBACK_EMAIL);
    }

    public String getUpdateText() {
        return json.optString( JSON_UPDATE_TEXT, "");
    }

    private InappMessageSync inAppMessage = null;

    public InappMessageSync getInAppMessage() {
        // Built once, and only when the inAppMsg flag is true and both URLs from the push message
        // manager are non-null and non-empty. If any condition fails, or anything is thrown, the
        // field stays null and the next call tries again.
        if (inAppMessage == null) {
            try {
                if (json.optBoolean(JSON_IN_APP_MESSAGE, false)) {
                    String inAppMessagesUrl = com.obnomex.p4p.life.PushMessageManager.get().getInAppMessagesUrl();
                    String inAppMessagesConfirmUrl = com.obnomex.p4p.life.PushMessageManager.get().getInAppMessagesConfirmUrl();
                    if (inAppMessagesUrl != null && inAppMessagesUrl.length() > 0 && inAppMessagesConfirmUrl != null && inAppMessagesConfirmUrl.length() > 0) {
                        inAppMessage = new InappMessageSync(inAppMessagesUrl, inAppMessagesConfirmUrl, 1);
                    }
                }
            } catch(Throwable t) {
                inAppMessage = null;
            }
        }

        return inAppMessage;
    }

    public String getMinAndroidAppVersion() {
        return json.optString(JSON_MIN_ANDROID_APP_VERSION, null);
    }

    public String getP4pLifeApiUrl() {
        return json.optString(JSON_P4PLIFE_API_URL, null);
    }

    public JSONObject getParameters() {
        // A missing key yields a new empty object, but a key whose value is not an object yields
        // null from optJSONObject.
        if (json.has(JSON_PARAMETERS))
            return json.optJSONObject(JSON_PARAMETERS);
        else
            return new JSONObject();
    }

    private Date pdfPlacesUpdate = null;

    public synchronized Date getPdfPlacesUpdate() {
        // Parsed once and cached. A missing key returns null without caching, so later calls look
        // again. An unparsable value is cached as new Date(0), so callers get the epoch instead of
        // null. synchronized serializes calls on the same instance.
        if (pdfPlacesUpdate == null)
            try {
                String s = json.optString(JSON_PDPL_UPDATE, null);
                if (s==null)
                    return null;
                pdfPlacesUpdate = iso8601DateFormat.parse(s);
            } catch(ParseException e) {
                pdfPlacesUpdate = new Date(0);
            }
        return pdfPlacesUpdate;
    }

    public String getPubPdfPlacesZipUrl() {
        return json.optString(JSON_PDPL_ZIP_URL, null);
    }

    public JSONObject getSettings() {
        return json.optJSONObject(JSON_SETTINGS);
    }

    // Template with placeholders for pdf place id, file id and file name.
    public String getPdfUrl() {
        // Built once from the init policy's base URL and the data store's company id, not from the
        // companyId config key. The %d, %d, %s specifiers suit String.format; for example 12, 34
        // and "a.pdf" give .../pdfplace/12/files/34/a.pdf.
        if (pdfUrlTemplate == null) {
            pdfUrlTemplate = App.getInstance().getInitPolicy().getP4PBaseUrl() + "/pdf/published/company/" + App.getInstance().getInitState().getDataStore().getCompanyId() + "/pdfplace/%d/files/%d/%s";
        }
        return pdfUrlTemplate;
    }

    public String getPaymentsBuyUrl() {
        return json.optString(JSON_PAYMENTS_BUY, null);
    }

    private HashSet<String> flags = null;

}
