/*
 * Keeps one keyed dataset in memory and loads it either from a server over HTTP or from encrypted
 * files in the app data directory, tracking progress in a shared load status. For a server load, a
 * CacheableData object is handed to the request as its response processor. While that object
 * parses the body, the raw bytes are copied through CachingInputStream into the spare of two
 * alternating cache slots. The spare slot is then stamped with the expected modification date, so
 * setupFilesAndDates promotes it to current. A cache load tries the optional optimized file first
 * and falls back to the current raw slot. Asynchronous loads finish in uiEvent and post
 * "evP4PDataSourceLoaded". The LOADING status refuses a second load while one is running.
 */
package com.obnomex.p4p.core;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * T must extend CacheableData, and the data class is learned from the first object passed to a
 * load.
 */
public class P4PDataSource<T extends P4PDataSource.CacheableData> implements EventListener {

    public final static String TAG = "P4PLib2";

    protected String mKey;
    protected HttpRequestFactory.RequestBuilder mCurrLoadRequestBuilder;
    protected HttpRequestFactory.HttpRequest mCurrLoadRequest;
    protected Date mCurrLastModified;
    /**
     * Volatile because a cache task may run on an executor thread and change the status while
     * other threads poll getStatus.
     */
    protected volatile LoadStatus mStatus = LoadStatus.UNKNOWN;
    /**
     * Both trial counters rise on every accepted load, including loads that later fail.
     */
    protected int mCacheLoadTrials = 0;
    protected int mServerLoadTrials = 0;

    /**
     * Modification time of the current raw slot; a value of 0 means the slot is missing or was
     * stamped as failed.
     */
    protected Date mCacheLastModified;
    /**
     * The optimized file has a fixed name, while mCurrDataCacheFile and mNewDataCacheFile each
     * point at one of mF0 and mF1 and swap roles.
     */
    protected File mOptimizedCacheFile;
    protected File mCurrDataCacheFile;
    protected File mNewDataCacheFile;
    protected File mF0;
    protected File mF1;

    protected T mData;

    /**
     * Stays null until a typed load runs, so the no-argument load overloads return false on a
     * fresh instance because newInstance fails and a null object is passed on.
     */
    protected Class mObjectClass;

    public P4PDataSource(String key, HttpRequestFactory.RequestBuilder requestBuilder, Date expectedLastModified){

        mKey = key;
        mCurrLoadRequestBuilder = requestBuilder;
        // truncate to whole seconds
        long time = expectedLastModified.getTime();
        // Example: 12345678 ms becomes 12345000 ms. The same value is stamped on a downloaded slot
        // and compared in isUpToDate, so both sides carry the same precision.
        time /= 1000;
        time *= 1000;
        mCurrLastModified = new Date(time);

        File dir = App.getInstance().getFileStoragePolicy().getAppDataDir();
        mOptimizedCacheFile = new File(dir, key+"-opt-0");
        mF0 = new File(dir, key+"-0");
        mF1 = new File(dir, key+"-1");
        // At construction mNewDataCacheFile is still null, so the equal-times branch is skipped
        // and the later slot becomes current, with mF1 winning a tie.
        setupFilesAndDates();

    }

    public P4PDataSource(String key, String apiUrl, Date expectedLastModified){
        // Builds an authenticated GET for the URL from the app's cache store.
        this(key, App.getInstance().getCacheStore().newAuthGet(apiUrl), expectedLastModified);
    }

    public boolean loadFromServer(boolean allowAsync){

        T dsObject;
        try {
            dsObject = (T) mObjectClass.newInstance();
        } catch (Exception e){
            e.printStackTrace();
            dsObject = null;
        }
        // If instantiation failed, dsObject is null and the typed overload returns false without
        // changing state.
        return loadFromServer(dsObject, allowAsync);
    }

