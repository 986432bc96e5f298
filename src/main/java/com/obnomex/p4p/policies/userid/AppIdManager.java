/*
 * Keeps the current user identity (device udid, app id, SSO id and token) in one lock-guarded
 * field, restores it from an AES-encrypted preference when the app is created, and refreshes it
 * from the server. The constructor registers for app events. When evAppInitDone arrives with a
 * non-empty data store, performAppIdGet runs on the thread pool, sends the udid and related flags,
 * and feeds the parsed AppIdResponse into setUserId. setUserId posts identity events and persists
 * changed identities. The register and unregister calls each use their own endpoint and response
 * parser, and reschedule themselves after 120 seconds when the HTTP call fails. UserId values are
 * immutable and record the identity that was current when they were built, which isChanged
 * compares against.
 */
package com.obnomex.p4p.policies.userid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.HttpRequestFactory.BaseResponseHandler;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.util.AssertUtil;
import com.obnomex.util.CryptoUtil;

import app.brivetor.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppIdManager implements EventListener
{
    /**
     * Serves both as the query parameter name for the device id and as the JSON key in the saved
     * UserId model.
     */
    public static final String K_UDID = "udid";
    public static final String K_APPID = "appId";
    public static final String K_SSOID = "p4pSsoId";
    public static final String K_SSO_TOKEN = "p4pUserSsoToken";
    /**
     * Preference key under which saveUserIdModel stores the encrypted JSON of the current UserId
     * and loadSavedUserIdModel reads it back.
     */
    public static final String USERID_MODEL_PREF = "uidModel";
    public static final String TAG = "P4PLib2";
    /**
     * Query parameter carrying the udid reported by the app's user id policy; performAppIdGet
     * sends it only while no UserId is set.
     */
    private static final String PARAM_OLD_UDID = "old_udid";
    /**
     * Stays null until either the saved model loads or a server response is applied; it is read
     * and written under this instance's lock, including in performUnregisterDevice's synchronized
     * block.
     */
    private UserId mCurrUserId = null;
    /**
     * The udid wait loops keep polling every 500 ms until a udid appears or this flag is true.
     */
    private boolean mUdidFailed = false;

    /**
     * uiEvent dispatches on these three tags; only evAppInitDone leads to a network call here.
     */
    public AppIdManager()
    {
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("evWelriTecPurchasesRestored", this);
        EventPoster.register("evWelriTecInitDone", this);
    }

    public SsoConfig sso()
    {
        // Returns null, so callers must handle a missing SSO configuration.
        return null;
    }

    public boolean isLoggedInToSSO()
    {
        return false;
    }
    public UserInfo getUserInfo()
    {
        return null;
    }

    /**
     * Hex MD5 of ANDROID_ID concatenated with the salt; the same device and salt always give the
     * same string.
     */
    protected static String genAndroidIdBasedUdid(String salt)
    {
        String androidId = getANDROID_ID();

        return CryptoUtil.md5Hex(androidId + salt);
    }

    public static String getANDROID_ID()
    {
        Context ctx = App.getInstance();
        String androidId = Settings.Secure.getString
                (
                        ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

        return androidId;
    }

    public static String getUdid()
    {
        // The package name is the salt, so two apps on one device get different udids.
        return genAndroidIdBasedUdid(App.getInstance().getPackageName());
    }

    /**
     * Asks the app's user id policy for its udid and returns null when no policy is configured;
     * only performAppIdGet uses it, and only when no UserId is set yet.
     */
    protected String getOldUdid()
    {
        if(App.getInstance().getUserIdPolicy()!=null)
            return App.getInstance().getUserIdPolicy().getUdid();
        return null;
    }

    public synchronized UserId getUserId()
    {
        return mCurrUserId;
    }

    public synchronized boolean isUserEstablished()
    {
        return !(mCurrUserId==null);
    }

    /**
     * Runs on the thread pool. A missing preference leaves the state untouched, and decrypt or
     * parse failures are swallowed, so mCurrUserId stays null and a later server fetch must
     * establish it.
     */
    protected void loadSavedUserIdModel()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SharedPreferences prefs = App.getInstance().getDefaultPreferences();

                    String savedModel = prefs.getString(USERID_MODEL_PREF,null);

                    if(savedModel==null)
                        return;

                    // The key comes from the build config and is ASCII-encoded exactly as in
                    // saveUserIdModel, so data written there decrypts here.
                    byte[] keyBa = App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII");
                    String modelStr = CryptoUtil.decryptAes(savedModel,keyBa);
                    // The string constructor throws JSONException when the udid key is missing,
                    // which the catch below absorbs.
                    UserId userId = new UserId(modelStr);
                    // setLoadedUserId does not write back to preferences, so loading never
                    // re-saves the same model.
                    setLoadedUserId(userId);
                }
                catch (Throwable ignored)
                {

                }
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    public void onAppCreated()
    {
        loadSavedUserIdModel();
    }

    public void onAppSessionStarted()
    {

    }

    public void onAppSessionEnded()
    {

    }

    /**
     * Parses the register reply; status defaults to "error" when absent, so isOk is true only for
     * an explicit "ok" in any letter case.
     */
    protected static class RegisterDeviceResponse extends BaseResponseHandler
    {
        private JSONObject response;
        private String status;
        private String error;

        public String getError()
        {
            return error;
        }

        public boolean isOk()
        {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public HttpResult processResponse(HttpResult hres)
        {
            try
            {
                JSONObject o = getResponseAsJSONObject(hres);
                response = o;
                // A body that is not a JSON object leaves status and error unset and returns the
                // result unchanged.
                if(o==null)
                    return hres;

                status = response.optString("status","error");
                response.optString("payments","");
                error = response.optString("error", "error");
            }
            catch (Throwable e)
            {
                // Parse failures are recorded on the HttpResult instead of being thrown to the
                // caller.
                hres.setProcessingError(e);
            }

            return hres;
        }
    }

    /**
     * Parses the app id reply; appId, ssoId and ssoToken are null when their keys are absent.
     */
    protected static class AppIdResponse extends BaseResponseHandler
    {
        private JSONObject response;
        private String status;
        private String appId;
        private String ssoId;
        private String ssoToken;
        private boolean newUserFlag;
        private boolean resetFlag;

        public String getAppId()
        {
            return appId;
        }

        public String getSsoId() {
            return ssoId;
        }

        public String getSsoToken() {
            return ssoToken;
        }

        public boolean isNewUser() {
            return newUserFlag;
        }

        public boolean isReset() {
            return resetFlag;
        }

        public boolean isOk()
        {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public HttpResult processResponse(HttpResult hres)
        {
            try
            {
                JSONObject o = getResponseAsJSONObject(hres);
                response = o;
                if(o==null)
                    return hres;

                status = response.optString("status","error");
                appId = response.optString("appId", null);
                ssoId = response.optString("p4pssoId", null);
                ssoToken = response.optString("ssoToken",null);
                // A flag is true only for the integer 1: "new":1 sets it, while "new":2 or a
                // missing key leaves it false.
                newUserFlag = response.optInt("new",0) == 1;
                resetFlag = response.optInt("reset",0) == 1;
            }
            catch (Throwable e)
            {
                hres.setProcessingError(e);
            }

            return hres;
        }
    }

    /**
     * Parses the unregister-device reply the same way as the register reply: missing status
     * becomes "error".
     */
    protected static class UnregisterDeviceResponse extends BaseResponseHandler
    {
        private JSONObject response;
        private String status;
        private String error;

        public String getError()
        {
            return error;
        }

        public boolean isOk()
        {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public HttpResult processResponse(HttpResult hres)
        {
            try
            {
                JSONObject o = getResponseAsJSONObject(hres);
                response = o;
                if(o==null)
                    return hres;

                status = response.optString("status","error");
                error = response.optString("error", "error");
            }
            catch (Throwable e)
            {
                hres.setProcessingError(e);
            }

            return hres;
        }
    }

    /**
     * Parses the reset-app-id reply; the status and error defaults match the other parsers.
     */
    protected static class UnregisterAllOthersResponse extends BaseResponseHandler
    {
        private JSONObject response;
        private String status;
        private String error;

        public String getError()
        {
            return error;
        }

        public boolean isOk()
        {
            return status.equalsIgnoreCase("ok");
        }

        @Override
        public HttpResult processResponse(HttpResult hres)
        {
            try
            {
                JSONObject o = getResponseAsJSONObject(hres);
                response = o;
                if(o==null)
                    return hres;

                status = response.optString("status","error");
                error = response.optString("error", "error");
            }
            catch (Throwable e)
            {
                hres.setProcessingError(e);
            }

            return hres;
        }
    }

    /**
     * Serializes the UserId to JSON, AES-encrypts it with the build file key, and commits it on a
     * pool thread; any failure is dropped, so the preference keeps the previous model.
     */
    protected void saveUserIdModel(final UserId userId)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String jsonUserStr = userId.toJson().toString();

                    byte[] keyBa = App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII");
                    String encrypted = CryptoUtil.encryptAes(jsonUserStr, keyBa);
                    App.getInstance().getDefaultPreferences().edit().putString(USERID_MODEL_PREF, encrypted).commit();
                }
                catch (Throwable ignored)
                {
                    //Nothing
                }
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    /**
     * Ignores the loaded value once any id is set, so an identity from a server response is never
     * replaced by disk data that finished loading later. A UserId built while none was set has a
     * null prev, so isChanged is true and evUserIdEstablished is posted.
     */
    protected synchronized void setLoadedUserId(UserId uid)
    {
        if(mCurrUserId!=null)
            return;
        boolean firstUserId = (mCurrUserId==null);
        mCurrUserId = uid;

        if(mCurrUserId.isChanged())
        {
            EventPoster.post(firstUserId?"evUserIdEstablished":"evUserIdChanged",mCurrUserId);
        }
        else
        {
            EventPoster.post("evUserIdrefreshed",mCurrUserId);
        }
    }

    /**
     * Replaces the current id unconditionally. A changed id posts evUserIdEstablished on first
     * set, or evUserIdChanged otherwise, and is persisted; an unchanged one posts
     * evUserIdrefreshed without saving. isChanged compares against the prev captured when uid was
     * built, not necessarily the value being replaced.
     */
    protected synchronized void setUserId(UserId uid)
    {
        boolean firstUserId = (mCurrUserId==null);
        mCurrUserId = uid;

        if(mCurrUserId.isChanged())
        {
            EventPoster.post(firstUserId?"evUserIdEstablished":"evUserIdChanged",mCurrUserId);
            saveUserIdModel(uid);
        }
        else
        {
            EventPoster.post("evUserIdrefreshed",mCurrUserId);
        }
    }

    /**
     * Registers the given app id for this device on a pool thread. On an "ok" status it stores a
     * UserId carrying that app id, and it posts evAppIdRegisterDevice with the status result.
     */
    public void performRegisterDevice(final String appId)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    App.logInfo(TAG,"performing register device for "+appId);
                    String registerUrl = App.getInstance().getInitState().getDataStore().getRegisterDeviceUrl();

                    String udid;

                    // The udid of an existing UserId takes precedence over the freshly generated
                    // one, so a restored identity keeps its device id.
                    if(getUserId() == null) {
                        udid = getUdid();
                    } else {
                        udid = getUserId().udid;
                    }

                    // Blocks the pool thread in 500 ms steps until a udid is available or
                    // mUdidFailed is set.
                    while(udid==null && !mUdidFailed)
                    {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable ignored){}

                        if (getUserId() == null) {
                            udid = getUdid();
                        } else {
                            udid = getUserId().udid;
                        }
                    }

                    AssertUtil.assertNotNull(udid);
                    String appIdParam = appId;

                    Uri.Builder b = Uri.parse(registerUrl).buildUpon();
                    b.appendQueryParameter(K_UDID,udid);
                    b.appendQueryParameter("appid", appIdParam);

                    Uri uri = b.build();

                    RegisterDeviceResponse response = new RegisterDeviceResponse();
                    App.getInstance().getCacheStore().newAuthGet(uri).setResponseProcessor(response).execute3();

                    if(!response.httpOk())
                    {
                        // Reschedules this same Runnable, so the retry repeats the whole run,
                        // including the udid lookup.
                        App.getInstance().getThreadPool().schedule(this,120L,TimeUnit.SECONDS);
                        return;
                    }

                    if (!response.isOk()) {
                        App.logInfo(TAG,"performRegisterDevice failed! Error message: " + response.getError());
                    } else {
                        App.logInfo(TAG,"performRegisterDevice successful for "+appId);

                        //udpate userId
                        updateUserId(udid);
                    }
                    // Posted after both success and an error status, but not after an HTTP failure
                    // or an exception.
                    EventPoster.post("evAppIdRegisterDevice",response.isOk());
                }
                catch (Throwable ignored)
                {
                }
            }

            // Without a current id it builds one from the udid and app id with no SSO data;
            // otherwise withAppId keeps the existing SSO credentials.
            private void updateUserId(String udid) {
                UserId newUserId;
                if(getUserId()==null)
                {
                    newUserId = new UserId(udid,appId,null,null);
                }
                else
                {
                    newUserId = getUserId().withAppId(appId);
                }
                setUserId(newUserId);
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    /**
     * Asks the server, via the reset-app-id URL, to drop the other devices for this user's udid
     * and app id. Local state is not changed; only evAppIdUnregisterAllOthers reports the outcome.
     * userId must be non-null, or run ends in the catch without sending a request.
     */
    public void performUnregisterAllOthers(final UserId userId)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    App.logInfo(TAG,"performing unregister all others devices");
                    String registerUrl = App.getInstance().getInitState().getDataStore().getResetAppIdUrl();

                    UserId uid = userId;

                    String udid = uid.udid;
                    String appId = uid.appId;

                    Uri.Builder b = Uri.parse(registerUrl).buildUpon();
                    b.appendQueryParameter(K_UDID,udid);
                    b.appendQueryParameter("appid",appId);

                    Uri uri = b.build();

                    UnregisterAllOthersResponse response = new UnregisterAllOthersResponse();
                    App.getInstance().getCacheStore().newAuthGet(uri).setResponseProcessor(response).execute3();

                    // An HTTP failure retries the whole request after 120 seconds.
                    if(!response.httpOk())
                    {
                        App.getInstance().getThreadPool().schedule(this,120L,TimeUnit.SECONDS);
                        return;
                    }

                    if (!response.isOk()) {
                        App.logInfo(TAG,"performUnregisterAllOthers failed! Error message: " + response.getError());
                    } else {
                        App.logInfo(TAG,"performUnregisterAllOthers successful");
                    }
                    EventPoster.post("evAppIdUnregisterAllOthers",response.isOk());
                }
                catch (Throwable ignored)
                {
                }
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    /**
     * Unregisters the given udid and app id. On an "ok" status it clears the app id of the current
     * id, requests a new one through the user id policy, and posts evAppIdUnregisterDevice; an
     * error status returns without posting.
     */
    public void performUnregisterDevice(final UserId userId)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // only the udid is logged, the UserId text holds the SSO token
                    App.logInfo(TAG,"performing unregister device for "+ (userId == null ? null : userId.udid));
                    String registerUrl = App.getInstance().getInitState().getDataStore().getUnregisterDeviceUrl();

                    UserId uid = userId;

                    String udid = uid.udid;
                    String appId = uid.appId;

                    Uri.Builder b = Uri.parse(registerUrl).buildUpon();
                    b.appendQueryParameter(K_UDID,udid);
                    b.appendQueryParameter("appid",appId);

                    Uri uri = b.build();

                    UnregisterDeviceResponse response = new UnregisterDeviceResponse();
                    App.getInstance().getCacheStore().newAuthGet(uri).setResponseProcessor(response).execute3();

                    if(!response.httpOk())
                    {
                        App.getInstance().getThreadPool().schedule(this,120L,TimeUnit.SECONDS);
                        return;
                    }

                    if (!response.isOk()) {
                        App.logInfo(TAG,"performUnregisterDevice failed! Error message: " + response.getError());
                        return;
                    }
                    // Locks the outer instance, the same monitor the synchronized getters and
                    // setters use.
                    synchronized (AppIdManager.this) {
                        // Assigned directly rather than through setUserId, so no identity event is
                        // posted and the cleared app id is not persisted.
                        mCurrUserId = mCurrUserId.withAppId(null);
                    }
                    App.logInfo(TAG,"performUnregisterDevice successful for "+ udid);
                    // The follow-up fetch is expected to bring a fresh app id, which then goes
                    // through setUserId.
                    App.getInstance().getUserIdPolicy().performAppIdGet();
                    EventPoster.post("evAppIdUnregisterDevice",response.isOk());
                }
                catch (Throwable ignored)
                {
                }
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    /**
     * Receives the restored purchases forwarded by uiEvent; does nothing here.
     */
    public void onWelriTecPurchasesRestored(List<Purchase> purchases)
    {
    }

    /**
     * Fetches the app id and SSO credentials for this device on a pool thread and applies an "ok"
     * reply through updateUserId. An HTTP failure retries in 120 seconds. A status other than "ok"
     * keeps the current id.
     */
    public void performAppIdGet()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UserId currentUserId = getUserId();
                    String oldUdid = null;
                    // The policy's old udid is sent only when no identity exists yet, for example
                    // on the first fetch after install.
                    if(currentUserId ==null)
                    {
                        oldUdid = getOldUdid();
                    }

                    String udid;
                    if(getUserId() == null) {
                        udid = getUdid();
                    } else {
                        udid = getUserId().udid;
                    }

                    while(udid==null && !mUdidFailed)
                    {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable ignored){}

                        if (getUserId() == null) {
                            udid = getUdid();
                        } else {
                            udid = getUserId().udid;
                        }
                    }

                    AssertUtil.assertNotNull(udid);

                    String appIdUrl = App.getInstance().getInitState().getDataStore().getAppIdUrl();
                    AssertUtil.assertNotNull(appIdUrl);

                    // The SSO id is sent only when a current id has one; a first fetch sends just
                    // the udid and optional old udid.
                    String ssoId = getUserId() == null ? null : getUserId().ssoId;

                    // Evaluates to false when no push policy is configured, so push_enabled=0 is
                    // sent.
                    boolean pushesEnabled = App.getInstance().getPushPolicy() != null && App.getInstance().getPushPolicy().pushesEnabledOnAppLevel();

                    Uri.Builder b = Uri.parse(appIdUrl).buildUpon();

                    AssertUtil.assertNotNull(udid);
                    b.appendQueryParameter(K_UDID, udid);
                    if(ssoId!=null) {
                        b.appendQueryParameter("p4pssoId", ssoId);
                    }
                    if(oldUdid !=null)
                        b.appendQueryParameter(PARAM_OLD_UDID, oldUdid);
                    b.appendQueryParameter("push_enabled", Integer.toString(pushesEnabled?1:0));

                    Uri uri = b.build();

                    AppIdResponse response = new AppIdResponse();
                    App.getInstance().getCacheStore().newAuthGet(uri).setResponseProcessor(response).execute3();

                    if(!response.httpOk())
                    {
                        App.getInstance().getThreadPool().schedule(this,120L,TimeUnit.SECONDS);
                        return;
                    }

                    // optString returns "" for a missing key, so the server time is stored only
                    // when present. An unparsable value throws into the catch and ends the run
                    // before the user id is updated.
                    final String csdstr = response.response.optString("currentDate");
                    if(!csdstr.isEmpty()) {
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
                        final Date currentServerDate = f.parse(csdstr);
                        // Stores the server time as epoch milliseconds under currServerTime, read
                        // as Berlin local time.
                        App.getInstance().getDefaultPreferences().edit().putLong("currServerTime", currentServerDate.getTime()).commit();
                    }


                    if(!response.isOk())
                    {
                        return;
                    }

                    // A reset reply applies the new identity and then calls the set-reset-flag
                    // URL; that call's result is not checked.
                    if (response.isReset())
                    {
                        updateUserId(udid, response);
                        String ssoUrl = App.getInstance().getInitState().getDataStore().getSetResetFlagUrl();
                        AssertUtil.assertNotNull(ssoUrl);
                        App.getInstance().getCacheStore().newAuthGet(ssoUrl).execute3();
                        return;
                    }

                    // Each branch below applies the reply through updateUserId, and setUserId then
                    // chooses between the changed and refreshed events.
                    if (response.isNewUser())
                    {
                        updateUserId(udid, response);
                    } else if (getUserId() == null)
                    {
                        updateUserId(udid, response);
                    }
                    //else if the new appId received is different than the stored in the app
                    else if (!Objects.equals(response.getAppId(), getUserId().appId))
                    {
                        updateUserId(udid, response);
                    } else {
                        updateUserId(udid, response);
                    }
                }
                catch (Throwable ignored)
                {
                }
            }

            // Without a current id it builds one from the reply. Otherwise it chains withAppId and
            // withSsoCredentials; both read prev from the current id, so isChanged compares the
            // final value with it. Example: the current id is udid u and app id a1, and the reply
            // carries a1 with no SSO fields: the values are equal, so only evUserIdrefreshed is
            // posted. A reply without p4pssoId clears any stored SSO id and token.
            private void updateUserId(String udid, AppIdResponse response)
            {
                UserId newUserId;

                if(getUserId()==null)
                {
                    newUserId = new UserId(udid,response.getAppId(),response.getSsoId(),response.getSsoToken());
                }
                else
                {
                    newUserId = (getUserId()).withAppId(response.getAppId()).withSsoCredentials(response.getSsoId(),response.getSsoToken());
                }

                setUserId(newUserId);
            }
        };

        App.getInstance().getThreadPool().execute(r);
    }

    /**
     * Always returns true. The data casts assume evWelriTecPurchasesRestored carries a List of
     * Purchase and evAppInitDone carries an AppSession.
     */
    @Override
    public boolean uiEvent(String tag, Object data)
    {
        if(tag.equals("evWelriTecPurchasesRestored"))
        {
            List<Purchase> purchases = (List<Purchase>)data;
            onWelriTecPurchasesRestored(purchases);
        }
        else if(tag.equals("evAppInitDone"))
        {
            AppSession appSession = (AppSession)data;
            // An empty data store means no app id fetch is started for this session.
            if(!appSession.getDataStore().isEmpty())
            {
                //Cloud Core not blocked
                performAppIdGet();
            }
        }
        else if(tag.equals("evWelriTecInitDone"))
        {
        }
        return true;
    }

    /**
     * An inner class: both constructors read the outer manager's current id into prev, so a UserId
     * is always built against one manager. Equality covers the four identity fields and ignores
     * prev and the cached hash.
     */
    public class UserId
    {
        public final String udid;
        public final String appId;
        public final String ssoId;
        public final String ssoToken;
        /**
         * The id that was current when this one was built; each UserId keeps its predecessor, so
         * chains of earlier ids stay reachable.
         */
        public final UserId prev;
        
        /**
         * Cached result of getHash; the fields are final, so it never goes stale.
         */
        private String hash = null;

        protected UserId(String udid, String appId, String ssoId, String ssoToken)
        {
            super();

            this.udid = udid;
            this.appId = appId;
            this.ssoId = ssoId;
            this.ssoToken = ssoToken;
            this.prev = AppIdManager.this.getUserId();
        }

        /**
         * True when any identity field differs from prev, or when prev is null.
         */
        public boolean isChanged()
        {
            return !this.equals(prev);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            // The exact-class check keeps a subclass from comparing equal to a plain UserId.
            if (o == null || getClass() != o.getClass()) return false;
            UserId userId = (UserId) o;
            return Objects.equals(udid, userId.udid) && Objects.equals(appId, userId.appId) && Objects.equals(ssoId, userId.ssoId) && Objects.equals(ssoToken, userId.ssoToken);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(udid, appId, ssoId, ssoToken);
        }

        @Override
        public String toString()
        {
            return "UserId{" +
                    K_UDID+"='"+ udid + '\''+
                    ", " +K_APPID+"='"+ appId + '\''+
                    ", " +K_SSOID+"='"+ ssoId + '\''+
                    ", " +K_SSO_TOKEN+"='"+ ssoToken + '\''+
                    ", prev=" + (prev == null ? "null" : prev.toJson().toString()) +
                    ", mHash='" + hash + '\'' +
                    '}';
        }

        /**
         * Rebuilds a saved model: a udid is required (getString throws without it), while the
         * other fields fall back to null.
         */
        public UserId(String modelStr) throws JSONException
        {
            super();
            JSONObject model = new JSONObject(modelStr);
            this.udid = model.getString(K_UDID);
            this.appId = model.optString(K_APPID,null);
            this.ssoId = model.optString(K_SSOID,null);
            this.ssoToken = model.optString(K_SSO_TOKEN,null);
            this.prev = AppIdManager.this.getUserId();
        }

        /**
         * put with a null value stores no mapping, so null fields are absent from the JSON and
         * read back as null by the string constructor.
         */
        public JSONObject toJson()
        {
            JSONObject o = new JSONObject();
            try
            {
                o.put(K_UDID,this.udid);
                o.put(K_APPID,this.appId);
                o.put(K_SSOID,this.ssoId);
                o.put(K_SSO_TOKEN,this.ssoToken);
            }
            catch (JSONException e)
            {
                //Nothing
            }

            return o;
        }

        public UserId withAppId(String appId)
        {
            //Note new UserId is not immediately saved. We need setUserId
            //Only save the model data on 'set' events
            //Otherwise we won't know if the prev:UserId is really old.
            return new UserId(this.udid,appId,this.ssoId,this.ssoToken);
        }

        public UserId withSsoCredentials(String ssoId, String ssoToken)
        {
            //Note new UserId is not immediately saved. We need setUserId
            //Only save the model data on 'set' events
            //Otherwise we won't know if the prev:UserId is really old.
            return new UserId(this.udid,this.appId,ssoId,ssoToken);
        }

        /**
         * Concatenates the four fields, substituting each null field's key name, and caches the
         * hex MD5. Example: udid "u" with the other fields null hashes
         * "uappIdp4pSsoIdp4pUserSsoToken".
         */
        public String getHash()
        {
            if (hash != null)
                return hash;

            StringBuilder sb = new StringBuilder();

            sb.append(this.udid==null?K_UDID:this.udid);
            sb.append(this.appId==null?K_APPID:this.appId);
            sb.append(this.ssoId==null?K_SSOID:this.ssoId);
            sb.append(this.ssoToken==null?K_SSO_TOKEN:this.ssoToken);

            hash = CryptoUtil.md5Hex(sb.toString());

            return hash;
        }
    }

}
