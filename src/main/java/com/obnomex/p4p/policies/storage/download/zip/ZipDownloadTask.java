/*
 * Downloads a ZipDir's archive into its pack file and then unpacks it into the dir's folder. If
 * the archive holds .zip entries at its top level, those are unpacked in a second pass.
 * startDownload either queues through the manager or executes directly. onPreExecute registers for
 * network events and reports the starting progress. doInBackground downloads with HTTP Range
 * resume, unzips, and returns a status code. onPostExecute passes that code to the listeners,
 * posts item-state events and hands the task back to the manager. The background thread, uiEvent
 * and stop share the task's monitor, the network flag and the ZipDir's token, which records the
 * current phase so a failure can be reported by kind.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.ItemState;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.util.FileUtils;
import com.obnomex.util.LicenceTextLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements DownloadHandle, EventListener {

    /**
     * Progress runs on one 0..1000 scale: 0..900 covers the download and 900..1000 covers
     * unpacking.
     */
    private static final int MAX_PROGRESS_DOWNLOAD_ZIP = 900;
    private static final int MAX_PROGRESS_UNZIP = 100;
    private static final int MAX_PROGRESS = MAX_PROGRESS_DOWNLOAD_ZIP + MAX_PROGRESS_UNZIP;

    /**
     * Progress value that onProgressUpdate last passed on; a call is skipped while mCurrProgress
     * still equals it.
     */
    protected int mLastReportedProgress = -1;
    private ZipDownloadManager mZipDlManager;
    /**
     * Set by cancel() and cleared by stop(), so listeners can tell a purge from a pause; the
     * download loop also checks it.
     */
    private boolean mCanceledWithPurge = false;

    /**
     * Chooses the startDownload path: through the manager's enqueue, or direct execution as the
     * manager's current dir.
     */
    private boolean mQueued = true;

    /**
     * Current position on the 0..MAX_PROGRESS scale. It is written by the background thread and
     * read on the UI thread by the progress callbacks.
     */
    private int mCurrProgress;

    /**
     * Becomes true when doInBackground reaches the unpack phase; from then on stop() returns
     * without cancelling, so a pause cannot cut an extraction short.
     */
    private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
    /**
     * Latest network-policy verdict. onPreExecute and uiEvent write it; blockOnNetworkConditions
     * and the download loop read it.
     */
    private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);

    /**
     * Single listener set through setListener; it is notified before the weakly held listener set.
     */
    private ProgressListener mListener;
    /**
     * Start time and byte offsets used only by onPostExecute to build a size and duration summary.
     */
    private long mStartDownloadTime;
    //debug
    private long mInitialFileRange;
    /**
     * Set only when the download loop finishes normally, to the number of bytes then in the pack
     * file.
     */
    private long mFinalFileRange;

    private ZipDir mZipDir;
    /**
     * One progress ItemState, created lazily and reposted for every progress update instead of
     * allocating a new one each time.
     */
    private ItemState mProgressIssueDirEvent;

    /**
     * Listeners are held as weak keys, so a listener that nothing else references drops out by
     * itself; the values are unused.
     */
    private WeakHashMap<ProgressListener, Void> mListeners = new WeakHashMap<ProgressListener, Void>();

    /**
     * Seeds the progress from the dir, scaled against the download part (900) of the scale.
     */
    ZipDownloadTask(ZipDownloadManager dlManager, ZipDir dir, boolean queued) {
        mQueued = queued;
        mZipDlManager = dlManager;
        mZipDir = dir;
        mCurrProgress = dir.scaleProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
    }

    /**
     * While bytes remain to download, maps them onto 0..900; otherwise maps extracted bytes onto
     * 900..1000, or onto 900..950 when sub-zips will need a second pass. The product is formed
     * before dividing to keep integer precision. Example: 45 of 100 bytes downloaded gives
     * 900*45/100 = 405; 30 of 60 bytes unzipped gives 950, or 925 with sub-zips.
     */
    private int calcProgress(long loadedTotal, long fileTotal, long loadedInZip, long sizeUnzip, boolean mulltiZipEntries) {
        if (loadedTotal < fileTotal) {
            return (int) ((MAX_PROGRESS_DOWNLOAD_ZIP * loadedTotal) / fileTotal);
        } else {
            final int max_progress_unzip = mulltiZipEntries ? MAX_PROGRESS_UNZIP / 2 : MAX_PROGRESS_UNZIP;
            return MAX_PROGRESS_DOWNLOAD_ZIP + (int) ((max_progress_unzip * loadedInZip) / sizeUnzip);
        }
    }

    /**
     * Second unzip pass, mapped onto 950..1000. Example: 20 of 80 bytes gives 900 + 50 + 50*20/80
     * = 962.
     */
    private int calcSubZipsProgres(long loadedInZip, long sizeUnzip) {
        return MAX_PROGRESS_DOWNLOAD_ZIP + (MAX_PROGRESS_UNZIP / 2) + (int) ((MAX_PROGRESS_UNZIP / 2 * loadedInZip) / sizeUnzip);
    }

    private ItemState getDownloadProgressIssueDirEvent() {
        if (mProgressIssueDirEvent == null) {
            mProgressIssueDirEvent = new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_PROGRESS);
        }
        return mProgressIssueDirEvent;
    }

    /**
     * Picks the error status from the phase token that doInBackground last set: null or "DOWNLOAD
     * FAILED" gives a generic error, "OPEN ZIP FILE" an invalid-zip error and "UNZIP FILE" an
     * unzip error. Any other token leaves the event null, and null is what gets posted.
     */
    private void postDownloadError() {
        String t = getZipDir().getToken();
        ItemState event = null;
        if (t == null || t.equals("DOWNLOAD FAILED")) {
            event = new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_ERROR);
        } else if (t.equals("OPEN ZIP FILE")) {
            event = new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_ERROR_INVALID_ZIP);
        } else if (t.equals("UNZIP FILE")) {
            event = new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_ERROR_UNZIP);
        }
        EventPoster.post("evIssueDirUpdate", event);
    }

    private void postDownloadPaused() {
        EventPoster.post("evIssueDirUpdate", new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_PAUSED));
    }

    private void postDownloadProgressUpdate() {
        EventPoster.post("evIssueDirUpdate", getDownloadProgressIssueDirEvent());
    }

    private void postDownloadStarted() {
        EventPoster.post("evIssueDirUpdate", new ItemState(getZipDir(), ItemState.DownloadStatus.DOWNLOAD_STARTED));
    }

    /**
     * A null callback is ignored. Callbacks are held weakly, so the caller must keep its own
     * reference for the callback to fire.
     */
    public void addDownloadCompletedListener(DownloadCallback callback) {
        if (callback == null) return;
        synchronized (mDownloadCompletedListeners) {
            mDownloadCompletedListeners.put(callback, null);
        }

    }

    public synchronized void addListener(ProgressListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    /**
     * On API 10 and below this does not wait; it pauses the task through stop() when the network
     * is not suitable. On newer APIs it waits on the task's monitor in 5-second slices until the
     * flag turns true, and uiEvent's notify ends a wait early. The method is synchronized so that
     * wait() can release the monitor. Any Throwable, including the interrupt from cancel(true),
     * ends the wait silently.
     */
    protected synchronized void blockOnNetworkConditions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (!mNetworkProperForDownload.get()) {
                stop();
            }
        } else {
            Log.e("DlManager", "blockOnNetworkConditions - enter");
            try {
                while (!mNetworkProperForDownload.get()) {
                    wait(5000);
                }
            } catch (Throwable tr) {
                //ignored
            }
            Log.e("DlManager", "blockOnNetworkConditions - exit");
        }
    }

    /**
     * Marks the cancel as a purge before AsyncTask.cancel(true), which also interrupts the
     * background thread.
     */
    public void cancel() {
        mCanceledWithPurge = true;
        cancel(true);
    }

    public int getProgress() {
        return mCurrProgress;
    }

    public int getProgressMax() {
        return MAX_PROGRESS;
    }

    @Override
    public ZipDir getZipDir() {
        return mZipDir;
    }

    public boolean isCancelledWithPurge() {
        return mCanceledWithPurge;
    }

    /**
     * Completion callbacks, held weakly and notified only when a run succeeds.
     */
    private WeakHashMap<DownloadCallback, Object> mDownloadCompletedListeners = new WeakHashMap<DownloadCallback, Object>();

    /**
     * Negative results are failures: -1 general, -2 no network, -3 external storage not mounted.
     * When the task has been cancelled, AsyncTask calls onCancelled instead of this method.
     */
    @Override
    protected void onPostExecute(Integer result) {
        final long size = mFinalFileRange - mInitialFileRange;
        final long time = System.currentTimeMillis() - mStartDownloadTime;
        String summary = LicenceTextLoader.formatSize(size) + " downloaded(" + (result < 0 ? "INCOMPLETE" : "COMPLETE") + ") in " + time + "ms";

        // Failure path: gives the negative code to every listener, then posts an error event
        // chosen by the phase token.
        if (result < 0) {
            if (mListener != null) {
                mListener.onStateChanged(this, result);
            }

            synchronized (mListeners) {
                // Iterates over a copy of the keys, so a callback that calls removeListener on
                // this thread (the lock is reentrant) does not cause a
                // ConcurrentModificationException.
                ArrayList<ProgressListener> listeners = new ArrayList<>();
                for (ProgressListener progressListener : mListeners.keySet()) {
                    listeners.add(progressListener);
                }
                Iterator<ProgressListener> listenersIterator = listeners.iterator();
                while (listenersIterator.hasNext()) {
                    ProgressListener progressListener = listenersIterator.next();
                    progressListener.onStateChanged(this, result);

                }
            }

            postDownloadError();

        } else {
            // Success path: clears the token, sets state 3, pushes the final progress, fires the
            // completion callbacks, then posts a progress event followed by READY.
            mZipDir.setToken(null);
            mZipDir.setState(3);
            if (mListener != null) {
                mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
            }

            synchronized (mListeners) {
                ArrayList<ProgressListener> listeners = new ArrayList<>();
                for (ProgressListener progressListener : mListeners.keySet()) {
                    listeners.add(progressListener);
                }
                Iterator<ProgressListener> listenersIterator = listeners.iterator();
                while (listenersIterator.hasNext()) {
                    ProgressListener progressListener = listenersIterator.next();
                    progressListener.onProgress(this, mCurrProgress, MAX_PROGRESS);

                }
            }

            synchronized (mDownloadCompletedListeners) {
                ArrayList<DownloadCallback> listeners = new ArrayList<>();
                for (DownloadCallback callback : mDownloadCompletedListeners.keySet()) {
                    listeners.add(callback);
                }
                Iterator<DownloadCallback> listenersIterator = listeners.iterator();
                while (listenersIterator.hasNext()) {
                    DownloadCallback progressListener = listenersIterator.next();
                    progressListener.onFinished(ZipDownloadTask.this);

                }
            }

            postDownloadProgressUpdate();
            EventPoster.post("evIssueDirUpdate", new ItemState(mZipDir, ItemState.DownloadStatus.READY));
        }
        // Both the success and the failure path hand the task back to the manager.
        mZipDlManager.onHandleDone(this);
    }

    @Override
    protected void onPreExecute() {
        // Registers for network updates first, then samples the policy, so the first
        // blockOnNetworkConditions in doInBackground has a current value.
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        mNetworkProperForDownload.set(App.getInstance().getNetworkPolicy().isProperForDownload());

        if (mListener != null) {
            mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
        }

        synchronized (mListeners) {
            ArrayList<ProgressListener> listeners = new ArrayList<>();
            for (ProgressListener progressListener : mListeners.keySet()) {
                listeners.add(progressListener);
            }
            Iterator<ProgressListener> listenersIterator = listeners.iterator();
            while (listenersIterator.hasNext()) {
                ProgressListener progressListener = listenersIterator.next();
                progressListener.onProgress(this, mCurrProgress, MAX_PROGRESS);

            }
        }
    }

    /**
     * Ignores the published value and reports mCurrProgress, which the background thread has
     * already updated; repeats of the last reported value are dropped.
     */
    @Override
    protected synchronized void onProgressUpdate(Integer... values) {
        if (values.length > 0) {
            values[0].intValue();
        }
        if (mCurrProgress == mLastReportedProgress) {
            return;
        }
        mLastReportedProgress = mCurrProgress;
        if (mListener != null) {

            mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);

        }

        synchronized (mListeners) {
            ArrayList<ProgressListener> listeners = new ArrayList<>();
            for (ProgressListener progressListener : mListeners.keySet()) {
                listeners.add(progressListener);
            }
            Iterator<ProgressListener> listenersIterator = listeners.iterator();
            while (listenersIterator.hasNext()) {
                ProgressListener progressListener = listenersIterator.next();
                progressListener.onProgress(this, mCurrProgress, MAX_PROGRESS);

            }
        }

        postDownloadProgressUpdate();
    }

    public void removeDownloadCompletedListener(DownloadCallback callback) {
        if (callback == null) return;
        synchronized (mDownloadCompletedListeners) {
            if (mDownloadCompletedListeners.keySet().contains(callback)) {
                mDownloadCompletedListeners.remove(callback);

            }
        }
    }

    public void removeListener(ProgressListener listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    public synchronized void setListener(ProgressListener listener) {
        mListener = listener;
    }

    /**
     * Returns false if the task is cancelled or if the network or external storage is unavailable;
     * otherwise returns true. State 1 is set just before execution starts, so a dir already at
     * state 1 only gets its progress re-posted.
     */
    @Override
    public synchronized boolean startDownload() {
        if (isCancelled()) {
            postDownloadProgressUpdate();
            return false;
        } else if (mZipDir.getState() == 1) {
            postDownloadProgressUpdate();
            return true;
        } else if (mZipDlManager.isNetworkAvailable() && ZipDownloadManager.isExternalMounted()) {
            if (mQueued) {
                // Queued path: runs only when the manager's enqueue returns 0 and the task has not
                // been run yet. It uses the serial execute() on API 10 and below and the manager's
                // shared executor on newer APIs; in any other case the dir gets state 2.
                if (mZipDlManager.enqueue(mZipDir) == 0 && getStatus() == Status.PENDING) {
                    mZipDir.setState(1);
                    postDownloadStarted();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        execute((Void) null);
                    } else {
                        executeOnExecutor(ZipDownloadManager.executor, (Void) null);
                    }
                } else {
                    mZipDir.setState(2);
                }
            } else {
                // Direct path: runs at once as the manager's current dir. A task that has already
                // been run, with a dir not in state 1, is cancelled with purge.
                if (getStatus() == Status.PENDING) {
                    mZipDir.setState(1);
                    mZipDlManager.setCurrent(mZipDir);
                    execute((Void) null);
                    postDownloadStarted();
                } else if (mZipDir.getState() != 1) {
                    cancel();
                }

            }
            postDownloadProgressUpdate();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Ignored once unpacking has begun. Otherwise it cancels without purge (interrupting the
     * thread), sets state 4, posts a paused event and hands the task back to the manager.
     */
    @Override
    public void stop() {
        if (mUnzipInProgress.get()) {
            return;
        }
        mCanceledWithPurge = false;
        cancel(true);
        mZipDir.setState(4);
        postDownloadPaused();
        mZipDlManager.onHandleDone(this);
    }

    /**
     * Ignores events once the task has finished. On a network update it re-reads the policy and
     * calls notify only on a false-to-true change, which wakes blockOnNetworkConditions. It
     * returns true only for the event it handled.
     */
    @Override
    public boolean uiEvent(String event, Object data) {

        if (getStatus() == Status.FINISHED) {
            return false;
        } else if (event.equals("evNetworkMonitorStatusUpdate")) {
            boolean oldVal = mNetworkProperForDownload.get();
            boolean newVal = App.getInstance().getNetworkPolicy().isProperForDownload();
            mNetworkProperForDownload.set(newVal);
            Log.e("DlManager", "ZipDownload - new network state proper for download: " + newVal);
            if (!oldVal && newVal) {
                synchronized (ZipDownloadTask.this) {
                    ZipDownloadTask.this.notify();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 3 when the unpack finishes, 1 when cancelled, and -1, -2 or -3 on failure, as listed
     * in onPostExecute.
     */
    @Override
    protected Integer doInBackground(Void... arg0) {
        blockOnNetworkConditions();

        // 128 KiB buffer, shared by the download loop and both unpack passes.
        final int bufferSize = 0x20000;
        final byte[] buffer = new byte[bufferSize];

        File target = mZipDir.getPackFile();

        // The length of the existing pack file is the resume offset; the summary's start offset is
        // recorded here.
        long fileRange = target.length();
        mInitialFileRange = fileRange;
        mStartDownloadTime = System.currentTimeMillis();

        long fileTotal = mZipDir.getExpectedSize();
        // An unknown expected size (0) forces a fresh download from offset 0; it also forces the
        // download step to run below.
        if (fileTotal == 0) {
            fileRange = 0;
        }
        mZipDir.setResumed(fileRange > 0);
        // downloaded bytes between two progress updates
        final long progressStep = fileTotal * 5 / 1000;

        mZipDir.setToken("DOWNLOAD FAILED");

        //do download
        if (fileRange < fileTotal || fileTotal == 0) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                // Candidate sources are tried in index order; the single entry name is used when
                // no list is given.
                String sourceUrl[] = mZipDir.getEntryNames();
                if (sourceUrl == null) sourceUrl = new String[]{mZipDir.getEntryName()};

                String acceptHeader = mZipDir.getEntryName();
                String urlUsed = null;
                boolean qSep = false;
                int urlIndex = 0;
                // Each attempt selects an entry, writes the dir info, makes sure the target file
                // exists and builds the URL. A successful response leaves the loop with `is` set;
                // an exception is logged and moves to the next index until the list runs out.
                while (true) {
                    try {
                        mZipDir.selectEntry(urlIndex);
                        acceptHeader = mZipDir.getEntryName();

                        mZipDir.writeInfo();
                        if (!target.exists())
                            target.createNewFile();

                        //prepare url
                        if (mZipDir.isSecure()) {
                            acceptHeader = acceptHeader.replace("http://", "https://");
                            AppIdManager.UserId userId = App.getInstance().getUserIdPolicy().getUserId();
                            String udid = userId.udid;
                            String appId = userId.appId;
                            String ssoId = userId.ssoId;
                            if (!acceptHeader.contains("?")) {
                                acceptHeader += "?UDID=";
                                acceptHeader += udid;
                            } else if (acceptHeader.endsWith("?") || acceptHeader.endsWith("&")) {
                                acceptHeader += "UDID=";
                                acceptHeader += udid;
                            } else {
                                acceptHeader += "&UDID=";
                                acceptHeader += udid;
                            }

                            acceptHeader += "&APPID=";
                            acceptHeader += appId;
                            acceptHeader += "&SSOID=";
                            acceptHeader += ssoId == null ? "" : ssoId;
                            if (qSep) acceptHeader += "&AKAMAIFAILED=1";
                        }

                        mZipDir.setUrl(acceptHeader);

                        Request.Builder requestBuilder = new Request.Builder().url(acceptHeader);
                        requestBuilder.header("User-Agent", App.getInstance().getSubscriptionPolicy().getHeaderValue());

                        // The Range header is sent only when resuming from a partial file.
                        if (fileRange > 0) {
                            requestBuilder.header("Range", "bytes=" + fileRange + "-");
                        }

                        Request request = requestBuilder.build();
                        OkHttpClient client = App.getInstance().getCacheStore().buildDefaultClient();

                        // Waits for a suitable network just before the request, since URL setup
                        // may have taken time.
                        blockOnNetworkConditions();
                        Response res = client.newCall(request).execute();
                        int response = res.code();

                        // For a secure entry, 204 ends the search with no stream, so the method
                        // returns -1 or -2 below.
                        if (mZipDir.isSecure() && response == 204) {
                            // no content: stop trying further urls
                            break;
                        } else if (response >= 400) {
                            // On the first error response from a secure entry, the index is
                            // stepped back, so the catch's increment retries the same entry with
                            // qSep set, which adds the failure parameter. Example: index 0 fails,
                            // goes to -1, then back to 0. This happens only once, because qSep
                            // stays true.
                            if (!qSep && mZipDir.isSecure()) {
                                // retry the same url once more, flagged as failed
                                urlIndex--;
                                qSep = true;
                            }
                            res.body().close();
                            throw new Exception("Bad HTTP response-" + response + " " + res.message());
                        }
                        // Keeps the URL after any redirects; every later reconnection uses it.
                        urlUsed = res.request().url().toString();

                        // An unknown total is taken from Content-Length. If that is also unknown
                        // (negative), 10 MiB is assumed so progress can still be computed.
                        if (fileTotal == 0) {
                            fileTotal = res.body().contentLength();
                        }
                        if (fileTotal < 0) {
                            fileTotal = 10 * 1024 * 1024;
                        }

                        // A server that ignores the Range header sends the whole file again.
                        if (response != 206) {
                            fileRange = 0;
                        }
                        is = res.body().byteStream();
                        break;//we are in

                    } catch (Throwable ex) {
                        if (ZipDownloadManager.debugLog)
                            Log.e("DlManager", "Error in URL selecting loop(" + urlIndex + ")", ex);
                    }
                    urlIndex++;
                    if (urlIndex >= sourceUrl.length) {
                        break;
                    }
                }

                // No stream was opened: -1 if the network is still available, otherwise -2.
                if (is == null) {
                    if (mZipDlManager.isNetworkAvailable()) {
                        return -1;
                    } else {
                        return -2;
                    }
                }

                long currTotal = fileRange;
                // Passing sizeUnzip 1 avoids a division by zero when the file is already complete;
                // in that case calcProgress returns 900.
                publishProgress(mCurrProgress = calcProgress(currTotal, fileTotal, 0, 1, false));
                long lastDlTime = System.currentTimeMillis();
                postDownloadProgressUpdate();

                // Appends when resuming and truncates otherwise, so a restart from 0 overwrites
                // the old bytes.
                os = new FileOutputStream(target, fileRange > 0);

                byte data[] = buffer;
                int zeroProgressRetryCount = 0;
                long downloadRange = 0;
                // Each pass reads until the stream ends. An error either ends the download or
                // triggers a reconnect with a Range request starting at currTotal.
                while (true) {
                    long totalStart = currTotal;
                    boolean retry;
                    try {
                        int count = is.read(data);
                        while (count > 0) {
                            os.write(data, 0, count);
                            currTotal += count;
                            downloadRange += count;
                            // Progress is published only after more than progressStep new bytes
                            // (or at the exact end) and only if more than 333 ms have passed.
                            // Otherwise downloadRange keeps accumulating.
                            if (downloadRange > progressStep || currTotal == fileTotal) {
                                if (System.currentTimeMillis() - lastDlTime > 333) {
                                    long calculatingTime = System.currentTimeMillis();
                                    publishProgress(mCurrProgress = calcProgress(currTotal, fileTotal, 0, 1, false));
                                    downloadRange = 0;
                                    lastDlTime = calculatingTime;
                                }
                            }
                            // Pauses 5 ms per chunk. An interrupt from cancel(true) is swallowed
                            // here, and the cancel check below then ends the loop.
                            try {
                                Thread.sleep(5);
                            } catch (Exception ex) {
                                ;
                            }
                            // Cancellation leaves through an exception that the catch rethrows, so
                            // the outer catch returns 1.
                            if (isCancelled() || isCancelledWithPurge()) {
                                throw new Exception();
                            }
                            // When uiEvent clears the network flag, the read is broken off as a
                            // retryable error; the reconnect step then blocks until the flag is
                            // set again.
                            if (!mNetworkProperForDownload.get()) {
                                throw new IOException("break on network conditions");
                            }

                            count = FileUtils.read(is, data);
                        }
                        retry = false;
                    } catch (Throwable th) {
                        if (isCancelled() || isCancelledWithPurge()) {
                            throw new Exception();
                        }

                        // If more than 131,072 bytes arrived in this pass, the retry counter
                        // resets. Otherwise up to three consecutive low-progress retries are
                        // allowed. Example: three failures each under 131,072 bytes bring the
                        // counter to 3, and the next such failure is rethrown.
                        if (currTotal - totalStart > 65536 * 2) {
                            zeroProgressRetryCount = 0;
                            retry = true;
                        } else if (zeroProgressRetryCount < 3) {
                            zeroProgressRetryCount++;
                            retry = true;
                        } else {
                            retry = false;
                        }

                        if (ZipDownloadManager.debugLog) {
                            Log.e("DlManager", "Ex in dl-loop; retry=" + retry + " zeroProgressRetryCount=" + zeroProgressRetryCount, th);
                        }
                        // The broken stream is closed and dropped before reconnecting.
                        try {
                            is.close();
                        } catch (Exception ex) {
                            ;
                        }
                        is = null;
                        if (!retry) {
                            throw th;
                        }
                    }

                    // A normal end of stream closes the output and records how far the file got.
                    if (!retry) {
                        try {
                            os.close();
                        } catch (Exception ex) {
                            ;
                        }
                        try {
                            is.close();
                        } catch (Exception ex) {
                            ;
                        }
                        //succesfully downloaded to here
                        mFinalFileRange = currTotal;
                        break;
                    }

                    // wait up to two minutes for a healthy network
                    boolean healthy = App.getInstance().getNetworkPolicy().hasConnection();
                    // Polls hasConnection every 2 seconds for up to two minutes, then waits 2 more
                    // seconds whatever the result.
                    long nowTime = System.currentTimeMillis();
                    while (!healthy && System.currentTimeMillis() - nowTime < 2 * 60 * 1000) {
                        try {
                            Thread.sleep(2000);
                        } catch (Throwable tr) {
                            ;
                        }
                        healthy = App.getInstance().getNetworkPolicy().hasConnection();
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (Throwable tr) {
                        ;
                    }

                    // Retries the Range request from currTotal on urlUsed. A failed call leaves
                    // code at 0 and sleeps 2 seconds. The loop ends on any HTTP status, when the
                    // two minutes since nowTime have run out, or by exception when the task is
                    // cancelled.
                    int code = 0;
                    Response res = null;
                    while (true) {
                        blockOnNetworkConditions();
                        if (isCancelled()) {
                            throw new IOException("cancelled");
                        }
                        try {
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(urlUsed);
                            requestBuilder.header("User-Agent", App.getInstance().getSubscriptionPolicy().getHeaderValue());
                            requestBuilder.header("Range", "bytes=" + currTotal + "-");
                            Request request = requestBuilder.build();

                            res = App.getInstance().getCacheStore().buildDefaultClient().newCall(request).execute();
                            code = res.code();
                        } catch (Throwable exx) {
                            if (ZipDownloadManager.debugLog)
                                Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - nowTime), exx);
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable tr) {
                                ;
                            }
                        }

                        if (code >= 100 || System.currentTimeMillis() - nowTime >= 2 * 60 * 1000) {
                            break;
                        }
                    }
                    // An error status on reconnect ends the download through the outer catch.
                    if (code >= 400) {
                        res.body().close();
                        throw new Exception("Bad HTTP response-" + code + " " + res.message());
                    }
                    // A server that ignores the Range header sends the whole file again.
                    if (code == 200) {
                        os.close();
                        os = new FileOutputStream(target);
                        currTotal = 0;
                    }
                    is = res.body().byteStream();
                }
            } catch (Throwable e) {
                // Cancellation returns 1. Other failures release the dir's task and report, in
                // order of checks: storage not mounted (-3), no network (-2), other (-1).
                if (ZipDownloadManager.debugLog) {
                    Log.e("DlManager", "Error downloading zip", e);
                }

                if (isCancelled()) {
                    return 1;
                }
                mZipDir.releaseTask();
                if (!ZipDownloadManager.isExternalMounted()) {
                    return -3;
                } else if (!mZipDlManager.isNetworkAvailable()) {
                    return -2;
                } else {
                    return -1;
                }
            } finally {
                // Closes both streams whatever happened; exceptions, including those from null
                // streams, are ignored.
                try {
                    os.close();
                } catch (Exception ex) {
                    ;
                }
                try {
                    is.close();
                } catch (Exception ex) {
                    ;
                }
            }
        }

        //uncompress
        mZipDir.setToken("OPEN ZIP FILE");

        // From here on stop() is a no-op, so a pause cannot interrupt the unpack.
        mUnzipInProgress.set(true);
        // Names of top-level entries ending in ".zip", which get a second unpack pass.
        Vector<String> subZips = new Vector<>(5);
        try {
            ZipFile f = null;
            // On API 24 and above the archive is opened first with CP437, the zip format's default
            // encoding for names without the UTF-8 flag. If that fails, or on older APIs, the
            // default constructor is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Charset cp437 = Charset.forName("CP437");
                try {
                    f = new ZipFile(target, cp437);
                } catch (Throwable th) {
                    f = null;
                }
            }
            ZipFile file = f != null ? f : new ZipFile(target);

            // The token moves on only after the archive has opened, so an open failure is reported
            // as an invalid zip and later failures as unzip errors.
            Enumeration<? extends ZipEntry> e = file.entries();
            mZipDir.setToken("UNZIP FILE");

            long currentUnzipSize = 0;
            // First pass: creates directories, collects sub-zip names and sums uncompressed sizes
            // to serve as the progress denominator.
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    File file1 = new File(mZipDir.getFolder(), entry.getName());
                    // Every entry path must resolve under the dir's folder plus a separator. A
                    // path that escapes it throws and aborts the whole unpack through the catch
                    // below.
                    if (!file1.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!file1.isDirectory()) {
                        file1.mkdirs();
                    }
                    continue;
                }

                if (entry.getName().endsWith(".zip")) {
                    subZips.add(entry.getName());
                }
                currentUnzipSize += entry.getSize();
            }

            // Second pass: extracts file entries. Cancellation is checked between entries and
            // between chunks.
            e = file.entries();
            long currentSize = 0;
            long lastProgressUpdateTime = 0;
            while (e.hasMoreElements() && !isCancelled()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                File file1 = new File(mZipDir.getFolder(), entry.getName());
                if (!file1.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator)) {
                    throw new SecurityException("zt");
                }
                if (!file1.getParentFile().isDirectory()) {
                    file1.getParentFile().mkdirs();
                }
                FileOutputStream os = new FileOutputStream(file1);
                InputStream entryIs = file.getInputStream(entry);
                int count = entryIs.read(buffer);
                while (count > 0 && !isCancelled()) {
                    os.write(buffer, 0, count);
                    currentSize += count;
                    // Passing loaded and total as 1 and 1 selects calcProgress's unzip branch.
                    // With sub-zips present, this pass covers only 900..950.
                    mCurrProgress = calcProgress(1, 1, currentSize, currentUnzipSize, !subZips.isEmpty());
                    // Unpack progress is published at most every 100 ms.
                    if (System.currentTimeMillis() - lastProgressUpdateTime > 100) {
                        publishProgress(mCurrProgress);
                        lastProgressUpdateTime = System.currentTimeMillis();
                    }
                    count = entryIs.read(buffer);
                }
                os.close();
            }
            file.close();

            // With no sub-zips the run ends here: unless cancelled, the pack file is deleted, the
            // token cleared and the extracted size saved.
            if (subZips.isEmpty()) {
                if (!isCancelled()) {
                    target.delete();
                    mZipDir.setToken(null);
                    mZipDir.saveSizeOnDisk(currentSize);
                    return 3;
                }
                return 1;
            }

            // Opens each sub-zip written by the second pass, creates its directories and sums its
            // entry sizes for the 950..1000 range.
            Vector<ZipFile> subZipFiles = new Vector<>(5);
            Iterator<String> itSubZips = subZips.iterator();
            long totalBytes = 0;
            while (itSubZips.hasNext()) {
                File zipFileNext = new File(mZipDir.getFolder(), itSubZips.next());
                ZipFile subZip = new ZipFile(zipFileNext);
                subZipFiles.add(subZip);
                e = subZip.entries();
                while (e.hasMoreElements()) {
                    ZipEntry zipEntry = e.nextElement();
                    if (zipEntry.isDirectory()) {
                        File file1 = new File(mZipDir.getFolder(), zipEntry.getName());
                        if (!file1.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        if (!file1.isDirectory()) {
                            file1.mkdirs();
                        }
                        continue;
                    }
                    totalBytes += zipEntry.getSize();
                }
            }

            // Extracts every sub-zip into the same folder, under the same path check and the same
            // 100 ms progress throttle.
            long currentSize2Unzip = 0;
            Iterator<ZipFile> itSubZipFiles = subZipFiles.iterator();
            while (itSubZipFiles.hasNext()) {

                ZipFile subZip = itSubZipFiles.next();
                e = subZip.entries();

                while (e.hasMoreElements() && !isCancelled()) {
                    ZipEntry zipEntry = e.nextElement();
                    if (zipEntry.isDirectory()) {
                        continue;
                    }

                    File unzippedFile = new File(mZipDir.getFolder(), zipEntry.getName());
                    if (!unzippedFile.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!unzippedFile.getParentFile().isDirectory()) {
                        unzippedFile.getParentFile().mkdirs();
                    }
                    FileOutputStream os = new FileOutputStream(unzippedFile);
                    InputStream stream2Unzip = subZip.getInputStream(zipEntry);
                    int count2 = stream2Unzip.read(buffer);
                    while (count2 > 0 && !isCancelled()) {
                        os.write(buffer, 0, count2);
                        currentSize2Unzip += count2;

                        mCurrProgress = calcSubZipsProgres(currentSize2Unzip, totalBytes);
                        if (System.currentTimeMillis() - lastProgressUpdateTime > 100) {
                            publishProgress(mCurrProgress);
                            lastProgressUpdateTime = System.currentTimeMillis();
                        }
                        count2 = stream2Unzip.read(buffer);
                    }
                    os.close();

                    // nested archives are unpacked into a folder named after them
                    if (unzippedFile.getName().endsWith(".zip")) {
                        // Example: a nested "maps.zip" unpacks into a folder named "maps_zip".
                        FileUtils.unzip(unzippedFile, new File(mZipDir.getFolder(), unzippedFile.getName().replace('.', '_')), true);
                    }
                }
                subZip.close();
            }

            // The extracted sub-zip files are deleted once their contents are out, including after
            // a cancel.
            itSubZips = subZips.iterator();
            while (itSubZips.hasNext()) {
                new File(mZipDir.getFolder(), itSubZips.next()).delete();
            }
            // The saved size counts only the bytes extracted from sub-zips.
            if (!isCancelled()) {
                target.delete();
                mZipDir.setToken(null);
                mZipDir.saveSizeOnDisk(currentSize2Unzip);
                return 3;
            }
            return 1;
        } catch (Throwable t) {
            if (isCancelled()) {
                return 1;
            }
            if (!ZipDownloadManager.isExternalMounted()) {
                if (ZipDownloadManager.debugLog) {
                    Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", t);
                }
                return -3;
            }
            if (ZipDownloadManager.debugLog) {
                Log.e("DlManager", "Error unpacking zip", t);
            }
            try {
                ZipDownloadManager.deleteRecursive(target.getParentFile());
            } catch (Throwable tr) {
                ;
            }
            return -1;
        }
    }

}
