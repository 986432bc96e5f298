/*
 * Builds paged search requests from form parameters, runs them over HTTP or through a cache-backed
 * P4PDataSource, and parses the streamed JSON reply into SearchResponse objects. Builder fills
 * mReqPostParams once; execute and loadNextSubset then queue an executor task that adds the
 * current page index, sends the request with this object as JSON processor, and calls
 * finalizeQueryRequest to count the page and post EV_QUERY_RESULT_SET_UPDATED. processJson merges
 * each new page behind the pages already held in mResp. A static registry of the latest query per
 * request type lets a queued task drop out when a newer query of its type was queued after it.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import app.res.ItemIds;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory.HttpRequest;
import com.obnomex.p4p.core.HttpRequestFactory.JsonStreamHandler;
import com.obnomex.p4p.core.HttpRequestFactory.RequestBuilder;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PDataSource.CacheableData;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.util.GmtDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TmgsSearchQuery extends JsonStreamHandler implements EventListener {

    /**
     * Guards only the printing of stack traces for exceptions that parsing swallows.
     */
    private static final boolean DBG                          = false;		//	enables debugging output
    /**
     * Pattern for result dates: ISO-style with a literal Z, read by a GMT formatter in readDocs.
     */
    private static final String  GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The K_ keys name both the filter fields in the JSON reply and the filter form parameters
     * that Builder.build sends.
     */
    public static final String K_ONLY_ACCESSIBLE               = "onlyBought";
    public static final String K_ONLY_DOWNLOADED               = "onlyDownloaded";
    public static final String K_CONTENT_TYPE               = "docType";
    public static final String K_DATE_START               = "dateStart";
    public static final String K_DATE_END               = "dateEnd";
    public static final String K_GROUPS_IDS               = "pdfPlacesIds";

    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_BOOKMARKS = "bookmarks";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_PERSIST  = "persist";
    public static final String PARAM_PERSIST_FILTERS  = "persistFilters";
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_RANGE = "range";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_SSO_ID = "ssoId";
    /**
     * Chooses how buildDisplayList groups documents: by section name when true, by date when
     * false.
     */
    public static boolean USES_SECTION_SEPARATOR;
    /**
     * Keyed by TmgsRequestType ordinal and guarded by its own monitor; holds the query most
     * recently started for each type so that older queued tasks of that type can stop.
     */
    private static SparseArray<TmgsSearchQuery> mLatestQueryByType = new SparseArray<>();

    protected String mAppId;
    /**
     * Looked up by bookmark id in parseJson for BOOKMARKS_ORGANIZE replies; entries without a
     * match are dropped there.
     */
    protected HashMap<String, Bookmark> mBookmarks;
    protected boolean mCanPerformSecondSearch;
    protected String                    mDeactivatedThemeFolderIds;
    protected TMGSFilter mFilter;
    /**
     * Page size; also the threshold that decides hasLoadMore in parseJson and mergeWith.
     */
    protected int                       mMaxItemsPerPage;
    protected String                    mHttpMethod;
    /**
     * Zero-based by default; sent as PARAM_PAGE_IDX on each request and advanced only when a page
     * loads successfully.
     */
    protected int                       mNextResultsPageIdx;
    protected boolean                   mPersist;
    protected boolean                   mPersistFilters;
    protected String                    mPhrase;
    /**
     * Shared by every request this query sends: Builder.build fills it once and each load
     * overwrites the page index in place, so values put by loadNextSubsetSync also stay for later
     * requests.
     */
    protected Map<String, String>       mReqPostParams;
    /**
     * Non-null while a direct HTTP request is in flight; execute and loadNextSubset refuse to
     * start while it is set.
     */
    protected volatile HttpRequest      mHttpReq;
    /**
     * Set from the moment a fetch task is queued until its request is sent, so a second call in
     * between cannot queue a duplicate.
     */
    private volatile boolean            mFetchQueued;
    /**
     * Set by processJson when the reply can't be parsed, read and cleared by finalizeQueryRequest.
     */
    private volatile boolean            mParseFailed;
    /**
     * Accumulates all pages loaded so far; replaced whole by loadFromCache and
     * loadFromServerAndCache.
     */
    protected volatile SearchResponse   mResp;
    protected SimpleDateFormat          mSdf;
    protected String                    mSsoId;
    protected boolean                   mSuccess;
    protected List<PhraseEntry>         mThemeFolders;
    protected PhraseEntry               mTopicFolder;
    protected long                      mTimestampMillis;
    protected TmgsRequestType           mType;

    /**
     * Only reachable through Builder, which creates the query in its initializer; the page size is
     * read once here from the app callback.
     */
    protected TmgsSearchQuery() {
        mMaxItemsPerPage = AppConfig.get().getAppCallback().getItemsPerPage();
        mReqPostParams = new HashMap<>();
    }

    {
        // The instance initializer runs before the constructor body; GET is used only when this is
        // changed to exactly "GET", otherwise every request is a POST.
        mHttpMethod = "POST";
        // Parses the filter dates of the reply, which carry no time part.
        mSdf = new GmtDateFormat("yyyy-MM-dd");
        mDeactivatedThemeFolderIds = null;
        mSuccess = false;
        // Each query hears every HTTP completion and every data source load event; uiEvent filters
        // them down to its own request or data.
        EventPoster.register("P4PHttp_asyncReqDone", this);
        EventPoster.register("evP4PDataSourceLoaded", this);
        mTimestampMillis = AppConfig.get().getTimestampMillis();
        mCanPerformSecondSearch = false;
    }

    /**
     * Returns null when no query of that type has started yet.
     */
    private static TmgsSearchQuery getLatestQueryByType(TmgsRequestType reqType) {
        synchronized(mLatestQueryByType) {
            return mLatestQueryByType.get(reqType.ordinal());
        }
    }

    private static boolean isLatestQueryForItsType(TmgsSearchQuery query) {
        TmgsRequestType type = query.getType();
        // Add and delete requests of topic monitors always count as latest, so each of them is
        // sent even when another one of the same type was queued after it.
        if(type != TmgsRequestType.TOPIC_MONITOR_ADD && type != TmgsRequestType.TOPIC_MONITOR_DELETE) {
            synchronized(mLatestQueryByType) {
                TmgsSearchQuery latest = mLatestQueryByType.get(query.getType().ordinal());
                return latest == query;
            }
        }
        return true;
    }

    private static void setLatestQueryByType(TmgsSearchQuery query) {
        synchronized(mLatestQueryByType) {
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /**
     * mType must be set before any load, since a switch on a null enum throws
     * NullPointerException. For example SEARCH_COUNT_RESET gets a SearchCountResponse, while
     * SEARCH, TOPIC_MONITOR_GET, TOPIC_MONITOR_MERGE and BOOKMARKS_ORGANIZE fall to the plain
     * SearchResponse.
     */
    protected SearchResponse createResponse() {
        switch (mType) {
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_SUGGESTIONS:
                return new TopicMonitorResponse();
            case TOPIC_MONITOR_NEW_HITS_COUNT:
                return new NewHitsCountResponse();
            case SEARCH_COUNT:
            case SEARCH_COUNT_RESET:
                return new SearchCountResponse();
            default:    return new SearchResponse();
        }
    }

    /**
     * Returns at once while a request is in flight or already queued, so repeated taps send one
     * request.
     */
    public void execute() {
        if(mHttpReq != null || mFetchQueued) {
            return;
        }
        mFetchQueued = true;
        // Registered before the task runs so that a query started later overtakes this one: if the
        // user searches "a" and then "ab" before the first task runs, the "a" task finds it is no
        // longer latest and exits without sending.
        setLatestQueryByType(this);
        Runnable fetchTask = new Runnable() {
            @Override
            public void run() {
                String apiUrl = AppConfig.get().getApiUrl(mType);
                if (apiUrl == null) {
                    // Each early exit clears the queued flag so the query can be started again.
                    mFetchQueued = false;
                    return;
                }
                if (!isLatestQueryForItsType(TmgsSearchQuery.this)) {
                    mFetchQueued = false;
                    return;
                }
                RequestBuilder builder;
                if(getHttpMethod() != null && getHttpMethod().equals("GET")) {
                    builder = App.getInstance().getCacheStore().newGet(apiUrl);
                }
                else {
                    builder = App.getInstance().getCacheStore().newPost(apiUrl);
                }
                // Overwrites the page index on every run, so the request asks for the next
                // unloaded page, starting at 0.
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                builder
                    .addFormParams(mReqPostParams)
                    .setResponseProcessor(TmgsSearchQuery.this);
                mHttpReq = builder.build2();
                mHttpReq.execute2();
                // The queued flag drops only after the request is built and sent; mHttpReq already
                // blocks new calls by then.
                mFetchQueued = false;
                finalizeQueryRequest();
            }
        };
        AppConfig.get().getExecutor().execute(fetchTask);
    }

    /**
     * Every query receives every data source event, so only the source whose data is this query's
     * current mResp is handled; the update event is posted for it even when the load failed, while
     * the page index moves on only for a cache or server load.
     */
    protected void finalizeQueryRequest(P4PDataSource<SearchResponse> ds) {
        if(ds.getData() == mResp) {
            if (ds.getStatus() == P4PDataSource.LoadStatus.LOADED_CACHE || ds.getStatus() == P4PDataSource.LoadStatus.LOADED_SERVER) {
                mSuccess = true;
                ++mNextResultsPageIdx;
            }
            //  received for the last query
            EventPoster.post("EV_QUERY_RESULT_SET_UPDATED", this);
        }
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public SearchResponse getReponse() {
        return mResp;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public TmgsRequestType getType() {
        return mType;
    }

    public boolean isPersistFilters() {
        return mPersistFilters;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void loadFromCache(final String key) {
        String apiUrl = AppConfig.get().getApiUrl(mType);
        // Skips the load when no URL is configured, a direct request is in flight, or the current
        // response is still loading.
        if (apiUrl != null && mHttpReq == null && (mResp == null || mResp.getStatus2() != P4PDataSource.LoadStatus.LOADING)) {
            // A fresh response replaces the pages held so far; the page index is not set here, so
            // the form params carry whatever an earlier load put in them, or none.
            mResp = createResponse();
            RequestBuilder builder;
            if(getHttpMethod() != null && getHttpMethod().equals("GET")) {
                builder = App.getInstance().getCacheStore().newGet(apiUrl).addFormParams(mReqPostParams);
            }
            else {
                builder = App.getInstance().getCacheStore().newPost(apiUrl).addFormParams(mReqPostParams);
            }
            SearchResponse data = mResp;
            // The key names the cached entry; the data source fills the new response on the app
            // executor.
            P4PDataSource ds = new P4PDataSource(key, builder, App.getInstance().getCurrentDate());
            ds.loadFromCache(data, AppConfig.get().getExecutor());
        }
    }

    public void loadFromServerAndCache(final String key) {
        // Same guard as loadFromCache, but without the queued flag, so two calls before the task
        // runs can each queue a task; the latest-query check then stops only those superseded by
        // another query.
        if (mHttpReq == null &&
                (mResp == null || mResp.getStatus2() != P4PDataSource.LoadStatus.LOADING)) {
            setLatestQueryByType(this);
            Runnable fetchTask = new Runnable() {
                @Override
                public void run() {
                    String apiUrl = AppConfig.get().getApiUrl(mType);
                    if (apiUrl == null) {
                        return;
                    }
                    if (!isLatestQueryForItsType(TmgsSearchQuery.this)) {
                        return;
                    }
                    // Created inside the task, after the stale checks, so a dropped task leaves
                    // the previous response in place.
                    mResp = createResponse();
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    RequestBuilder builder;
                    if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
                        builder = App.getInstance().getCacheStore().newGet(apiUrl).addFormParams(mReqPostParams);
                    }
                    else {
                        builder = App.getInstance().getCacheStore().newPost(apiUrl).addFormParams(mReqPostParams);
                    }
                    SearchResponse data = mResp;
                    P4PDataSource ds = new P4PDataSource(key, builder, App.getInstance().getCurrentDate());
                    // Passes the response object itself, so finalizeQueryRequest(ds) can recognise
                    // it by identity, both here and when the load event arrives.
                    ds.loadFromServer(data, false);
                    finalizeQueryRequest(ds);
                }
            };
            AppConfig.get().getExecutor().execute(fetchTask);
        }
    }

    /**
     * Same steps as execute; the page sent is mNextResultsPageIdx, and processJson appends it to
     * the documents already held.
     */
    public void loadNextSubset() {
        if(mHttpReq != null || mFetchQueued) {
            return;
        }
        mFetchQueued = true;
        setLatestQueryByType(this);
        Runnable nextSubsetTask = new Runnable() {
            @Override
            public void run() {
                String apiUrl = AppConfig.get().getApiUrl(mType);
                if (apiUrl == null) {
                    mFetchQueued = false;
                    return;
                }
                if(!isLatestQueryForItsType(TmgsSearchQuery.this)) {
                    mFetchQueued = false;
                    return;
                }
                RequestBuilder builder;
                if(getHttpMethod() != null && getHttpMethod().equals("GET")) {
                    builder = App.getInstance().getCacheStore().newGet(apiUrl);
                }
                else {
                    builder = App.getInstance().getCacheStore().newPost(apiUrl);
                }
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                builder
                        .addFormParams(mReqPostParams)
                        .setResponseProcessor(TmgsSearchQuery.this);
                mHttpReq = builder.build2();
                mHttpReq.execute2();
                mFetchQueued = false;
                finalizeQueryRequest();
            }
        };
        AppConfig.get().getExecutor().execute(nextSubsetTask);
    }

    /**
     * Runs on the caller's thread with no in-flight guard and always as a POST. The page size and
     * the accessible issues id it puts stay in the shared params for every later request of this
     * query.
     */
    public void loadNextSubsetSync(final int maxItemsPerPage, final int accessibleIssuesIds) {
        final String apiUrl = AppConfig.get().getApiUrl(mType);
        // Registered before the URL check, so this query becomes latest for its type even when it
        // returns without sending.
        setLatestQueryByType(this);
        if (apiUrl == null) {
            return;
        }
        if(!isLatestQueryForItsType(this)) {
            return;
        }
        RequestBuilder builder = App.getInstance().getCacheStore().newPost(apiUrl);
        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
        mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(maxItemsPerPage));
        mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(accessibleIssuesIds));
        builder
                .addFormParams(mReqPostParams)
                .setResponseProcessor(TmgsSearchQuery.this);
        mHttpReq = builder.build2();
        mHttpReq.execute2();
        finalizeQueryRequest();
    }

    /**
     * Parses one page into a new response chosen by type; only a fully parsed page replaces or
     * extends mResp. Any error, including a reply that isn't a JSON object, leaves mResp as it was
     * and marks the parse as failed for finalizeQueryRequest.
     */
    @Override
    public void processJson(JsonReader reader) throws IOException {
        SearchResponse resp = createResponse();
        try {
            resp.parseJson(reader);
            if (mResp == null) {
                mResp = resp;
            } else {
                //  this is a subsequent page
                mResp = resp.mergeWith(mResp);
            }
        }
        catch(Throwable t) {
            mParseFailed = true;
            if(DBG) {
                t.printStackTrace();
            }
        }
    }

    /**
     * HTTP completions are matched by identity with the request in flight; data source loads are
     * checked further in finalizeQueryRequest(ds). Every event is reported as handled.
     */
    @Override
    public boolean uiEvent(String action, Object obj) {
        if (obj == mHttpReq) {
            finalizeQueryRequest();
        }
        else if(action.equals("evP4PDataSourceLoaded")) {
            P4PDataSource<SearchResponse> ds = (P4PDataSource) obj;
            finalizeQueryRequest(ds);
        }
        return true;
    }

    /**
     * Counts the page only if the HTTP result is ok and the body parsed; mSuccess is never set
     * back to false, so once a page succeeds it stays true. Clearing mHttpReq lets execute and
     * loadNextSubset run again.
     */
    protected void finalizeQueryRequest() {
        if(mHttpReq.getResult().isOk() && !mParseFailed) {
            mSuccess = true;
            ++mNextResultsPageIdx;
        }
        mHttpReq = null;
        mParseFailed = false;
        EventPoster.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    /**
     * Holds one page, or several after merging: documents are ListItems built from highlighting
     * and joined with doc entries, and displayItems is that list with header, separator and
     * load-more rows for display.
     */
    public class SearchResponse extends CacheableData {

        protected List<ListItem>              displayItems;
        protected List<ListItem>              documents;
        /**
         * Filled by readHighlighting, keyed by each item's getTitle(); parseJson looks items up
         * here by ArticleInfo id.
         */
        protected Map<String, ListItem>       documentsById;
        protected List<PhraseEntry>           topicFolders;
        protected Map<String, PhraseEntry>    foldersByLowerName;
        protected Map<String, PhraseEntry>    foldersByCode;
        /**
         * Holds every ArticleInfo read from response.docs; parseJson removes entries it can't
         * match, so after parsing its size is the number of documents kept.
         */
        protected List<ArticleInfo>           bookmarks;
        protected TMGSFilter                  filter;
        /**
         * -1 means the reply had no numFound.
         */
        protected int                         numFound = -1;
        /**
         * Filled only by SearchCountResponse: folder id to a positive hit count.
         */
        protected Map<String, Integer>        folderCounts;
        protected boolean                     secondSearch;
        protected boolean                     hasLoadMore;

        {
            displayItems = new ArrayList<>();
            documents = new ArrayList<>();
            documentsById = new HashMap<>();
            topicFolders = new ArrayList<>();
            foldersByLowerName = new HashMap<>();
            foldersByCode = new HashMap<>();
            bookmarks = new ArrayList<>();
            folderCounts = new HashMap<>();
            secondSearch = false;
            hasLoadMore = false;
        }

        /**
         * Returns null, not an empty list, when the array holds no strings; elements that
         * nextString rejects, such as objects, are skipped one by one.
         */
        private List<String> readStringList(JsonReader reader) throws IOException {
            reader.beginArray();
            List<String> strings = null;
            while(reader.peek() != JsonToken.END_ARRAY) {
                try {
                    String str = reader.nextString();
                    if(strings== null) {
                        strings = new ArrayList<>();
                    }
                    strings.add(str);
                }
                catch(Throwable t) {
                    reader.skipValue();
                    if(DBG) {
                        t.printStackTrace();
                    }
                }
            }
            reader.endArray();
            return strings;
        }

        /**
         * Entry point for data read through P4PDataSource; decodes the stream as UTF-8 and parses
         * it like a direct reply.
         */
        @Override
        public void readData(long timestamp, InputStream is) throws Exception {
            InputStreamReader r = new InputStreamReader(is, "utf-8");
            JsonReader reader = new JsonReader(r);
            parseJson(reader);
            reader.close();
        }

        /**
         * Rebuilds displayItems from scratch out of documents, so it can run again after documents
         * change.
         */
        protected void buildDisplayList() {
            displayItems.clear();
            if(secondSearch) {
                displayItems.add(new ListItem(ItemIds.p4p_tmgs_item_displaying_other_results));
            }
            if (USES_SECTION_SEPARATOR) {
                // Grouping compares only neighbours: a new header row starts whenever the section
                // differs from the previous document's. A first document with an empty section
                // name gets no header.
                String sName = "";
                for(int i=0; i < documents.size(); ++i) {
                    ListItem item = documents.get(i);
                    if (!sName.equals(item.getSectionName())) {
                        displayItems.add(new ListItem(item.getDate(), item.getSectionName()));
                        sName = item.getSectionName();
                    }
                    displayItems.add(item);
                }
            }
            else {
                // Starts at the epoch so the first document gets a date header unless its date is
                // exactly the epoch. For dates D1, D1, D2 the rows are header D1, doc, doc, header
                // D2, doc; a date seen again later after another date gets a second header.
                Date date = new Date(0);
                for(int i=0; i < documents.size(); ++i) {
                    ListItem item = documents.get(i);
                    if (!date.equals(item.getDate())) {
                        displayItems.add(new ListItem(item.getDate()));
                        date = item.getDate();
                    }
                    displayItems.add(item);
                }
            }
            if(hasLoadMore) {
                displayItems.add(new ListItem(ItemIds.p4p_tmgs_item_load_more));
            }
        }

        /**
         * The result documents of the pages loaded so far, in the server's order.
         */
        public List<ListItem> getDocuments() {
            return documents;
        }

        public int getNumFound() {
            return numFound;
        }

        public List<PhraseEntry> getTopicFolders() {
            return topicFolders;
        }

        public Map<String, PhraseEntry> getFoldersByCode() {
            return foldersByCode;
        }

        public Map<String, PhraseEntry> getFoldersByLowerName() {
            return foldersByLowerName;
        }

        /**
         * Called on the new page with the held response as argument. Only documents and this
         * page's topic folders are carried over; numFound, filter and folder maps keep their
         * initial values. With 20 per page, a held list of 20 and a new page of 20 gives
         * load-more; a new page of 5 does not.
         */
        public SearchResponse mergeWith(SearchResponse otherResp) {
            SearchResponse resp = new SearchResponse();
            resp.documents.addAll(otherResp.documents);
            resp.documents.addAll(documents);
            resp.topicFolders = topicFolders;
            if (documents.size() >= mMaxItemsPerPage &&
                    otherResp.documents.size() >= mMaxItemsPerPage) {
                resp.hasLoadMore = true;
            }
            else {
                resp.hasLoadMore = false;
            }
            resp.buildDisplayList();
            return resp;
        }

        public void parseJson(JsonReader reader) throws Exception {

            // A reply that is not an object fails here; processJson catches it and marks the parse
            // failed.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new IllegalArgumentException();
            }
            reader.beginObject();
            // Keys are matched case-insensitively and unknown keys are skipped, so the joins below
            // wait until the whole object has been read, since docs and highlighting can come in
            // either order.
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equalsIgnoreCase("folders")) {
                    readFolders(reader);
                } else if (key.equalsIgnoreCase("response")) {
                    readResponse(reader);
                } else if (key.equalsIgnoreCase("responseHeader")) {
                    readResponseHeader(reader);
                } else if (key.equalsIgnoreCase("filters")) {
                    readFilters(reader);
                } else if (key.equalsIgnoreCase("highlighting")) {
                    readHighlighting(reader);
                } else if (key.equalsIgnoreCase("secondSearch")) {
                    secondSearch = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Bookmark replies keep a document only when it has both a highlighting entry and a
            // matching bookmark in the query's mBookmarks; only article bookmarks also get the
            // ArticleInfo attached.
            if(mType == TmgsRequestType.BOOKMARKS_ORGANIZE) {
                Iterator<ArticleInfo> iter = bookmarks.iterator();
                while(iter.hasNext()) {
                    ArticleInfo info = iter.next();
                    ListItem item = documentsById.get(info.getId());
                    if(item == null) {
                        iter.remove();
                        continue;
                    }
                    String id = info.getBookmarkId();
                    Bookmark b = mBookmarks.get(id);
                    if(b == null) {
                        iter.remove();
                        continue;
                    }
                    if(b.getContent() == Bookmark.BookmarkType.ARTICLE) {
                        b.setArticle(info);
                    }
                    item.setBookmark(b);
                    documents.add(item);
                }
                // Counts kept entries, not the raw docs: with 20 per page and one doc lacking
                // highlighting, 19 remain and no load-more row is shown.
                hasLoadMore = (bookmarks.size() == mMaxItemsPerPage);
            }
            else {
                // Other replies keep a document when it has a highlighting entry; documents follow
                // the order of the docs array.
                Iterator<ArticleInfo> iter = bookmarks.iterator();
                while(iter.hasNext()) {
                    ArticleInfo info = iter.next();
                    ListItem item = documentsById.get(info.getId());
                    if(item == null) {
                        iter.remove();
                        continue;
                    }
                    item.setArticle(info);
                    documents.add(item);
                }
                hasLoadMore = (bookmarks.size() == mMaxItemsPerPage);
            }
            buildDisplayList();
        }

        /**
         * Reads an array and returns its first element as a string; an empty array or a first
         * element that nextString rejects gives "", and the rest of the array is skipped.
         */
        protected String readString(JsonReader reader) throws IOException {
            reader.beginArray();
            String str = "";
            if(reader.peek() != JsonToken.END_ARRAY) {
                try {
                    str = reader.nextString();
                }
                catch(Throwable t) {
                    str = "";
                }
            }
            while(reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();
            return  str;
        }

        protected void readDocs(JsonReader reader) throws IOException {
            reader.beginArray();
            // One GMT formatter serves every doc in the array; each ArticleInfo reads one element.
            GmtDateFormat gmtDf = new GmtDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());
            while (reader.hasNext()) {
                ArticleInfo info = new ArticleInfo(reader, gmtDf);
                bookmarks.add(info);
            }
            reader.endArray();
        }

        protected void readFilters(JsonReader reader) throws Exception {
            reader.beginObject();
            if (TmgsSearchQuery.this.getType() == TmgsRequestType.BOOKMARKS_ORGANIZE) {
                AppConfig.get().getAppCallback();
            }
            // Filter keys are compared case-sensitively; a date that mSdf can't parse throws and
            // fails the whole page.
            TMGSFilter.Builder fb = new TMGSFilter.Builder();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if(key.equals(K_ONLY_ACCESSIBLE)) {
                    boolean b = reader.nextBoolean();
                    fb.setAccessibleOnly(b);
                }
                else if(key.equals(K_ONLY_DOWNLOADED)) {
                    boolean b = reader.nextBoolean();
                    fb.setDownloadedOnly(b);
                }
                else if(key.equals(K_CONTENT_TYPE)) {
                    String s = reader.nextString();
                    fb.setFormat(s);
                }
                else if(key.equals(K_DATE_START)) {
                    Date d = mSdf.parse(reader.nextString());
                    fb.setFromDate(d);
                }
                else if(key.equals(K_DATE_END)) {
                    Date d = mSdf.parse(reader.nextString());
                    fb.setToDate(d);
                }
                else if(key.equals(K_GROUPS_IDS)) {
                    try {
                        String s = reader.nextString();
                        // Empty segments are skipped, but a bad id ends the loop with ids read
                        // before it already selected: "3,,7,x,9" selects 3 and 7, not 9.
                        String[] idCodes = s.split(",");
                        int code;
                        for (int i = 0; i < idCodes.length; ++i) {
                            if (idCodes[i].length() > 0) {
                                code = Integer.parseInt(idCodes[i]);
                                fb.setSelected(code, true);
                            }
                        }
                    }
                    catch(Throwable t) {
                        if(DBG) {
                            t.printStackTrace();
                        }
                    }
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            filter = fb.build();
        }

        /**
         * A folder entry that fails to parse is skipped so the other folders still load. Each
         * folder goes to the list and to both maps; a later folder with the same id or lower-case
         * name replaces the map entry but both stay in the list.
         */
        protected void readFolders(JsonReader reader) throws IOException {
            reader.beginArray();
            while(reader.hasNext()) {
                try {
                    PhraseEntry pe = new PhraseEntry(reader);
                    topicFolders.add(pe);
                    if (pe.getCleanPhrase() != null)
                        foldersByLowerName.put(pe.getCleanPhrase().toLowerCase(), pe);
                    foldersByCode.put(pe.getId(), pe);
                }
                catch(Throwable t) {
                    reader.skipValue();
                }
            }
            reader.endArray();
        }

        /**
         * Each key is a document id whose object gives highlighted title, subtitle and body, each
         * taken as the first string of its array, plus image sources.
         */
        protected void readHighlighting(JsonReader reader) throws IOException {
            reader.beginObject();
            while(reader.hasNext()) {
                String docId = reader.nextName();
                String titleHi = "";
                String subtitleHi = "";
                String bodyHi = "";
                List<String> articleImgSrc = null;
                reader.beginObject();
                while(reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("title_highlight")) {
                        titleHi = readString(reader);
                    }
                    else if (key.equals("subtitle_highlight")) {
                        subtitleHi = readString(reader);
                    }
                    else if (key.equals("body_highlight")) {
                        bodyHi = readString(reader);
                    }
                    else if (key.equals("image_src")) {
                        articleImgSrc = readStringList(reader);
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                ListItem li = new ListItem(docId, titleHi, subtitleHi, bodyHi);
                // Tags are set only when image_src held at least one string, since readStringList
                // returns null otherwise.
                if(articleImgSrc != null) {
                    li.setTags(articleImgSrc);
                }
                documentsById.put(li.getTitle(), li);
            }
            reader.endObject();
        }

        protected void readResponse(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("docs")) {
                    readDocs(reader);
                } else if (key.equals("numFound")) {
                    numFound = reader.nextInt();
                }
                else if (key.equals("start")) {
                    // The start offset is consumed but not kept; paging relies on
                    // mNextResultsPageIdx.
                    reader.nextInt();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        protected void readResponseHeader(JsonReader reader) throws IOException {
            reader.skipValue();
        }

    }

    public static class Builder {
        protected SimpleDateFormat dateFormat;
        protected TmgsSearchQuery query;

        {
            // Creates the query up front, so each setter writes straight into it and build returns
            // that same instance.
            dateFormat = new GmtDateFormat("yyyy-MM-dd");
            query = new TmgsSearchQuery();
        }

        /**
         * The query with its request parameters: the user's app and SSO ids, the phrase, the page
         * size, the topic folder and the filter's dates, format and publications.
         */
        public TmgsSearchQuery build() {
            // Without a user id, neither app id nor SSO id is sent.
            AppIdManager.UserId user = App.getInstance().getUserIdPolicy().getUserId();
            query.mAppId = user == null ? null : user.appId;
            query.mSsoId = user == null ? null : user.ssoId;
            Map<String, String> p = query.mReqPostParams;
            // The type is not sent; setType must still be called before building and loading,
            // since the URL and the response class depend on it.
            p.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(query.mMaxItemsPerPage));
            putIfSet(p, PARAM_APP_ID, query.mAppId);
            putIfSet(p, PARAM_SSO_ID, query.mSsoId);
            putIfSet(p, PARAM_PHRASE, query.mPhrase);
            putIfSet(p, PARAM_FOLDER_ID, query.mTopicFolder == null ? null : query.mTopicFolder.getId());
            TMGSFilter f = query.mFilter;
            if (f != null) {
                p.put(K_DATE_START, dateFormat.format(f.fromDate));
                p.put(K_DATE_END, dateFormat.format(f.toDate));
                // Only PDF and HTML formats are sent, as "pdf" and "html"; any other format leaves
                // the key out.
                putIfSet(p, K_CONTENT_TYPE, f.format == TMGSFilter.FormatFilter.PDF_ISSUES ? "pdf"
                        : f.format == TMGSFilter.FormatFilter.HTML_ISSUES ? "html" : null);
                // Joins the keys of f.selections in index order, whatever they map to: keys 3 and
                // 7 give "3,7", and no keys leaves the parameter out.
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < f.selections.size(); i++) {
                    ids.append(i == 0 ? "" : ",").append(f.selections.keyAt(i));
                }
                putIfSet(p, K_GROUPS_IDS, ids.length() == 0 ? null : ids.toString());
            }
            return query;
        }

        private static void putIfSet(Map<String, String> params, String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
        }

        public Builder setFilter(TMGSFilter filter) {
            query.mFilter = filter;
            return this;
        }

        public Builder setPhrase(String phrase) {
            query.mPhrase = phrase;
            return this;
        }

        public Builder setTopicFolder(PhraseEntry folder) {
            query.mTopicFolder = folder;
            return this;
        }

        public Builder setType(TmgsRequestType type) {
            query.mType = type;
            return this;
        }

    }

    /**
     * Ordinals key the latest-query registry, so each type has one slot there.
     */
    public enum TmgsRequestType {
        SEARCH,
        TOPIC_MONITOR_GET,
        TOPIC_MONITOR_ADD,
        TOPIC_MONITOR_DELETE,
        TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT,
        TOPIC_MONITOR_MERGE,
        BOOKMARKS_ORGANIZE,
        TOPIC_MONITOR_SUGGESTIONS,
        SEARCH_COUNT,
        SEARCH_COUNT_RESET
    }

    /**
     * Reads only numFound from the top-level object; no documents or display rows are built.
     */
    class NewHitsCountResponse extends SearchResponse {

        @Override
        public void parseJson(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("numFound")) {
                    numFound = reader.nextInt();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
    }

    /**
     * Reads the "data" array as folder counts instead of topic folders, through the readFolders
     * override below.
     */
    class SearchCountResponse extends SearchResponse {

        @Override
        public void parseJson(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("data")) {
                    readFolders(reader);
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        private void readFolderCount(JsonReader reader) throws IOException {
            reader.beginObject();
            String folderId = null;
            int count = -1;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals(PARAM_FOLDER_ID)) {
                    folderId = reader.nextString();
                }
                else if(key.equals("count")) {
                    count = reader.nextInt();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Counts of zero or less, or entries without an id, are dropped:
            // {"folderId":"12","count":0} adds nothing.
            if(folderId != null && count > 0) {
                folderCounts.put(folderId, count);
            }
        }

        /**
         * Each array element is one folder count object.
         */
        @Override
        public void readFolders(JsonReader reader) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                readFolderCount(reader);
            }
            reader.endArray();
        }
    }

    class TopicMonitorResponse extends SearchResponse {

        /**
         * The reply is the folders array itself at top level, not an object around it.
         */
        @Override
        public void parseJson(JsonReader reader) throws IOException {
            readFolders(reader);
        }
    }
}
