package com.obnomex.p4p.tmgs;

import android.content.SharedPreferences;
import android.os.Handler;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventAccumulator.AccumulatedEvent;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.tmgs.TmgsSearchQuery.TmgsRequestType;
import com.obnomex.p4p.tmgs.TmgsSearchQuery.Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppConfig implements EventListener {


    public static final boolean DBG = false;

    private static final String TAG = "TMGSManager";

    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";

    public static final String EV_TOPIC_PUSH_STATE_CHANGED = "EV_TOPIC_PUSH_STATE_CHANGED";
    public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";

    public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";

    public static final String EV_BOOKMARKS_LOADED = "EV_BOOKMARKS_LOADED";
    public static final String EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED";
    public static final String EV_SUGGESTION_FOLDERS_UPDATED = "EV_SUGGESTION_FOLDERS_UPDATED";

    public static final String EV_BOOKMARKS_SYNC_STATUS_CHANGED = "EV_BOOKMARKS_SYNC_STATUS_CHANGED";
    /**
     * The event's string value differs from the field name, so listeners must register with this
     * constant, not with a literal.
     */
    public static final String EV_REMOVE_TMGS_ITEM = "EV_TMGS_ITEM";

    public static final String CACHE_PUSH_SUBSCRIPTIONS = "PUSH_SUBSCRIPTIONS";
    public static final String CACHE_UNREAD_ARTICLES = "UNREAD_ARTICLES";
    public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";
    public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
    public static final String CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";
    public static final String CACHE_SUGGESTIONS = "SUGGESTIONS";

    protected static AppConfig mSingleton;

    /**
     * A single thread runs tasks one at a time in submission order. Push work shares this executor
     * through getPushExecutor.
     */
    protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();

    protected ContentItem mAppCallback;
    protected StartupTrigger mStartupTrigger;

    public static final String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";

    private Handler bookmarksSaveAndSyncHandler = null;
    private Runnable bookmarksSaveAndSyncRunnable = null;
    private boolean bookmarsSaveAndSyncTaskRunning = false;

    protected String mDownloadedIssuesIdsStringCache;
    protected String mAccessibleIssuesIdsStringCache;

    protected TmgsSearchQuery mLastSearchQuery;

    protected List<PhraseEntry> mTopicFolders;
    protected Map<String, PhraseEntry> mTopicFoldersByPhrase;
    protected Map<String, PhraseEntry> mTopicFoldersByGsId;

    protected Map<String, Integer> mTmNewHitscountByGsId;
    protected int mTmNewHitscount = 0;

    protected TmgsSearchQuery mLastTmGetQuery;

    protected TmgsSearchQuery mLastBookmarksQuery;
    protected List<PhraseEntry> mSuggestionFolders;


    private Set<String> mSubscribedTopicsIds;


    protected AppConfig(ContentItem callback) {
        mAppCallback = callback;
        mStartupTrigger = createStartupTrigger();
        // Registered for the life of the instance. Every folder, bookmark and hit-count update
        // arrives through uiEvent.
        EventPoster.register(EV_QUERY_RESULT_SET_UPDATED, this);
    }


    public static AppConfig get() {
        return mSingleton;
    }

    public static void init(ContentItem callback) {
        // Callbacks are compared by reference. Passing the same instance again is a no-op. A
        // different instance builds a fresh singleton and re-runs the startup check.
        if (mSingleton == null || mSingleton.getAppCallback() != callback) {
            if (mSingleton != null && mSingleton.mExecutor instanceof ExecutorService) {
                ((ExecutorService) mSingleton.mExecutor).shutdown();
            }
            if (mSingleton != null) {
                mSingleton.getStartupTrigger().setInactive();
            }
            mSingleton = new AppConfig(callback);
            mSingleton.getStartupTrigger().checkStartupTrigger();
        }
    }

    /**
     * The map stays null when nothing is saved or parsing fails, so a later call tries again. Only
     * positive counts are kept, e.g. {"a":3,"b":0} loads as {a=3}. Non-numeric values read as 0
     * and are dropped.
     */
    private void loadNewHitsByGsId() {
        if (mTmNewHitscountByGsId == null) {
            Map<String, Integer> hits = new HashMap<>();
            String unreadArticles = App.getInstance().getDefaultPreferences().getString(CACHE_UNREAD_ARTICLES, null);
            if (unreadArticles != null && unreadArticles.length() > 0) {
                try {
                    JSONObject json = new JSONObject(unreadArticles);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int val = json.optInt(key, 0);
                        if (val > 0) {
                            hits.put(key, val);
                        }
                    }
                    mTmNewHitscountByGsId = hits;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The set is created even when nothing is saved, so the preferences are read at most once.
     * Saved entries are copied into it because a set returned by SharedPreferences must not be
     * modified.
     */
    private void loadSubscribedTopicIds() {
        if (mSubscribedTopicsIds == null) {
            mSubscribedTopicsIds = new HashSet<>();
            Set<String> saved = App.getInstance().getDefaultPreferences().getStringSet(CACHE_PUSH_SUBSCRIPTIONS, null);
            if (saved != null && saved.size() > 0) {
                mSubscribedTopicsIds.addAll(saved);
            }
        }
    }


    /**
     * Writes the map in the same gsId-to-count JSON form that loadNewHitsByGsId reads. On any
     * error nothing is written. Nothing is written either if the map was never loaded.
     */
    private void saveNewHitsByGsId() {
        if (mTmNewHitscountByGsId != null) {
            SharedPreferences.Editor editor = App.getInstance().getDefaultPreferences().edit();
            try {
                JSONObject json = new JSONObject();
                for (String key : mTmNewHitscountByGsId.keySet()) {
                    Integer hits = mTmNewHitscountByGsId.get(key);
                    json.put(key, hits);
                }
                editor.putString(CACHE_UNREAD_ARTICLES, json.toString());
                editor.apply();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Stores the whole set under CACHE_PUSH_SUBSCRIPTIONS. Does nothing before
     * loadSubscribedTopicIds has run.
     */
    private void updateSubscribedTopicIds() {
        if (mSubscribedTopicsIds != null) {
            SharedPreferences.Editor editor = App.getInstance().getDefaultPreferences().edit();
            editor.putStringSet(CACHE_PUSH_SUBSCRIPTIONS, mSubscribedTopicsIds);
            editor.apply();
        }
    }


    public TmgsSearchQuery search(String term, TMGSFilter filter) {
        if (!isValidSearchTerm(term) || filter == null) {
            throw new IllegalArgumentException();
        }
        try {
            mLastSearchQuery = new Builder()
                    .setType(TmgsRequestType.SEARCH)
                    .setPhrase(term.trim())
                    .setFilter(filter)
                    .build();
            mLastSearchQuery.execute();
            return mLastSearchQuery;
        } catch (Throwable ex) {
            return null;
        }
    }

    public TmgsSearchQuery getTopicMonitor(TMGSFilter filter, List<PhraseEntry> folders) {
        try {
            return new Builder()
                    .setType(TmgsRequestType.TOPIC_MONITOR_GET)
                    .setFilter(filter)
                    .build();
        } catch (Throwable ex) {
            return null;
        }
    }

    public TmgsSearchQuery getBookmarks(TMGSFilter filter) {
        new Builder()
                .setType(TmgsRequestType.BOOKMARKS_ORGANIZE);
        throw null;
    }

    public void loadBookmarksOnStart(boolean invalidateCache) {
        if (mLastBookmarksQuery == null && !invalidateCache) {
            new Builder()
                    .setType(TmgsRequestType.BOOKMARKS_ORGANIZE);
            throw null;
        } else {
            new Builder()
                    .setType(TmgsRequestType.BOOKMARKS_ORGANIZE);
            throw null;
        }
    }

    /**
     * The first time, the topic monitor as cached; else the folder list from the server.
     */
    public void loadTopicMonitorOnStart(boolean invalidateCache) {
        if (mLastTmGetQuery == null && !invalidateCache) {
            new Builder()
                    .setType(TmgsRequestType.TOPIC_MONITOR_GET)
                    .build().loadFromCache(CACHE_TM_GET);
        } else {
            new Builder()
                    .setType(TmgsRequestType.TOPIC_MONITOR_LIST)
                    .build().loadFromServerAndCache(CACHE_TM_LIST);
        }
    }

    public Bookmark getBookmark(ArticleInfo info) {
        throw null;
    }


    public Bookmark addBookmark(ArticleInfo info) {
        throw null;
    }


    public boolean removeBookmark(Bookmark bmk) {
        return removeBookmark(bmk, false);
    }


    public boolean removeBookmark(Bookmark bmk, boolean forceSync) {
        throw null;
    }

    public boolean removeBookmarksForItems(Collection<ListItem> items) {
        return removeBookmarksForItems(items, true);
    }

    public boolean removeBookmarksForItems(Collection<ListItem> items, boolean forceSync) {
        try {

            List<Bookmark> bmks = new ArrayList<>(items.size());
            for (ListItem item : items) {
                if (item.getBookmark() != null) {
                    bmks.add(item.getBookmark());
                }
            }
            if (bmks.size() > 0) {

                throw null;
            }
        } catch (Throwable err) {
        }
        if (forceSync) {

            throw null;
        }
        return false;
    }

    /**
     * EV_TOPIC_FOLDERS_UPDATED is posted only when the folder list actually changed.
     */
    protected void onFoldersUpdated(TmgsSearchQuery query, boolean changed) {
        if (changed) {
            EventPoster.post(EV_TOPIC_FOLDERS_UPDATED, query);
        }
        getAppCallback();
    }


    /**
     * Only EV_QUERY_RESULT_SET_UPDATED is handled, and only for successful queries that carry a
     * response. The data must be a TmgsSearchQuery. Always returns true.
     */
    @Override
    public boolean uiEvent(String eventName, Object data) {
        if (this != mSingleton) {
            return false;
        }
        if (eventName.equals(EV_QUERY_RESULT_SET_UPDATED)) {
            TmgsSearchQuery query = (TmgsSearchQuery) data;
            if (query.isSuccess() && query.getReponse() != null) {
                switch (query.getType()) {
                    case BOOKMARKS_ORGANIZE: {
                        mLastBookmarksQuery = query;
                        EventPoster.post(EV_BOOKMARKS_LOADED, query);
                        break;
                    }
                    case SEARCH_COUNT: {

                        // The whole per-topic map is replaced and persisted before posting. The
                        // posted value is the separately kept total, not a sum of this map.
                        mTmNewHitscountByGsId = query.getReponse().folderCounts;
                        saveNewHitsByGsId();
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, getTmNewHitsCount());
                        break;
                    }
                    case SEARCH_COUNT_RESET: {

                        // This case posts the topic folder, whereas the other new-hits cases post
                        // an Integer. Listeners of EV_NEW_TM_HITS_COUNT must handle both payload
                        // types.
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, query.mTopicFolder);
                        break;
                    }
                    case SEARCH: {
                        updateFolders(query);
                        break;
                    }
                    case TOPIC_MONITOR_SUGGESTIONS: {

                        updateSuggestions(query);
                        break;
                    }
                    case TOPIC_MONITOR_LIST: {
                        updateFolders(query);
                        break;
                    }
                    case TOPIC_MONITOR_GET: {
                        // Stored before updateFolders so that add, merge and delete refreshes
                        // reuse this query's filter.
                        mLastTmGetQuery = query;
                        updateFolders(query);
                        break;
                    }
                    case TOPIC_MONITOR_ADD:
                    case TOPIC_MONITOR_MERGE:
                    case TOPIC_MONITOR_DELETE: {
                        // The response's folders are applied first. A fresh TOPIC_MONITOR_GET then
                        // reloads them, using the last GET's filter (null if none yet), and caches
                        // the result under CACHE_TM_GET.
                        updateFolders(query);
                        getTopicMonitor(mLastTmGetQuery == null ? null : mLastTmGetQuery.getFilter(), mTopicFolders)
                                .loadFromServerAndCache(CACHE_TM_GET);
                        break;
                    }
                    case TOPIC_MONITOR_NEW_HITS_COUNT: {
                        mTmNewHitscount = query.getReponse().numFound;
                        EventPoster.post(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return true;
    }

    protected void updateSuggestions(TmgsSearchQuery query) {
        List<PhraseEntry> folders = query.getReponse().getTopicFolders();
        // A response without folders keeps the previous suggestions. The event fires only when the
        // content differs.
        if (folders != null && !folders.equals(mSuggestionFolders)) {
            mSuggestionFolders = folders;
            EventPoster.post(EV_SUGGESTION_FOLDERS_UPDATED, query);
        }
    }

    protected void updateFolders(TmgsSearchQuery query) {
        List<PhraseEntry> folders = query.getReponse().getTopicFolders();
        // Lists are compared with equals, so a response with the same content leaves state
        // untouched and posts nothing. The phrase and gsId maps are replaced only together with
        // the list, which keeps all three in step.
        if (folders != null && !folders.equals(mTopicFolders)) {
            mTopicFolders = folders;
            mTopicFoldersByPhrase = query.getReponse().getFoldersByLowerName();
            mTopicFoldersByGsId = query.getReponse().getFoldersByCode();
            onFoldersUpdated(query, true);
        } else {
            onFoldersUpdated(query, false);
        }
    }

    /**
     * Drops the cached id lists of the downloaded and the accessible issues.
     */
    public void destroyCache() {
        mDownloadedIssuesIdsStringCache = null;
        mAccessibleIssuesIdsStringCache = null;
    }

    protected StartupTrigger createStartupTrigger() {
        // The four names are the events this accumulator listens for, with 2000 ms passed as its
        // accumulation time. Only evAppInitDone and evDocAccessUpdated decide what gets loaded.
        return new StartupTrigger(2000, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate", "evSsoStateChanged");
    }

    public ContentItem getAppCallback() {
        return mAppCallback;
    }

    /**
     * The callback's base URL and the type's name in lower case, e.g. ".../search".
     */
    public String getApiUrl(TmgsRequestType type) {
        try {
            return getAppCallback().getTmgsBaseUrl() + type.name().toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public StartupTrigger getStartupTrigger() {
        return mStartupTrigger;
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A term with more than blanks.
     */
    public boolean isValidSearchTerm(String term) {
        if (term != null) {
            return term.trim().length() > 0;
        }
        return false;
    }

    /**
     * Throws NullPointerException while the cached id string is unset, rather than returning null.
     */
    public String getDownloadedIssuesIdsString() {
        String downloadedIds = mDownloadedIssuesIdsStringCache;
        Objects.requireNonNull(downloadedIds);
        return downloadedIds;
    }

    /**
     * Same rule as getDownloadedIssuesIdsString: throws while the cache is unset.
     */
    public String getAccessibleIssuesIdsString() {
        String accessibleIds = mAccessibleIssuesIdsStringCache;
        Objects.requireNonNull(accessibleIds);
        return accessibleIds;
    }


    public Executor getExecutor() {
        return mExecutor;
    }


    protected Executor getPushExecutor() {
        return getExecutor();
    }

    public void refreshPushSubscriptions() {
    }


    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    public void executeTopicMonitorMerge() {
        new Builder()
                .setType(TmgsRequestType.TOPIC_MONITOR_MERGE);
        throw null;
    }


    public void refreshTopicMonitorSuggestions() {
    }


    public void refreshTopicMonitorNewHitsIndicatorForTopics(TMGSFilter filter) {
    }


    public void refreshTopicMonitorNewHitsIndicator() {
        new Builder()
                .setType(TmgsRequestType.TOPIC_MONITOR_NEW_HITS_COUNT);
        throw null;
    }

    public void resetTmNewHitsCount() {
        refreshTopicMonitorNewHitsIndicator();
    }

    public boolean shouldShowSearchInfoPopup() {
        throw null;
    }


    public void searchInfoPopupShown() {
        App.getInstance().getDefaultPreferences().edit().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
    }

    /**
     * Returns null until a folder response has been applied.
     */
    public PhraseEntry getTopicFolderByGsId(String gsId) {
        if (mTopicFoldersByGsId == null) {
            return null;
        }
        return mTopicFoldersByGsId.get(gsId);
    }

    public PhraseEntry getTopicFolderByPhrase(String phrase) {
        if (mTopicFoldersByPhrase == null) {
            return null;
        }
        // Map keys are looked up in lower case, e.g. "Berlin" becomes "berlin". The loop is a
        // case-insensitive fallback for keys stored otherwise. The maps are only set alongside a
        // non-null folder list, so the list exists here. The phrase must not be null.
        String phraseLowerCase = phrase.toLowerCase();
        PhraseEntry folder = mTopicFoldersByPhrase.get(phraseLowerCase);
        if (folder != null) {
            return folder;
        }
        List<PhraseEntry> folders = getTopicFolders();
        for (PhraseEntry cursor : folders) {
            if (phraseLowerCase.equalsIgnoreCase(cursor.getPhrase())) {
                return cursor;
            }
        }
        return null;
    }

    public List<PhraseEntry> getTopicFolders() {
        return mTopicFolders;
    }

    public List<PhraseEntry> getSuggestionFolders() {
        return mSuggestionFolders;
    }

    public TmgsSearchQuery getLastTmQuery() {
        return mLastTmGetQuery;
    }

    public TmgsSearchQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public TmgsSearchQuery getLastBookmarksQuery() {
        return mLastBookmarksQuery;
    }

    public void setTopicForPhrase(String phrase) {
        new Builder()
                .setType(TmgsRequestType.TOPIC_MONITOR_ADD)
                .setPhrase(phrase)
                .build().execute();
    }

    public void unsetTopicForPhrase(String phrase) {
        PhraseEntry rmFolder = getTopicFolderByPhrase(phrase);
        if (rmFolder != null) {
            new Builder()
                    .setType(TmgsRequestType.TOPIC_MONITOR_DELETE)
                    .setTopicFolder(rmFolder)
                    .build().execute();
        }
    }

    public void unsetTopicByGsId(String gsId) {
        PhraseEntry rmFolder = getTopicFolderByGsId(gsId);
        if (rmFolder != null) {
            new Builder()
                    .setType(TmgsRequestType.TOPIC_MONITOR_DELETE)
                    .setTopicFolder(rmFolder)
                    .build().execute();
        }
    }

    public boolean hasPushSubscription(PhraseEntry folder) {
        return false;
    }
    public boolean hasPushSubscription(String topicId){
        return false;
    }

    public int getTmNewHitsCount() {
        return mTmNewHitscount;
    }

    public int getTmNewHitsCount(PhraseEntry folder) {
        return 0;
    }

    public void resetTmNewHitsCount(PhraseEntry folder) {
    }

    public void addPushSubscription(PhraseEntry folder) {
    }

    public void deletePushSubscription(PhraseEntry folder) {
    }


    protected class StartupTrigger extends EventAccumulator {

        public StartupTrigger(long accumulationTimeMS, String... eventNames) {
            super(accumulationTimeMS, eventNames);
        }

        public void checkStartupTrigger() {
            // Init data already present means evAppInitDone may have fired before this trigger
            // existed, so it is fed in by hand to still start the initial load.
            if (App.getInstance().getInitState() != null) {
                uiEvent("evAppInitDone", App.getInstance().getInitState());
            }
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            processingStarted();

            // The cache is destroyed for every batch, including batches made only of
            // evIssueDirUpdate or evSsoStateChanged, which trigger no reload.
            destroyCache();
            boolean loadWithCacheOnly = false;
            boolean loadWithoutCache = false;
            // Cache-only loading takes precedence: if one batch holds both an evAppInitDone that
            // qualifies and an evDocAccessUpdated, only loadTopicMonitorOnStart(false) runs. An
            // evAppInitDone arriving after a topic monitor response was stored counts as neither,
            // so no reload happens.
            for (AccumulatedEvent event : events) {

                if (shouldLoadWithCache(event)) {
                    loadWithCacheOnly = true;
                } else if (shouldLoadWithNoCache(event)) {
                    loadWithoutCache = true;
                }
            }
            if (loadWithCacheOnly) {
                loadTopicMonitorOnStart(false);

            } else if (loadWithoutCache) {
                loadTopicMonitorOnStart(true);
            }
            processingDone();
        }

        protected boolean shouldLoadWithCache(AccumulatedEvent event) {
            return event.eventName.equals("evAppInitDone") && mLastTmGetQuery == null;
        }

        protected boolean shouldLoadWithNoCache(AccumulatedEvent event) {
            return event.eventName.equals("evDocAccessUpdated");
        }
    }
}
