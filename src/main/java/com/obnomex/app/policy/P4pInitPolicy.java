package com.obnomex.app.policy;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;

import ads.AdConfig;
import ads.AdTagSetup;
import ads.ConsentManager;

import app.feed.CategoryConfig;
import app.welritec.billing.GooglePlayPayment;
import app.brivetor.AppConfig;
import app.brivetor.HelloMessages;
import app.brivetor.MinVersionChecker;
import app.brivetor.PdfPlaces;

import com.obnomex.app.InfApp;
import com.obnomex.app.model.CategoryList;
import com.obnomex.app.model.Feed;
import com.obnomex.app.model.PushSwitchList;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageSync;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.ui.messages.InAppMessageDialog;
import com.obnomex.p4p.ui.messages.MessageTabsDialog;
import com.obnomex.welritec.WelriTecProvider;
import com.yieldlove.adIntegration.Yieldlove;

import de.inFrankenNews.news.R;

import prompts.AppRatingManager;
import prompts.PushPopupManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class P4pInitPolicy extends AppInitPolicy implements EventListener {

    /**
     * Compared with getServerLoadTrials using "<", so a failed source is retried from the server
     * while its trial count is 0 or 1 and given up at 2.
     */
    private static final int SERVER_LOAD_TRIAL_LIMIT = 2;

    /**
     * Posted with the failed data source once per failure when a full pass ends without every
     * expected source loaded.
     */
    public static final String CONTENT_REFRESH_FAILED = "evContentRefreshFailed";
    /**
     * Key of the central config source; the other keys name its dependent sources, and the
     * categories key is also used to look the category list up in the session when a feed is
     * retried.
     */
    public static final String DSK_P4P_APP_DATA = "p4pAppData";
    public static final String DSK_APP_NEWS_CATEGORIES = "p4pNewsCategories";
    public static final String DSK_APP_ADVERTS = "p4pAdverts";
    public static final String DSK_APP_PUSH_SWITCHES = "p4pPusheSwitches";

    /**
     * Created in onAppCreated, so that must run before either start method; its completion events
     * are recognised in uiEvent by reference equality with the event data.
     */
    protected P4PDataSource<AppConfig> mAppDataSrc;

    /**
     * Set together with mLoadingDbg at the start of each pass; setInitResult logs the label
     * followed by the elapsed milliseconds.
     */
    protected long mLoadingStartTime;
    protected String mLoadingDbg = "";

    protected AppConfig mAppData = null;

    /**
     * True while the current pass reads from cache; it picks cache or server in
     * addAndLoadDataSourceFor, and setInitResult passes its negation as the pass's completed flag.
     */
    private boolean mIsFastInit = false;

    private SharedPreferences mCacheDatesPrefs;
    private SharedPreferences mChecksumPrefs;

    /**
     * Lazily opened store mapping a feed id to the date, in milliseconds, from which a cached copy
     * of that feed counts as current.
     */
    private SharedPreferences getCacheDatesPrefs() {
        if(mCacheDatesPrefs == null) {
            mCacheDatesPrefs = App.getInstance().getPreferences("initSpDates");
        }
        return mCacheDatesPrefs;
    }

    /**
     * Lazily opened store mapping a feed id to the last feed checksum seen, compared in
     * onLoadingDataSourcesDone.
     */
    private SharedPreferences getCheckSumsPrefs() {
        if(mChecksumPrefs == null) {
            mChecksumPrefs = App.getInstance().getPreferences("initSpChecksums");
        }
        return mChecksumPrefs;
    }

    public P4pInitPolicy() {
        // All four events are delivered to uiEvent, which tells them apart by name or by the data
        // object.
        EventPoster.register("evP4PDataSourceLoaded",this);
        EventPoster.register("evNetworkMonitorStatusUpdate",this);
        EventPoster.register("evHelloMessagesUpdated",this);
        EventPoster.register("evInappMessagesUpdated",this);
    }

    /**
     * Sources started in the current pass and not yet resolved; the pass's loading is finished
     * when this becomes empty.
     */
    private List<P4PDataSource> mDataSourcesToLoad = new ArrayList<>();
    private List<P4PDataSource> mDataSourcesLoaded = new ArrayList<>();
    private List<P4PDataSource> mDataSourcesFailedToLoad = new ArrayList<>();
    /**
     * Sources loaded in the previous pass, offered for reuse by key so an unchanged source is not
     * fetched again.
     */
    private List<P4PDataSource> mDataSourcesPreviouslyLoaded = new ArrayList<>();

    /**
     * Taken when copying the reuse list, adding in addAndLoadDataSourceFor, resetting the lists for
     * a new pass in uiEvent, taking a load result in uiEvent and adding the feeds in
     * onLoadingDataSourcesDone.
     */
    private final Object mDataSourceLock = new Object();

    /**
     * Reuses a previously loaded data source for the key if its cache date is not older than cacheDate,
     * otherwise loads it from cache (fast init) or from server.
     */
    protected void addAndLoadDataSourceFor(String key, P4PDataSource.CacheableData dataSource, String url, Date cacheDate){
        try {
            // Copying under the lock lets the search run without holding it; removing matches from
            // the copy leaves the shared reuse list unchanged.
            ArrayList<P4PDataSource> tempList = new ArrayList<>();
            synchronized (mDataSourceLock){
                tempList.addAll(mDataSourcesPreviouslyLoaded);
            }
            Iterator<P4PDataSource> iterator = tempList.iterator();
            while (iterator.hasNext()){
                P4PDataSource ds = iterator.next();
                if (ds.getKey().equals(key)){
                    iterator.remove();
                    // A copy is reused when its cached date is not before the required date, e.g.
                    // cached at 10:00 with 09:00 required is reused, 08:00 is reloaded; a reused
                    // source goes straight to the loaded list and never enters the to-load list.
                    if (!ds.getCachedDate().before(cacheDate)){
                        App.logInfo("P4PLib2", ds.toString() + " cacheDate=" + ds.getCachedDate() + " already" +
                                " loaded...");
                        synchronized (mDataSourceLock){
                            mDataSourcesLoaded.add(ds);
                            return;
                        }
                    }
                    App.logInfo("P4PLib2", ds.toString() + " cacheDate=" + ds.getCachedDate() + " outdated, will load...");
                }
            }
            // Added to the to-load list before the load starts, because uiEvent only handles a
            // completion whose source is already in that list.
            P4PDataSource ds = new P4PDataSource<>(key,url,cacheDate);
            synchronized (mDataSourceLock){
                mDataSourcesToLoad.add(ds);
            }
            if (mIsFastInit){
                // A fast pass reads the cache on the serial executor; a full pass asks the server.
                ds.loadFromCache(dataSource, getSerialExecutor());
                App.logInfo("P4PLib2", "will loadFromCache: " + ds.toString());
            }else{
                ds.loadFromServer(dataSource, true);
                App.logInfo("P4PLib2", "will loadFromServer: " + ds.toString());
            }
        }catch (Exception ex){
            // Any exception is only logged, so the caller carries on with its remaining sources.
            App.logInfo("P4PLib2", "addAndLoadDataSourceFor(), ex " + ex);
        }
    }

    /**
     * Called when the app data has been loaded from cache or server; starts loading the data sources
     * that depend on it.
     */
    @SuppressLint("ApplySharedPref")
    protected void onAppDataLoaded(AppConfig appData) {
        String pdfPlacesKey = "p4pPdfPlaces";
        // The required date comes from the config's update date, so a previously loaded copy is
        // reused until the config announces a newer one.
        addAndLoadDataSourceFor(pdfPlacesKey, new PdfPlaces(), appData.getPubPdfPlacesZipUrl(),
                appData.getPdfPlacesUpdate());
        // ----------------------------
        String rssApiUrl = appData.getParameters().optString("RssApiBaseUrl");
        //----------------------------
        /* feed url migration code start*/
        SharedPreferences prefs = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS");
        // Migration of stored feed URLs: each string value is copied to the new store with the
        // fixed old base replaced by rssApiUrl, values of other types are dropped, and it runs
        // only while the old store still has entries.
        Map<String,?> map = prefs.getAll();
        if(map.size() > 0) {
            SharedPreferences prefsNew = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW");
            SharedPreferences.Editor prefsNewEditor = prefsNew.edit();
            Iterator<?> itt = map.entrySet().iterator();
            while (itt.hasNext()) {
                Map.Entry<String, ?> entry = (Map.Entry<String, ?>) itt.next();
                if (entry.getValue() instanceof String) {
                    String newUrl = ((String) entry.getValue()).replace("https://feed-parser.example/api/", rssApiUrl);
                    prefsNewEditor.putString(entry.getKey(), newUrl);
                }
            }
            // commit is synchronous, so the old entries are cleared only after the new ones are
            // written; this is what the ApplySharedPref suppression covers.
            prefsNewEditor.commit();
            //now it is fully migrated clear the old data
            prefs.edit().clear().commit();
        }
        /* migration code end*/
        //----------------------------
        InfApp.getInstance().loadFeeds(appData.getParameters().optString("menuLinksJSON"),appData.getParameters().optString("menuLinksSuffix"));
        // Rating and push-popup prompts take their settings from the freshly loaded config on
        // every pass.
        AppRatingManager.applyConfig(appData);
        PushPopupManager.loadConfig(appData);
        //
        String categoryUrl = rssApiUrl + "category.json";
        // The current date is the required date, so a previously loaded categories or push-switch
        // source is reused only if its cached date is not earlier than now.
        addAndLoadDataSourceFor(DSK_APP_NEWS_CATEGORIES,new CategoryList(),
                categoryUrl, App.getInstance().getCurrentDate());
        //
        categoryUrl = rssApiUrl + "push.json";
        addAndLoadDataSourceFor(DSK_APP_PUSH_SWITCHES,new PushSwitchList(),
                categoryUrl, App.getInstance().getCurrentDate());
        //
    }

    protected ScheduledExecutorService getParallelExecutor(){
        return App.getInstance().getThreadPool();
    }
    protected ScheduledExecutorService getSerialExecutor(){
        return App.getInstance().getSingleExecutor();
    }

    /**
     * Called when an init pass has finished; after a full init the session is finished up,
     * after a fast init a full init follows.
     **/
    private void onAppInitDone(boolean completed) {

        // Only a full pass reports completed, because setInitResult passes the negation of the
        // fast-pass flag.
        if (completed){
            AppSession session = getCurrentState();

            // The in-app messages of the loaded config are fetched once the init is complete.
            final InappMessageSync inappMessages = session.getDataStore().getInAppMessage();
            // The fetch runs on the thread pool so the caller is not held up by the network
            // request.
            if(inappMessages!=null)
                getParallelExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        inappMessages.fetch();
                    }
                });
            // The loaded config's hello, update and end-of-life texts go to the message popup.
            JSONObject texts = session.getDataStore().getParameters();
            // Missing texts become empty strings; the event is handled in uiEvent, which skips
            // empty texts when building the popup.
            EventPoster.post("evHelloMessagesUpdated", new HelloMessages(texts.optString("helloMessage"),
                    texts.optString("updateMessage"), texts.optString("eolMessage")));

            // Fresh server data: a later network change no longer needs to refresh.
            resetLoadedFromCacheState();
            // Clearing the cache state first means a later network change no longer triggers a
            // refresh; the refresh flag is cleared last, after the push sync request.
            onFullInitDone();
            InfApp.getInstance().getPushPolicy().requestSync();
            setContentRefreshInProgress(false);
        }else{
            // A fast pass always leads to a full pass.
            onFastInitDone();
        }
    }

    protected void onFastInitDone(){

        // startFullInit only schedules work on the single executor, so when there is no activity
        // it is called directly on the current thread.
        if (App.getInstance().getCurrentActivity()!=null)
            App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFullInit();
                }
            });
        else
            startFullInit();
    }

    protected void startFastInit(){
        // The label is fixed at call time, while the flag, timer and load are set inside the
        // runnable so they change in order with other work on the single executor.
        final String prefix = "FastInit-" + System.currentTimeMillis();
        // The refresh flag is raised immediately, before the queued runnable runs.
        setContentRefreshInProgress(true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mIsFastInit = true;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = prefix + " done in ";
                mAppDataSrc.loadFromCache(new AppConfig(), getSerialExecutor());
            }
        };
        App.getInstance().getSingleExecutor().execute(r);
    }

    protected void startFullInit(){
        // Same sequence as startFastInit, but it clears the fast flag and loads the config from
        // the server.
        final String prefix = "FullInit-" + System.currentTimeMillis();
        setContentRefreshInProgress(true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mIsFastInit = false;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = prefix + " done in ";
                mAppDataSrc.loadFromServer(new AppConfig(), true);
            }
        };
        App.getInstance().getSingleExecutor().execute(r);
    }

    /**
     * Hook for subclasses, run at the end of a completed full pass; empty here.
     */
    protected void onFullInitDone() {
    }

    protected void onP4PAppDataUpdate(AppConfig appData) {
    }

    /**
     * Reports the current pass kind; uiEvent reads it to choose between cache and server handling.
     */
    public boolean isFastInit(){
        return mIsFastInit;
    }

    protected void setFastInit(boolean isFastInit) {
        this.mIsFastInit = isFastInit;
    }

    /**
     * Every pass that builds a session ends here; the elapsed time is logged before the done
     * handling starts the next step.
     */
    @Override
    protected void setInitResult(AppSession session) {
        super.setInitResult(session);
        App.logInfo("P4PLib2", mLoadingDbg + (System.currentTimeMillis() - mLoadingStartTime));
        onAppInitDone(!mIsFastInit);
    }

    /**
     * Sub-feeds read from cache and sources that failed in a full pass; never cleared in this
     * class, added to every built session unless a loaded source has the same key, and consulted
     * by refreshFeed.
     */
    private List<P4PDataSource> mDataSourcesNotLoaded = new ArrayList<>();

    @Override
    public void onAppSessionStarted() {
        // Without a session from an earlier pass there is nothing to refresh, so nothing is
        // started.
        if (mCurrentState == null ){
            App.logInfo("P4PLib2", "onAppSessionStarted->no state");
        }else {
            startFullInit();
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkPolicy.NetworkType type) {
        // Only a state that was loaded from cache is refreshed, and only when the new network type
        // is not NONE.
        if (isLoadedFromCache() && type !=NetworkPolicy.NetworkType.NONE){
            App.logInfo("P4PLib2", "onNetworkStateChanged( to " + NetworkPolicy.typeName(type) + " )->startFullInit");
            startFullInit();
        }
    }

    @Override
    public void onAppSessionEnded() {
    }

    @Override
    public void onUserDataRefreshRequest(){
        // A user refresh always runs a full pass, without checking whether one is already running.
        App.logInfo("P4PLib2", "onUserDataRefreshRequest->startFullInit");
        startFullInit();
    }

    @Override
    public final boolean uiEvent(final String eventName, final Object data) {
        try {
            if(eventName.equals("evNetworkMonitorStatusUpdate")) {
                // Network events carry the network type as their data.
                onNetworkStateChanged((NetworkPolicy.NetworkType) data);
            }

            else if (data == mAppDataSrc) {
                // A config loaded from either server or cache starts a new pass of dependent
                // loads.
                if (mAppDataSrc.getStatus() == P4PDataSource.LoadStatus.LOADED_SERVER || mAppDataSrc.getStatus() == P4PDataSource.LoadStatus.LOADED_CACHE) {
                    mAppData = mAppDataSrc.getData();
                    // Starts the pass's bookkeeping: pending and failed lists are cleared, and
                    // loaded sources become the reuse list; if nothing was loaded, the older reuse
                    // list stays, so a fast pass's results can be reused by the following full
                    // pass.
                    synchronized (mDataSourceLock) {
                        mDataSourcesToLoad.clear();
                        mDataSourcesFailedToLoad.clear();
                        if (mDataSourcesLoaded.size() > 0) {
                            mDataSourcesPreviouslyLoaded.clear();

                            mDataSourcesPreviouslyLoaded.addAll(mDataSourcesLoaded);
                            mDataSourcesLoaded.clear();
                        }
                    }
                    // The version gate runs only on a full pass: an app below the minimum version,
                    // or whose version name does not start with the expected prefix, gets the
                    // forced-update state and no dependent sources are queued.
                    if (!isFastInit()) {
                        MinVersionChecker versionChecker = new MinVersionChecker(mAppData);
                        String currentAppVersion = App.getInstance().getVersionName();
                        if (versionChecker.isBelowMinVersion(currentAppVersion) || !currentAppVersion.startsWith(App.getInstance().getBuildConfig().getExpectedVersion())) {
                            String forcedUpdateUrl = mAppData.getAndroidStoreLink();
                            String updateText = mAppData.getUpdateText();

                            setForcedUpadteState(updateText, App.getInstance().getString(R.string.OK), forcedUpdateUrl);
                            return false;
                        }
                    }
                    if(mAppData!=null){
                        // The null default keeps absent settings null, and the length check also
                        // skips empty ones.
                        String googleSubConfig = mAppData.getParameters().optString("googleSubsConfig", null);
                        if(googleSubConfig!=null && googleSubConfig.length()>0){
                            WelriTecProvider.loadConfig(googleSubConfig);
                        }
                        String gpProductMapping = mAppData.getParameters().optString("gpProductMapping", null);
                        // The product mapping is applied only when the payment provider is a
                        // GooglePlayPayment.
                        if (gpProductMapping != null && (WelriTecProvider.getInstance() instanceof GooglePlayPayment)){
                            WelriTecProvider.setDictionarySkuMapping(gpProductMapping);
                        }
                    }
                    onAppDataLoaded(mAppData);
                    // If every dependent source was reused, none entered the to-load list and no
                    // completion event will follow, so the pass is finished here directly.
                    boolean allDataLoaded = mDataSourcesToLoad.isEmpty();
                    if (allDataLoaded) {
                        onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                    }
                } else {

                    // A failed full pass with no existing session cannot start the app, so the
                    // no-connection state is set.
                    if (getCurrentState()==null && !isFastInit()) {
                        String messageStr = App.getInstance().getString(R.string.errorLoadingAppNoNetwork);
                        setUnableToLoadWithoutConnectionState(messageStr, App.getInstance().getString(R.string.OK));
                        return false;
                    } else {
                        // A failed cache read falls back to a server load of the config.
                        if (isFastInit()) {
                            setFastInit(false);
                            mAppDataSrc.loadFromServer(true);
                        } else {
                            // A failed full pass with an existing session keeps the app running on
                            // cached data.
                            String messageStr = App.getInstance().getString(R.string.appLoadedFromCache);
                            setAppLoadedFromCacheState(messageStr, App.getInstance().getString(R.string.OK));
                        }
                    }
                }
            } else if (data instanceof P4PDataSource && mDataSourcesToLoad.contains(data)){
                P4PDataSource ds = (P4PDataSource)data;
                boolean allDataLoaded;
                // The lists change under the lock that onLoadingDataSourcesDone holds while it adds
                // the feeds, so the to-load list is never seen empty halfway through adding them.
                synchronized (mDataSourceLock) {
                // In a fast pass any result is final: success goes to loaded, either failure to
                // failed.
                if (mIsFastInit){
                    switch ( ds.getStatus()){
                        case LOADED_SERVER:
                        case LOADED_CACHE:
                            mDataSourcesLoaded.add(ds);
                            mDataSourcesToLoad.remove(ds);
                            break;
                        case FAILED_SERVER:
                        case FAILED_CACHE:
                            mDataSourcesFailedToLoad.add(ds);
                            mDataSourcesToLoad.remove(ds);
                            break;
                    }
                }else{
                    switch ( ds.getStatus()){
                        case LOADED_SERVER:
                        case LOADED_CACHE:
                            mDataSourcesLoaded.add(ds);
                            mDataSourcesToLoad.remove(ds);
                            break;
                        case FAILED_SERVER:
                            // Without a network a server failure is final, since the source is
                            // expected to come from cache.
                            if (!App.getInstance().getNetworkPolicy().isNetworkAvailable()) { //No network, we don't load categories from server,
                                // we expect them cached...
                                mDataSourcesFailedToLoad.add(ds);
                                mDataSourcesToLoad.remove(ds);
                            }else {
                                // A failed feed is rebuilt from its category's JSON in the
                                // session's category list and retried; with no session, no
                                // category list, trials at the limit or no matching JSON, it is
                                // marked failed once.
                                if (ds.getDataObjectClass().equals(Feed.class)){
                                    AppSession session = getCurrentState();
                                    if (session==null){
                                        mDataSourcesFailedToLoad.add(ds);
                                        mDataSourcesToLoad.remove(ds);
                                    }else{
                                        P4PDataSource catSrc = session.getEntry(P4pInitPolicy.DSK_APP_NEWS_CATEGORIES);
                                        // Trial count 0 or 1 retries; at 2 the feed is marked
                                        // failed.
                                        if (catSrc!=null && ds.getServerLoadTrials() < SERVER_LOAD_TRIAL_LIMIT){
                                            CategoryList categoryList = (CategoryList) catSrc.getData();
                                            JSONObject o = categoryList.findJsonById(ds.getKey());
                                            if   (o!=null){
                                                ds.loadFromServer(new Feed(o), true);
                                            }else{
                                                if(!mDataSourcesFailedToLoad.contains(ds)){
                                                    mDataSourcesFailedToLoad.add(ds);
                                                }
                                                mDataSourcesToLoad.remove(ds);
                                            }

                                        }else{
                                            if(!mDataSourcesFailedToLoad.contains(ds)){
                                                mDataSourcesFailedToLoad.add(ds);
                                            }
                                            mDataSourcesToLoad.remove(ds);
                                        }
                                    }
                                }else {
                                    // Other sources retry from the server while below the limit,
                                    // then read from cache on the thread pool; they stay in the
                                    // to-load list until that result arrives.
                                    if (ds.getServerLoadTrials() <
                                            SERVER_LOAD_TRIAL_LIMIT) {
                                        ds.loadFromServer(true);
                                    } else {
                                        ds.loadFromCache(App.getInstance().getThreadPool());
                                    }
                                }
                            }
                            break;
                        case FAILED_CACHE:
                            // A cache failure is final in a full pass too.
                            mDataSourcesFailedToLoad.add(ds);
                            mDataSourcesToLoad.remove(ds);
                            break;
                    }
                }
                // Read under the lock so the decision matches the list state just written.
                allDataLoaded = mDataSourcesToLoad.isEmpty();
                }
                if (allDataLoaded) {
                    // Finishing runs on the serial executor and receives the live lists rather
                    // than copies.
                    getSerialExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                    onLoadingDataSourcesDone(mAppData,                                                mDataSourcesLoaded, mDataSourcesFailedToLoad);
                        }
                    });
                }
            }else if (eventName.equalsIgnoreCase("evHelloMessagesUpdated")) {

                // The hello popup is shown only with a current activity and no popup already
                // tagged "helloPopup", so repeated events do not stack dialogs.
                if (App.getInstance().getCurrentActivity()!=null && App.getInstance().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("helloPopup")==null){

                    boolean wasDialogShown = false;

                    Bundle b = new Bundle();
                    HelloMessages helloMessages = (HelloMessages) data;
                    HelloMessages.HelloMessage helloMessage = helloMessages.getHelloMessage();
                    HelloMessages.HelloMessage updateMessage = helloMessages.getUpdateMessage();
                    HelloMessages.HelloMessage eolMessage = helloMessages.getEolMessage();
                    // Each message that should show and has non-empty text is added to the bundle
                    // and marked shown before the dialog is displayed.
                    if(helloMessage != null && helloMessage.shouldShow()){
                        String messageStr = helloMessage.getText();
                        if(messageStr!=null && messageStr.length()>0){
                            b.putString("helloMessageString", messageStr);
                            helloMessage.markShown();
                            wasDialogShown = true;
                        }
                    }
                    if(updateMessage != null && updateMessage.shouldShow()){
                        String messageStr = updateMessage.getText();
                        if(messageStr!=null && messageStr.length()>0){
                            b.putString("updateMessageString", messageStr);
                            updateMessage.markShown();
                            wasDialogShown = true;
                        }
                    }
                    if(eolMessage != null && eolMessage.shouldShow()){
                        String messageStr = eolMessage.getText();
                        if(messageStr!=null && messageStr.length()>0){
                            b.putString("eolMessageString", messageStr);
                            eolMessage.markShown();
                            wasDialogShown = true;
                        }
                    }
                    // True when at least one text went into the bundle; otherwise no dialog is
                    // shown.
                    if (wasDialogShown){
                        showHelloMessagePopup( b);
                    }
                }
            }else if (eventName.equalsIgnoreCase("evInappMessagesUpdated")){
                // Same duplicate guard as the hello popup, using the "inappPopup" tag.
                if (App.getInstance().getCurrentActivity()!=null && App.getInstance().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("inappPopup")==null) {
                    InappMessageSync ims = (InappMessageSync) data;
                    // The Bundle call needs an ArrayList, hence the cast of the pending list.
                    ArrayList<InappMessage> pendingMessages = (ArrayList) ims.getPendingMessages();
                    if (pendingMessages != null && pendingMessages.size() > 0) {
                        Bundle b = new Bundle();
                        b.putParcelableArrayList("pendingMessages", pendingMessages);
                        showInappMessagePopup(b);
                    }
                }
            }
        }catch (Exception ex){
            // Failures of any branch are logged with the event name and data instead of reaching
            // the poster.
            App.logInfo("P4PLib2", "uiEvent() exception:");
            App.logInfo("P4PLib2", "event name = " + eventName);
            App.logInfo("P4PLib2", "event data = " + data);
            App.logInfo("P4PLib2", "exception = " + ex);
        }
        return true;
    }

    protected void checkP4pAppDataUpdated(){


    }

    /**
     * Runs each time the to-load list empties: first it queues category feeds, which refill that
     * list, and when those report back it runs again and decides the pass's outcome.
     */
    protected void onLoadingDataSourcesDone(AppConfig appData, List<P4PDataSource> loaded, List<P4PDataSource> failed) {
        // The expected loaded count starts at 3 and gains one per visible category; e.g. 5
        // categories with 1 hidden give 3 + 5 - 1 = 7.
        int dataCount = 3;
        CategoryList categoryList = null;

        for (int i = 0 ; i < loaded.size() ; i++){
            if (loaded.get(i).getData() instanceof CategoryList){
                categoryList = (CategoryList)loaded.get(i).getData();
                dataCount += (categoryList.getCategories().size() );
                for( CategoryConfig cc : categoryList.getCategories()){
                    if (cc.isHidden() ){
                        dataCount --;
                    }
                }
            }
        }

        // Used both as the default required date for a feed and as the new date when its checksum
        // changes.
        Date date = App.getInstance().getCurrentDate();
        if (categoryList!=null){
            if (loaded.size()>=1){
                synchronized (mDataSourceLock) {
                for( CategoryConfig cc : categoryList.getCategories()){
                    // Each visible category's default feed is queued unless a loaded Feed or a
                    // data-less entry in the failed list already has its id.
                    if (cc.isHidden()==false &&
                            isCategoryFeedLoaded(loaded, cc.getDefaultFeedId())==false &&
                            isCategoryFeedNotLoaded(failed, cc.getDefaultFeedId())==false) {
                        Feed feed;
                        // A custom feed is built from the category's first feed and uses that
                        // feed's URL; otherwise the category JSON and the category URL are used.
                        if (cc.isCustomFeed()){
                            feed = new Feed(cc.getFirstFeed());
                        }else{
                            feed = new Feed(cc.getJsonObject());
                        }
                        String feedUrl = cc.isCustomFeed() ? feed.getFeedUrl() : cc.getFeedUrl();
                        // A user-selected URL from the migrated store replaces the default when
                        // the category id is in the tab map; "none" marks no selection.
                        if (InfApp.tabIdMap.containsKey(cc.getId())) {
                            String selectedFeedUrl = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").getString(cc.getId(), "none");
                            if(selectedFeedUrl!=null && !selectedFeedUrl.equals("none")) {
                                feedUrl = selectedFeedUrl;
                            }
                        }
                        String dskey =  feed.getId();
                        String oldFeedCheckSum = getCheckSumsPrefs().getString(dskey, "");
                        // With no stored checksum the default is an empty string, so any non-empty
                        // feed checksum counts as a change.
                        boolean isSumChanged = oldFeedCheckSum!=null && !oldFeedCheckSum.equals(feed.getLastCheckSum());
                        // An unchanged feed keeps its stored required date, e.g. yesterday, so a
                        // copy cached since then is reused; a changed checksum moves the required
                        // date to now and forces a reload.
                        Date lastDate = new Date(getCacheDatesPrefs().getLong(dskey, date.getTime()));
                        if( isSumChanged){
                            // checksum changed: the cached feed counts as outdated from now on
                            getCacheDatesPrefs().edit().putLong(dskey, date.getTime()).apply();
                            getCheckSumsPrefs().edit().putString(dskey, feed.getLastCheckSum()).apply();
                            lastDate = date;
                        }
                        // The data source is keyed by the category's default feed id, which is
                        // also the feed's id; the screens look feeds up by it.
                        addAndLoadDataSourceFor(cc.getDefaultFeedId(), feed, feedUrl, lastDate);
                    }
                    // Sub-feeds are read from cache on the single executor and tracked only in
                    // mDataSourcesNotLoaded, so they never hold up the pass; each sub-feed id is
                    // started once.
                    if (cc.hasSubFeeds()){
                        for (int idx = 0; idx<cc.getFeeds().length();idx++){
                            Feed subfeed = new Feed(cc.getFeeds().optJSONObject(idx));
                            if (!isSubFeedLoaded(subfeed.getId())){
                                P4PDataSource subfeedDataSrc = new P4PDataSource<>(subfeed.getId(),subfeed.getFeedUrl(),date);
                                subfeedDataSrc.loadFromCache(subfeed,App.getInstance().getSingleExecutor());
                                mDataSourcesNotLoaded.add(subfeedDataSrc);
                            }
                        }
                    }
                }
                }
            }
        }

        // With every expected source loaded, the session gets the loaded sources plus the extra
        // ones whose keys are not already present, and setInitResult ends the pass.
        if (loaded.size() == dataCount){
            List<P4PDataSource> lst = new ArrayList<P4PDataSource>(loaded);
            for (P4PDataSource ds : mDataSourcesNotLoaded){
                if (!isCategoryInList(lst, ds.getKey()))
                    lst.add(ds);
            }
            AppSession.PolicyHolderBuilder b = new AppSession.PolicyHolderBuilder();
            AppSession session = b.addAllEntries(lst).withDataStore(appData).build();
            setInitResult(session);
        }else if (loaded.size() + failed.size() >= dataCount){
            //something was not loaded
            if (isFastInit()){
                // A fast pass with failures is replaced by a full pass.
                startFullInit();
            }else{
                // A full pass with failures posts one failure event per source, records each under
                // mDataSourcesNotLoaded unless a data-less entry with its key exists, and ends
                // without building a session.
                for (P4PDataSource ds : failed){
                    postContentRefreshFailed(ds);
                    if (isCategoryFeedNotLoaded(mDataSourcesNotLoaded, ds.getKey()) == false){
                        mDataSourcesNotLoaded.add(ds);
                    }
                }

                setContentRefreshInProgress(false);
                mDataSourcesFailedToLoad.clear();

            }
        }
    }

    public void postContentRefreshFailed(P4PDataSource ds) {
        EventPoster.post(CONTENT_REFRESH_FAILED, ds);
    }

    /**
     * Reloads the given feed if it was loaded or failed to load before.
     */
    public boolean refreshFeed(Feed feed) {
        // Looks the feed up among the loaded sources by feed id; with several matches the last one
        // is used.
        P4PDataSource feedSrc = null;
        for (P4PDataSource ds : mDataSourcesLoaded){
            if (ds.getData() instanceof Feed
                    && ((Feed) ds.getData()).getId().equals(feed.getId())){
                feedSrc = ds;
            }
        }
        // A feed that is not loaded can only be refreshed if an entry in mDataSourcesNotLoaded has
        // its id or its category key; otherwise false is returned and nothing is loaded.
        if (feedSrc == null){
            boolean found = false;
            for (P4PDataSource ds : mDataSourcesNotLoaded){
                if (ds.getKey().equals(feed.getId()) || ds.getKey().equals(feed.getCategoryKey())){
                    found = true;
                    break;
                }
            }
            if (!found){
                return false;
            }
        }else{
            // Removing the old source lets the new load's result take its place in the loaded
            // list.
            mDataSourcesLoaded.remove(feedSrc);
        }
        String feedUrl = feed.getFeedUrl();
        // The override lookup here uses the feed id as the tab id.
        if (InfApp.tabIdMap.containsKey(feed.getId())
                && !App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").getString(feed.getId(), "none").equals("none")){
            feedUrl = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").getString(feed.getId(), "none");
        }
        // The current date is the required date, so the reuse list can serve the feed only if its
        // copy is not older than now; the new source's result arrives through uiEvent.
        addAndLoadDataSourceFor(feed.getId(), new Feed(feed.getJson()), feedUrl, App.getInstance().getCurrentDate());
        return true;
    }

    /**
     * True when a source with the key carries Feed data, i.e. the feed was loaded.
     */
    private boolean isCategoryFeedLoaded(List<P4PDataSource> loaded, String key){
        for ( P4PDataSource ds : loaded){
            if (ds.getData() instanceof Feed && ds.getKey().equals(key)){
                return true;
            }
        }
        return false;
    } 
    /**
     * A source with the key but no data counts as not loaded.
     */
    private boolean isCategoryFeedNotLoaded(List<P4PDataSource> loaded, String key){
        for ( P4PDataSource ds : loaded){
            if (ds.getData() == null && ds.getKey().equals(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on key alone, whatever the data.
     */
    private boolean isCategoryInList(List<P4PDataSource> loaded, String key){
        for ( P4PDataSource ds : loaded){
            if (ds.getKey().equals(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only mDataSourcesNotLoaded, where cache-read sub-feeds are recorded.
     */
    private boolean isSubFeedLoaded(String key){
        for ( P4PDataSource ds : mDataSourcesNotLoaded){
            if (ds.getKey().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Show popup with hello messages
     */
    protected void showHelloMessagePopup(Bundle b){
        // A null bundle is ignored; the layout and flags are added to the caller's texts, and the
        // tag is the one uiEvent checks to avoid a second copy.
        if (b!=null){

            b.putInt("dialogLayoutResId", R.layout.hello_message_dialog);
            b.putBoolean("shouldDialogBeFullScreen", false);
            b.putBoolean("shouldOpenExternalBrowser", false);

            MessageTabsDialog dlg = new MessageTabsDialog();
            dlg.setArguments(b);
            // Needs a current activity; the event handler checks for one before calling.
            dlg.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(), "helloPopup");
        }
    }

    protected void showInappMessagePopup(Bundle b){
        // Same as the hello popup but full screen, with its own layout and the "inappPopup" tag.
        if (b!=null){

            b.putInt("dialogLayoutResId", R.layout.dialog_inapp_message);
            b.putBoolean("shouldDialogBeFullScreen", true);
            b.putBoolean("shouldOpenExternalBrowser", false);

            InAppMessageDialog dlg = new InAppMessageDialog();
            dlg.setArguments(b);
            dlg.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(), "inappPopup");
        }
    }

    /**
     * A holder for an article opened from a push notification; this class only stores and returns
     * it.
     */
    public JSONObject getArticleFromPush() {
        return mArticleFromPush;
    }

    public void setArticleFromPush(JSONObject articleFromPush) {
        this.mArticleFromPush = articleFromPush;
    }

    private JSONObject mArticleFromPush;

    @Override
    public void onAppCreated() {
        // Entry point of the whole loading sequence; the ad setup runs before the config source is
        // created.
        App.logInfo("P4PLib2", "onAppCreated");

        ConsentManager.UrlCleaner.clean();

        AdConfig.instance.put("aadfrtag", "https://data-YOUR_APP_ID.apps.iocnt.de");

        AdTagSetup.init("aadfrtag");

        // Setup Yieldlove application name
        Yieldlove.setApplicationName("YOUR_YIELDLOVE_APPLICATION_NAME");

        // The current date is the required date for the config source.
        mAppDataSrc = new P4PDataSource<>(DSK_P4P_APP_DATA, getP4PAppDataUrl(), App.getInstance().getCurrentDate());

        // A cached config starts the fast pass, which then leads to a full pass; without a cache
        // the full pass runs at once.
        if (mAppDataSrc.isCacheAvailable()){
            startFastInit();
        }else{
            startFullInit();
        }
    }

}