    /**
     * Returns false only when a load is already running or no data object is given. A failed
     * request still returns true, and the outcome shows in getStatus.
     */
    public boolean loadFromServer(T dsObject, boolean allowAsync){

        if (mStatus == LoadStatus.LOADING || dsObject == null)
            return false;

        mStatus = LoadStatus.LOADING;

        // Recorded for the no-argument reloads and for getByClass.
        mObjectClass = dsObject.getClass();

        mServerLoadTrials++;
        try {

            mData = dsObject;
            mData.requestTime = System.currentTimeMillis();
            mData.fromCache = false;
            mData.key = mKey;

            // The provider opens the spare slot only when response processing starts, so the bytes
            // written are exactly what readData consumes.
            mData.setOutputProvider(new OutputStreamProvider() {
                @Override
                public OutputStream openStream() throws Exception {
                    return openNewDataCacheOutputStream();
                }
            });

            // The data object is the response processor, so parsing and cache writing both happen
            // inside the request.
            mCurrLoadRequest = mCurrLoadRequestBuilder.setResponseProcessor(mData).build2();

            if (allowAsync){

                // Registered before the request starts, so even a fast completion reaches uiEvent,
                // which matches the request by identity.
                EventPoster.register("P4PHttp_asyncReqDone", this);
                mCurrLoadRequest.executeAsync();

            } else {

                HttpRequestFactory.HttpResult result = mCurrLoadRequest.execute2();
                boolean ok = (result.isOk());
                // On failure mData is cleared, so getData returns null after a failed synchronous
                // load.
                newDataLoaded(ok);
                if (ok)
                    mData.status = mStatus;
                else
                    mData = null;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Any throw while building or running the request ends as FAILED_SERVER, yet the
            // method still reports that the load was accepted.
            mStatus = LoadStatus.FAILED_SERVER;
        }
        return true;
    }

    /**
     * On success the spare slot is stamped with the expected date and the slots are re-ranked. On
     * failure it is stamped 0, so it can never outrank the current slot.
     */
    private void newDataLoaded(boolean ok){
        if (ok) {
            FileUtils.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
            setupFilesAndDates();
            mStatus = LoadStatus.LOADED_SERVER;
        } else {
            FileUtils.setLastModified(mNewDataCacheFile, 0);
            mStatus = LoadStatus.FAILED_SERVER;
        }
    }

    public boolean loadFromCache(Executor executor) {
        T dsObject;
        try {
            dsObject = (T) mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            dsObject = null;
        }
        return loadFromCache(dsObject, executor);
    }

    public boolean loadFromCache(T dsObject, Executor executor) {

        if (mStatus == LoadStatus.LOADING || dsObject == null)
            return false;

        mStatus = LoadStatus.LOADING;
        mObjectClass = dsObject.getClass();

        mCacheLoadTrials++;

        try {

            mData = dsObject;
            // requestTime and key are left as the object already holds them; only fromCache is
            // set.
            dsObject.fromCache = true;

            Runnable task = new Runnable() {
                @Override
                public void run() {

                    // The status stays LOADING while this task runs, so a second load is
                    // refused.
                    mStatus = LoadStatus.LOADING;

                    long start = System.currentTimeMillis();

                    // try the optimized cache first, fall back to the raw data cache
                    InputStream optimizedInputStream = null;
                    try {
                        // A missing file reports length 0, so this skips the optimized path
                        // without opening anything.
                        if (mOptimizedCacheFile != null && mOptimizedCacheFile.length() > 0) {
                            optimizedInputStream = openOptimizedCacheInputStream();
                            // The base readCache always throws, so unless a subclass overrides it,
                            // the status becomes FAILED_CACHE and the raw slot is read instead.
                            mData.readCache(mOptimizedCacheFile.length(), optimizedInputStream);
                            mStatus = LoadStatus.LOADED_CACHE;
                        }
                    } catch (Throwable e) {
                        mStatus = LoadStatus.FAILED_CACHE;
                    } finally {

                        try {
                            if (optimizedInputStream != null)
                                optimizedInputStream.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (mStatus != LoadStatus.LOADED_CACHE) {

                        InputStream in = null;

                        try {

                            in = openCurrentDataCacheInputStream();
                            // The stream is null when the current slot does not exist, and any
                            // exception here marks the cache as failed.
                            mData.readData(mCurrDataCacheFile.length(), in);
                            mStatus = LoadStatus.LOADED_CACHE;
                            mData.status = mStatus;

                        } catch (Throwable e) {
                            mStatus = LoadStatus.FAILED_CACHE;
                            // A zero stamp makes the next setupFilesAndDates rank this slot
                            // lowest, so a corrupt file is overwritten by the next download.
                            FileUtils.setLastModified(mCurrDataCacheFile, 0);
                        } finally {

                            try {
                                if (in != null)
                                    in.close();
                            } catch (Throwable e) {
                            }
                        }
                    }

                    // The event is posted only for executor runs; a synchronous caller reads
                    // getStatus when this method returns.
                    if (executor != null)
                        EventPoster.post("evP4PDataSourceLoaded", P4PDataSource.this);
                }
            };
            // With a null executor the whole read happens on the caller's thread before the method
            // returns.
            if (executor == null)
                task.run();
            else
                executor.execute(task);

        } catch (Throwable e) {

            e.printStackTrace();
            mStatus = LoadStatus.FAILED_CACHE;
        }
        return true;
    }

    /**
     * Writes mData through writeOptimized into the optimized file, whose base version writes
     * nothing; errors are swallowed.
     */
    public void dumpOptimizedCache(ScheduledExecutorService executor){

        Runnable task = new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                OutputStream out = null;
                try {
                    out = openOptimizedCacheOutputStream();
                    mData.writeOptimized(out);
                } catch (Throwable e) {
                } finally {
                    try {
                        out.flush();
                        out.close();
                    } catch (Throwable e) {
                    }
                }
            }
        };
        if (executor == null)
            task.run();
        else
            executor.execute(task);
    }

    public int getCacheLoadTrials(){
        return mCacheLoadTrials;
    }

    public Date getCachedDate(){
        return mCacheLastModified;
    }

    private InputStream openCurrentDataCacheInputStream() throws Exception {

        if (mCurrDataCacheFile != null && mCurrDataCacheFile.exists()) {

            // The same build-config file key is used for encrypting and decrypting every cache
            // file, so the key must stay stable across runs to read old caches.
            return FileUtils.openDecryptedInputStream(mCurrDataCacheFile,
                    App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII"));
        }
        return null;
    }

    private OutputStream openNewDataCacheOutputStream() throws Exception {

        // Returning null makes processResponse pass the body to readData without caching it.
        if (mNewDataCacheFile == null) {
            return null;
        }
        if (!mNewDataCacheFile.exists()) {
            mNewDataCacheFile.createNewFile();
        }
        return FileUtils.openEncryptedOutputStream(mNewDataCacheFile,
                App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII"));
    }

    private InputStream openOptimizedCacheInputStream() throws Exception {

        if (mOptimizedCacheFile != null && mOptimizedCacheFile.exists()) {

            return FileUtils.openDecryptedInputStream(mOptimizedCacheFile,
                    App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII"));
        }
        return null;
    }

    private OutputStream openOptimizedCacheOutputStream() throws Exception {

        if (mOptimizedCacheFile == null) {
            return null;
        }
        if (!mOptimizedCacheFile.exists()) {
            mOptimizedCacheFile.createNewFile();
        }
        return FileUtils.openEncryptedOutputStream(mOptimizedCacheFile,
                App.getInstance().getBuildConfig().getFileKey().getBytes("US-ASCII"));
    }

    public T getData(){
        return mData;
    }

    public Class getDataObjectClass(){
        return mObjectClass;
    }

    public String getKey(){
        return mKey;
    }

    public int getServerLoadTrials(){
        return mServerLoadTrials;
    }

    public LoadStatus getStatus(){
        return mStatus;
    }

    public boolean isCacheAvailable(){
        // A missing slot and a failed slot both read as time 0 and so count as unavailable.
        return (mCacheLastModified != null && mCacheLastModified.getTime() > 0);
    }

    public boolean isUpToDate(){

        // Also true when the cache is newer than expected. mCacheLastModified is set in every
        // branch of setupFilesAndDates, so it is non-null after construction.
        return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
    }

    // Two cache slots alternate: the newer one is current, the other receives the next download.
    private void setupFilesAndDates(){

        long time0 = 0;
        if (mF0.exists())
            time0 = FileUtils.getLastModified(mF0);
        long time1 = 0;
        if (mF1.exists())
            time1 = FileUtils.getLastModified(mF1);

        // Example: slot 0 is current at 1000 s, and a download stamps slot 1 with 1000 s as well.
        // The times tie, so the just-written slot becomes current and slot 0 is stamped 0 as the
        // new spare.
        if ((time0 == time1) && (mNewDataCacheFile != null)){

            mCacheLastModified = new Date(time0);
            mCurrDataCacheFile = mNewDataCacheFile;
            mNewDataCacheFile = (mCurrDataCacheFile == mF0)?mF1:mF0;
            FileUtils.setLastModified(mNewDataCacheFile, 0);
        } else if (time0 > time1){

            mCacheLastModified = new Date(time0);
            mCurrDataCacheFile = mF0;
            mNewDataCacheFile = mF1;

        } else {

            mCacheLastModified = new Date(time1);
            mCurrDataCacheFile = mF1;
            mNewDataCacheFile = mF0;
        }
    }

    // Copies everything read into the given output stream and closes it at end of stream.
    private static class CachingInputStream extends BufferedInputStream {

        protected OutputStream cOut;
        CachingInputStream(InputStream in, OutputStream out){
            super(in, 16384);
            cOut = out;
        }

        @Override
        public void close() throws IOException {

            super.close();
            if (cOut != null){
                cOut.flush();
                cOut.close();
                cOut = null;
            }
        }

        @Override
        public int read() throws IOException {

            int result = super.read();
            if (cOut != null){
                // cOut is set to null after closing at end of stream, so close() and later reads
                // do not close or write it again.
                if (result < 0){

                    cOut.flush();
                    cOut.close();
                    cOut = null;
                } else
                    cOut.write(result);

            }
            return result;
        }

        @Override
        public int read(byte[] buffer) throws IOException {

            // Calls super.read(buffer, 0, length) rather than this.read, so the three-argument
            // override does not copy the same bytes a second time.
            int read = super.read(buffer, 0, buffer.length);
            if (cOut != null){
                if (read < 0){

                    cOut.flush();
                    cOut.close();
                    cOut = null;
                } else
                    cOut.write(buffer, 0, read);

            }
            return read;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {

            int read = super.read(buffer, offset, length);
            if (cOut != null){
                if (read < 0){

                    cOut.flush();
                    cOut.close();
                    cOut = null;
                } else
                    cOut.write(buffer, offset, read);

            }
            return read;
        }

        @Override
        public boolean markSupported() {
            // Refusing mark and reset keeps a replay from writing already-copied bytes into the
            // cache twice.
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("P4PDataSource{");
        sb.append(" key=").append(mKey);
        sb.append(" class=").append((mObjectClass == null)?"null":mObjectClass.getSimpleName());
        sb.append("-").append(getStatus().name());
        sb.append("-").append((isUpToDate())?"-UpToDate":"Old");
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean uiEvent(String event, Object data) {

        // Only the completion of this source's own request is handled; events for other data
        // return true.
        if (data != null && data == mCurrLoadRequest){

            HttpRequestFactory.HttpResult result = mCurrLoadRequest.getResult();
            boolean ok = (result.isOk());
            newDataLoaded(ok);
            if (ok)
                mData.status = mStatus;
            else
                mData = null;

            EventPoster.post("evP4PDataSourceLoaded", this);
            return false;
        }
        return true;
    }

    public enum LoadStatus { UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE
    }

    /**
     * Returns the first source whose recorded class equals objectClass; sources that have never
     * loaded have a null class and are skipped.
     */
    public static <T> P4PDataSource getByClass(List<P4PDataSource> sources, Class<T> objectClass){

        for(int i = 0; i < sources.size(); i++){

            P4PDataSource ds = sources.get(i);
            if (ds.mObjectClass != null && ds.mObjectClass.equals(objectClass))
                return ds;
        }
        return null;
    }

    /**
     * Subclasses parse the raw response in readData, and may also pair writeOptimized with
     * readCache for a faster cache format.
     */
    public static abstract class CacheableData implements HttpRequestFactory.ResponseProcessor{

        public abstract void readData(long length, InputStream inputStream) throws Exception;

        public void writeOptimized(OutputStream out) throws Exception{

        }

        protected LoadStatus status;

        public LoadStatus getStatus2(){
            return status;
        }


        public void readCache(long length, InputStream inputStream) throws Exception{
            throw new Exception();
        }

        protected boolean fromCache = false;

        public boolean isFromCache(){
            return fromCache;
        }

        protected long requestTime = 0;

        protected String key;

        OutputStream outputStream;
        OutputStreamProvider outputProvider;

        void setOutputProvider(OutputStreamProvider provider){
            outputProvider = provider;
        }

        @Override
        public final HttpRequestFactory.HttpResult processResponse(HttpRequestFactory.HttpResult result) {

            InputStream in = null;

            long nowEpoch = System.currentTimeMillis();
            try {

                // OkHttp reports -1 here when the length is unknown, and readData receives that
                // value unchanged.
                long length = result.response.body().contentLength();
                in = result.response.body().byteStream();
                if (outputProvider != null)
                    outputStream = outputProvider.openStream();
                // while reading, the raw response is also written to the cache file
                readData(length, (outputStream != null)?(new CachingInputStream(in, outputStream)):in);

                nowEpoch = System.currentTimeMillis();

            } catch (Throwable e) {
                // Failures are stored on the result instead of thrown, so the caller judges
                // success from the result alone.
                result.setProcessingError(e);

            } finally {
                result.response.body().close();
            }

            // Closing here finishes the cache file even when readData stops before end of stream,
            // which is the only case where CachingInputStream has not already closed it.
            if (outputStream != null){

                try {
                    outputStream.close();
                } catch (Throwable e) {

                }
            }

            return result;

        }
    }
}
