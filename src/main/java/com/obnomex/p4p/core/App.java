/*
 * Application subclass that builds the app-wide policy objects once per process and serves them
 * through getters on the static instance. onCreate stores the instance, reads the settings, finds
 * the process name and starts event tracking. A process other than the main one gets its own
 * WebView data directory and then returns early through handleNonMainProcess, so most policy
 * getters return null there. In the main process each policy comes from an overridable create
 * method, and the init, user id and access managers get onAppCreated last. Executors, cache store,
 * subscription policy, signature config and image loader are built lazily on first request.
 */
package com.obnomex.p4p.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import background.BackgroundTaskPolicy;
import background.DefaultBackgroundTaskPolicy;
import bookmarks.Logging;
import browser.DefaultBrowserPolicy;
import browser.Policy;
import content.ContentPolicy;
import defaultcontent.DefaultContentPolicy;
import network.HttpClientConfigurer;
import navigation.NavigationPolicy;
import app.notifications.NotificationHelper;
import app.notifications.NotificationPolicyFactory;
import app.res.StringResources;
import state.AppState;
import tracking.EventTracker;
import tracking.Settings2;
import tracking.UserParamProvider;
import app.webclient.DialogHelper;

import com.obnomex.p4p.autodelete.AutoDeletePolicy;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.DefaultCloudFactory;
import com.obnomex.p4p.debug.DebugStub;
import com.obnomex.p4p.policies.access.AccessManager;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.UserIdSyncListener;
import com.obnomex.p4p.policies.download.DownloadPolicy;
import com.obnomex.p4p.policies.download.ZipDownloadPolicy;
import com.obnomex.p4p.policies.issueclick.IssueClickPolicy;
import com.obnomex.p4p.policies.issueclick.PurchaseIssueClickPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.push.FcmPushReceiver;
import com.obnomex.p4p.policies.push.PushChannelManager;
import com.obnomex.p4p.policies.storage.IssueValueAdapter;
import com.obnomex.p4p.policies.storage.IssueValueReader;
import com.obnomex.p4p.policies.storage.StorageLocator;
import com.obnomex.p4p.policies.storage.ZipStorageLocator;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.p4p.policies.userid.DefaultAppIdManager;
import com.obnomex.p4p.policies.userissues.UserIssuesManager;
import com.obnomex.util.AssertUtil;
import com.obnomex.util.PackageUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class App extends Application implements UserParamProvider {

    /**
     * Reaches instance through logInfoInternal, so calling it before onCreate has assigned
     * instance throws NullPointerException.
     */
    public static void logInfo(String TAG, String message) {
        logInfoInternal(TAG, message, false);
    }

    /**
     * An AssertionError passed in is rethrown instead of being reported, so assertion failures
     * keep propagating out of the caller's catch block. Any other throwable makes it return
     * normally.
     */
    public static void logInfoException(String TAG, String message, Throwable e) {
        DebugStub debugLogger = instance.debugLogger;
        if (e instanceof AssertionError) {
            throw (AssertionError) e;
        }
    }

    public static void logInfoInternal(String TAG, String message, boolean noTracker) {
        DebugStub debugLogger = instance.debugLogger;
    }

    public static void logError(String TAG, String message) {
        logErrorInternal(TAG, message, false);
    }

    /**
     * Like logInfoException, it rethrows an AssertionError and returns for any other throwable.
     * runOnUiThread and runOnUiThreadDelayed hand their failures to it.
     */
    public static void logErrorException(String TAG, String message, Throwable e) {
        DebugStub debugLogger = instance.debugLogger;
        if (e instanceof AssertionError) {
            throw (AssertionError) e;
        }
    }

    public static void logErrorInternal(String TAG, String message, boolean noTracker) {
        DebugStub debugLogger = instance.debugLogger;
    }

    public static App getInstance() {
        return instance;
    }

    public AccessManager getAccessPolicy() {
        return accessPolicy;
    }

    public AppSettings getBuildConfig() {
        return buildConfig;
    }

    public final AppInitPolicy getInitPolicy() {
        return initPolicy;
    }

    public final AppState getAppState() {
        return appState;
    }

    /**
     * Falls back to "0.0.0" when the package lookup throws; onCreate compares the result against
     * the expected version from the settings.
     */
    public String getVersionName() {
        String v = "0.0.0";
        try {
            v = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (Throwable e) {
        }
        return v;
    }

    public P4PBaseActivity getCurrentActivity() {
        return getAppState().getCurrentActivity();
    }

    public Policy getBrowserPolicy() {
        return browserPolicy;
    }

    public Intent getHomeIntent() {
        return PackageUtil.getSelfLaunchInfo().getLaunchIntent();
    }

    /**
     * Holds the server time that getServerTimeMillis reads under "currServerTime".
     */
    public final SharedPreferences getDefaultPreferences() {
        return getPreferences("defprefs");
    }

    public DownloadPolicy getDownloadPolicy() {
        return downloadPolicy;
    }

    /**
     * Built on first call with two core threads; later calls return the same pool.
     */
    public ScheduledExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newScheduledThreadPool(2);
        }

        return threadPool;
    }

    public ContentPolicy getContentPolicy() {
        return contentPolicy;
    }

    public IssueClickPolicy getIssueClickPolicy() {
        return issueClickPolicy;
    }

    public IssueValueReader getStoragePolicy() {
        return storagePolicy;
    }

    public NavigationPolicy getNavigationPolicy() {
        return navigationPolicy;
    }

    public BackgroundTaskPolicy getBackgroundTaskPolicy() {
        return backgroundTaskPolicy;
    }

    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    public NotificationHelper getNotificationConfig() {
        return notificationConfig;
    }

    public AppConfig2 getSetupPolicy() {
        return setupPolicy;
    }

    /**
     * Created on first call. Its single non-daemon, maximum-priority thread runs tasks one at a
     * time in submission order, and onCreate queues the background task here.
     */
    public ScheduledExecutorService getSingleExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread h = new Thread(runnable);
                    h.setPriority(Thread.MAX_PRIORITY);
                    h.setDaemon(false);
                    return h;
                }
            });
        }

        return singleExecutor;
    }

    /**
     * The name goes through PrefsNameHelper.toPrefsName, which returns it unchanged, so
     * getPreferences("defprefs") opens the private preferences named "defprefs".
     */
    public SharedPreferences getPreferences(String name) {
        return getSharedPreferences(PrefsNameHelper.toPrefsName(name), Context.MODE_PRIVATE);
    }

    public FcmPushReceiver getPushPolicy() {
        return pushPolicy;
    }

    public String getCurrentProcessName() {
        return processName;
    }

    /**
     * Null while initPolicy is unset. That is the case before onCreate reaches
     * createAppInitPolicy, and in every process that is not the main one.
     */
    public AppSession getInitState() {
        if (initPolicy != null) {
            return initPolicy.getCurrentState();
        } else {
            return null;
        }
    }

    public StorageLocator getFileStoragePolicy() {
        return fileStoragePolicy;
    }

    /**
     * Integer division truncates, so 1,234,999 ms gives 1,234 s.
     */
    public long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Throws IllegalStateException while getUserId() is still null. userIdPolicy is only created
     * in the main process, so elsewhere this call throws NullPointerException instead.
     */
    @Override
    public String getUdid() throws IllegalStateException {
        if (getUserIdPolicy().getUserId() == null) {
            //wait until user ids have arrived
            throw new IllegalStateException();
        }

        return getUserIdPolicy().getUserId().udid;
    }

    public AppIdManager getUserIdPolicy() {
        return userIdPolicy;
    }

    /**
     * Fills the parameters sent with tracked events: fixed app type, build type "0", push flag,
     * app and SSO ids (null ids become empty strings) and the anonymization flag. Like getUdid, it
     * throws IllegalStateException before the user id exists, and it does so before anything is
     * written to params.
     */
    @Override
    public void putParams(Map<String, Object> params) throws IllegalStateException {
        //user id
        AppIdManager.UserId userId = getUserIdPolicy().getUserId();

        if (userId == null) {
            //wait until user ids have arrived
            throw new IllegalStateException();
        }

        //push enabled
        String pushEnabled = "0";
        // Push counts as enabled only when a push receiver exists and reports pushes enabled at
        // app level. The base createPushReceiver never supplies a receiver.
        if (getPushPolicy() != null && getPushPolicy().pushesEnabledOnAppLevel()) {
            pushEnabled = "1";
        }

        //build type
        String debugCode = Integer.toString(0);

        //anonymized
        String anon = "0";
        // The connectivity monitor is created in every process before onCreate's early return, so
        // it exists here.
        if (getConnectivityMonitor().isTrackingAnonymized()) {
            anon = "1";
        }

        params.put("app_type", "p4p");
        params.put("app_build_type", debugCode);
        params.put("push_enabled", pushEnabled);
        params.put("app_id", userId.appId == null ? "" : userId.appId);
        params.put("sso_id", userId.ssoId == null ? "" : userId.ssoId);
        params.put("anonymous", anon);

        // The channel list is sent only when the push receiver is a PushChannelManager. Subscribed
        // ids are joined with commas: channels 5, 7 and 9, with 7 unsubscribed, give "5,9". No
        // subscribed channel gives an empty string.
        if (getPushPolicy() != null && getPushPolicy() instanceof PushChannelManager) {
            //active push channels
            List<PushChannelManager.PushChannel> list = ((PushChannelManager) getPushPolicy()).getCurrChannelList();

            //encode
            StringBuilder sb = new StringBuilder();
            for (PushChannelManager.PushChannel ch : list) {
                if (ch.isSubscribed()) {
                    sb.append(ch.getId());
                    sb.append(',');
                }
            }
            // The length check keeps an empty builder from being cut to a negative length.
            if (sb.length() > 0) {
                //strip last comma
                sb.setLength(sb.length() - 1);
            }

            //put
            params.put("active_push_channels", sb.toString());
        }
    }

    public AutoDeletePolicy getAutoDeletePolicy() {
        return autoDeletePolicy;
    }

    public final UserIssuesManager getUserIssuesPolicy() {
        return userIssuesPolicy;
    }

    /**
     * Subclasses must supply both of these. createAppSettings is called in every process;
     * createAppInitPolicy is called only in the main one.
     */
    protected abstract AppInitPolicy createAppInitPolicy();

    protected abstract AppSettings createAppSettings();

    /**
     * The base version returns null, so getAutoDeletePolicy stays null unless a subclass overrides
     * this.
     */
    public AutoDeletePolicy createAutoDeletePolicy() {
        return null;
    }

    protected AccessManager createAccessManager() {
        return new AccessManager();
    }

    /**
     * Set in onCreate before any policy is created, so factory methods and policy constructors can
     * call getInstance().
     */
    private static App instance;
    private AppState appState = null;
    private String processName;
    private AccessManager accessPolicy;
    private AppSettings buildConfig;
    private NotificationHelper notificationConfig;
    protected ScheduledExecutorService singleExecutor;
    protected DebugStub debugLogger;
    private AppConfig2 setupPolicy;
    private NavigationPolicy navigationPolicy;
    private DownloadPolicy downloadPolicy;
    protected ScheduledExecutorService threadPool;
    private BackgroundTaskPolicy backgroundTaskPolicy;
    private ContentPolicy contentPolicy;
    private UserIssuesManager userIssuesPolicy;
    private IssueClickPolicy issueClickPolicy;
    private Policy browserPolicy;
    private InputMethodManager inputMethodManager;
    private NetworkPolicy networkPolicy;
    private UserIdSyncListener bookmarkCloud;
    // the event queue holds its listeners weakly, so the app keeps these two
    private Logging bookmarksPolicy;
    private AutoDeletePolicy autoDeletePolicy;
    private StorageLocator fileStoragePolicy;
    private AppInitPolicy initPolicy = null;
    private FcmPushReceiver pushPolicy;
    private IssueValueReader storagePolicy;
    private DialogHelper statsPolicy;
    private AppIdManager userIdPolicy;
    /**
     * Created in every process, unlike the policies that onCreate builds after its non-main early
     * return.
     */
    private AnalyticsTracker connectivityMonitor = null;
    private RequestParamProvider subscriptionPolicy = null;
    private HttpRequestFactory cacheStore = null;

    protected RequestParamProvider createSubscriptionPolicy() {
        return new RequestParamProvider();
    }

    protected AppState createAppState() {
        return new AppState();
    }

    protected Logging createLogging() {
        return new CloudBookmarksPolicy();
    }

    protected AnalyticsTracker createConnectivityMonitor() {
        return new AnalyticsTracker(this, false);
    }

    protected Policy createUrlPolicy() {
        return new DefaultBrowserPolicy();
    }

    public boolean isAppStateReady() {
        return getAppState().isReady();
    }

    /**
     * Compares the process name with the configured main process name. It needs buildConfig and
     * processName from onCreate, and the unknown name "???" counts as not main.
     */
    public boolean isMainProcess() {
        return processName.equals(buildConfig.getMainProcessName());
    }

    protected DownloadPolicy createDownloadPolicy() {
        return new ZipDownloadPolicy();
    }

    /**
     * getServerTimeMillis returns -1 when nothing is stored under "currServerTime", and this
     * method turns that into null. Each call reads the preference again.
     */
    public Date getCurrentServerDate() {
        if (getServerTimeMillis() == -1) {
            return null;
        } else {
            return new Date(getServerTimeMillis());
        }
    }

    public long getServerTimeMillis() {
        return getDefaultPreferences().getLong("currServerTime", -1);
    }

    protected ContentPolicy createContentPolicy() {
        return new DefaultContentPolicy();
    }

    protected IssueClickPolicy createIssueClickPolicy() {
        return new PurchaseIssueClickPolicy();
    }

    protected NavigationPolicy createNavigationPolicy() {
        return new NavigationPolicy();
    }

    protected BackgroundTaskPolicy createBackgroundTaskPolicy() {
        return new DefaultBackgroundTaskPolicy();
    }

    protected NetworkPolicy createNetworkPolicy() {
        return new NetworkPolicy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HttpClientConfigurer.configure(this);
        instance = this;
        long t00 = System.currentTimeMillis();

        // The startup config and settings are created in every process. buildConfig must exist
        // before isMainProcess and the tracking key are read below.
        setupPolicy = createStartupPolicy();

        //build config
        buildConfig = createAppSettings();

        //get process name
        ActivityManager.RunningAppProcessInfo proc = PackageUtil.getRunningProcessInfo(getInstance());
        // PackageUtil may report no process info. The name "???" then makes isMainProcess false,
        // so startup takes the non-main path.
        processName = proc == null ? "???" : proc.processName;

        boolean mainProcess = isMainProcess();

        //separate WebView data directory per process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android 9, one WebView data directory may be used by only one process, and the
            // suffix must be set before the process creates its first WebView. The main process
            // name is stripped from the front: "com.example.app:sync" with main name
            // "com.example.app" gives ":sync".
            if (!isMainProcess()) {
                String suffix = getBuildConfig().getMainProcessName();
                String procSuffix = processName;

                if (procSuffix.startsWith(suffix)) {
                    procSuffix = procSuffix.substring(suffix.length());
                }

                new StringBuilder().append("WebView.setDataDirectorySuffix(").append(procSuffix).append(")");
                WebView.setDataDirectorySuffix(procSuffix);
            }
        }

        // File storage and Settings2 are set up in every process, ahead of the tracker.
        fileStoragePolicy = createFileStoragePolicy();
        Settings2.init(this);

        //analytics
        {
            //init tracker
            EventTracker.Builder builder = EventTracker.create(this, this, true).
                    withKey(getBuildConfig().getTrackingId()).withDebug(false);
            // Non-main processes still start the tracker, but mark it as running outside the main
            // process.
            if (!mainProcess) {
                Log.e(EventTracker.TAG, "setNotInMainProcess(), now is: " + getCurrentProcessName());
                builder.setNotInMainProcess();
            }
            builder.start();
        }

        //connectivity monitor
        connectivityMonitor = createConnectivityMonitor();


        // Everything after this runs only in the main process. The return value of
        // handleNonMainProcess is ignored, and the fields set below stay null in other processes.
        if (!mainProcess) {
            handleNonMainProcess(processName);
            return;
        }

        long t0 = System.currentTimeMillis();
        networkPolicy = createNetworkPolicy();
        // Connectivity broadcasts reach the policy (evNetworkMonitorStatusUpdate) from now on.
        networkPolicy.register();
        backgroundTaskPolicy = createBackgroundTaskPolicy();
        // The background task is queued on the single executor only when the policy reports itself
        // enabled.
        if (backgroundTaskPolicy.isEnabled()) {
            getSingleExecutor().execute(backgroundTaskPolicy.getTask());
        }
        navigationPolicy = createNavigationPolicy();

        initPolicy = createAppInitPolicy();
        storagePolicy = createStoragePolicy();

        contentPolicy = createContentPolicy();
        statsPolicy = createStatsPolicy();
        userIdPolicy = createUserIdPolicy();
        accessPolicy = createAccessManager();

        pushPolicy = createPushReceiver();
        downloadPolicy = createDownloadPolicy();

        appState = createAppState();
        userIssuesPolicy = createUserIssuesManager();
        browserPolicy = createUrlPolicy();

        //click policy
        issueClickPolicy = createIssueClickPolicy();

        userIssuesPolicy = createUserIssuesManager();

        //cloud
        initCloudServices();
        // Created after initCloudServices has set the cloud factory and the user id sync listener.
        bookmarksPolicy = createLogging();
        notificationConfig = createNotificationHelper();

        //auto delete policy
        autoDeletePolicy = createAutoDeletePolicy();

        {
            // Asserts that the installed version name starts with the expected version from
            // settings; for example, "4.2.1" passes for "4.2". The "0.0.0" fallback of
            // getVersionName fails any expected prefix that it does not start with.
            String last = getVersionName();
            String expected = getBuildConfig().getExpectedVersion();
            AssertUtil.assertTrue(last.startsWith(expected), "app version IS: " + expected +
                    " SHOULD BE: " + last);
        }

        {
            // Throws IllegalStateException, and so aborts startup, when InappBrowserActivity is
            // missing from the manifest.
            InappBrowserActivity.checkManifestDeclared(this);
        }

        // The three managers are notified only after every policy field above has been assigned.
        getInitPolicy().onAppCreated();
        getUserIdPolicy().onAppCreated();
        getAccessPolicy().onAppCreated();
    }

    /**
     * Default notifications use the app name as title and the platform's error status icon.
     * Subclasses override this method to change them.
     */
    protected NotificationHelper createNotificationHelper() {
        return new NotificationPolicyFactory() {

            @Override
            public String getDefaultTitle() {
                return App.getInstance().getString(StringResources.app_name);
            }

            @Override
            public int getSmallIcon() {
                return android.R.drawable.stat_notify_error;
            }
        };
    }

    /**
     * The cloud factory is replaced on every call, while the sync listener is created only once
     * per App object.
     */
    protected void initCloudServices() {
        CloudManager.setFactory(new DefaultCloudFactory());

        if (bookmarkCloud == null) {
            bookmarkCloud = new UserIdSyncListener();
        }
    }

    protected AppConfig2 createStartupPolicy() {
        return new AppConfigProvider();
    }

    protected IssueValueReader createStoragePolicy() {
        return new IssueValueAdapter();
    }

    protected DialogHelper createStatsPolicy() {
        return new DialogHelper();
    }

    /**
     * Created on first call through createCacheStore, then reused.
     */
    public HttpRequestFactory getCacheStore() {
        if (cacheStore == null) {
            cacheStore = createCacheStore();
        }


        return cacheStore;
    }

    protected HttpRequestFactory createCacheStore() {
        return new HttpRequestFactory();
    }


    /**
     * Created on first call through createSubscriptionPolicy, then reused.
     */
    public RequestParamProvider getSubscriptionPolicy() {
        if (subscriptionPolicy == null) {
            subscriptionPolicy = createSubscriptionPolicy();
        }

        return subscriptionPolicy;
    }

    protected StorageLocator createFileStoragePolicy() {
        return new ZipStorageLocator();
    }

    /**
     * The base version returns null. With no push receiver, putParams reports push disabled and
     * sends no channel list.
     */
    protected FcmPushReceiver createPushReceiver() {
        return null;
    }

    /**
     * Called in non-main processes just before onCreate returns. The base version does nothing.
     */
    protected boolean handleNonMainProcess(String procName) {
        return false;
    }

    public AnalyticsTracker getConnectivityMonitor() {
        return connectivityMonitor;
    }

    protected AppIdManager createUserIdPolicy() {
        return new DefaultAppIdManager();
    }

    public DialogHelper getStatsPolicy() {
        return statsPolicy;
    }

    protected UserIssuesManager createUserIssuesManager() {
        return new UserIssuesManager();
    }

    /**
     * Needs a current activity with a window. Any failure, including a null current activity, is
     * caught here, so callers never see an exception.
     */
    public void hideKeyboard() {
        try {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0
            );
        } catch (Throwable e) {
        }
    }

    /**
     * Delegates to the current activity. Without one, the resulting exception is handed to
     * logErrorException instead of being thrown, and r never runs.
     */
    public void runOnUiThread(Runnable r) {
        try {
            getCurrentActivity().runOnUiThread(r);
        } catch (Throwable ex) {
            App.logErrorException("P4PLib2", "runOnUiThread EX", ex);
        }
    }

    /**
     * Drops the milliseconds: 1,234,567 ms becomes 1,234,000.
     */
    public Date getCurrentDate() {
        Date date = new Date();
        date.setTime((date.getTime() / 1000) * 1000);
        return date;
    }

    /**
     * Posts r to the current activity's decor view with a delay of timeout milliseconds. Failure
     * to reach a window goes to logErrorException, and r is then not scheduled.
     */
    public void runOnUiThreadDelayed(Runnable r, int timeout) {
        try {
            getCurrentActivity().getWindow().getDecorView().postDelayed(r, timeout);
        } catch (Throwable ex) {
            App.logErrorException("P4PLib2", "runOnUiThreadDelayed EX", ex);
        }
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    private final long launchTimestamp = System.currentTimeMillis();

    /**
     * When this process's application object was created (epoch ms); download tracking falls back
     * to it as the start time.
     */
    public long getLaunchTimestamp() {
        return launchTimestamp;
    }

    private long lastUserInteractionMillis;

    /**
     * Screens call this when the user acts on them (for example, back in the drawer).
     */
    public void notifyUserInteraction() {
        lastUserInteractionMillis = getCurrentTimeMillis();
    }

    private SignatureConfig signatureConfig;

    /**
     * Synchronized, so concurrent callers share one config. It is built from the "signature"
     * object of the stored settings; optJSONObject yields null when that key is absent.
     */
    public synchronized SignatureConfig getSignatureConfig() {
        if (signatureConfig == null) {
            signatureConfig = new SignatureConfig(AppConfigHolder.readSettings().optJSONObject("signature"));
        }
        return signatureConfig;
    }

    private app.images.ImageLoader imageLoader;

    /**
     * Loads images from URLs (article images, notification pictures). Created on first use.
     */
    public synchronized app.images.ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new app.images.ImageLoader();
        }
        return imageLoader;
    }

    /**
     * Whether the storage dialogs offer moving the e-paper data to another volume: only when the
     * device has more than one storage volume. Subclasses may switch it off.
     */
    public boolean isStorageChangeEnabled() {
        return com.obnomex.p4p.policies.storage.StorageManager.getInstance().getVolumes(false).length > 1;
    }
}
