/*
 * Runs page downloads on one worker thread while the UI requests pages through started-service
 * intents. onStartCommand merges each intent into the PpdIssue of its directory under the issues
 * lock. It reorders that issue's queue and then hands a work() task to the worker. work() takes
 * one page at a time from the first non-empty queue, downloads and unpacks it, and broadcasts the
 * issue's enabled flags. The receivers registered through registerPpdReceiver filter those
 * broadcasts by directory. stop() ends the service, and onDestroy sets stopped, which ends the
 * loop.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.pdf.engine.PageMap;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Page-by-page download ("PPD") of an issue while it is read. The issue directory holds
 * PagesMap.json; each page comes as a ZIP ("%s" in the URL templates takes the page number) with
 * the page's PDF, which is unpacked into the directory. Requested pages are fetched first, then,
 * after startDownload with allPages, all others in order. Each finished page is broadcast to the
 * receivers registered for the directory.
 */
public class PdfPPDService extends Service {

    public static final String TAG = "PdfPPDService";
    /**
     * Sent only to this app's package and received with RECEIVER_NOT_EXPORTED.
     */
    public static final String ACTION_PAGE_READY = "com.obnomex.pdf.PPD_PAGE_READY";

    protected static final String EXTRA_DIR = "ppdDir";
    protected static final String EXTRA_AKAMAI_TEMPLATE = "ppdAkamaiUrlTemplate";
    protected static final String EXTRA_TEMPLATE = "ppdUrlTemplate";
    protected static final String EXTRA_SECURE = "ppdSecureDownload";
    protected static final String EXTRA_PAGES = "ppdPages";
    protected static final String EXTRA_ALL_PAGES = "ppdAllPages";
    protected static final String EXTRA_PAGE = "ppdPage";
    protected static final String EXTRA_ENABLED = "ppdEnabled";
    /**
     * Download attempts per dequeued page. After the last attempt fails, the page stays out of the
     * queue until it is requested or queued again.
     */
    protected static final int MAX_TRIES = 3;

    /**
     * Told when a page of the issue is there.
     */
    public interface PpdListener {
        /**
         * @param ppdPage    the downloaded page's index
         * @param rawPageIdx the raw page it shows
         * @param enabled    per raw page, whether it is there
         */
        void ppdPagePdfReady(int ppdPage, int rawPageIdx, boolean[] enabled);
    }

    /**
     * Passes the page-ready broadcasts of one issue directory to a listener. Unregister it with
     * Context.unregisterReceiver.
     */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        protected final String dirPath;
        protected final PpdListener listener;

        public PPDBroadcastReceiver(File dir, PpdListener listener) {
            this.dirPath = dir.getAbsolutePath();
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // One broadcast action serves all issues, so each receiver drops broadcasts for other
            // directories.
            if (!dirPath.equals(intent.getStringExtra(EXTRA_DIR)))
                return;
            int page = intent.getIntExtra(EXTRA_PAGE, -1);
            boolean[] enabled = intent.getBooleanArrayExtra(EXTRA_ENABLED);
            // The same index is passed as both ppdPage and rawPageIdx. Missing flags become an
            // empty array, and a missing page becomes -1.
            listener.ppdPagePdfReady(page, page, enabled == null ? new boolean[0] : enabled);
        }
    }

    /**
     * Lets callers pass either the issue directory or a file inside it.
     */
    public static File dirOf(File file) {
        return file.isDirectory() ? file : file.getParentFile();
    }

    /**
     * Starts fetching the pages that are not there yet; allPages queues all of them, otherwise
     * only pending requests are worked on.
     */
    public static void startDownload(Context ctx, File file, String akamaiUrlTemplate, String urlTemplate,
                                     boolean secure, boolean allPages) {
        // Each call delivers one intent to onStartCommand, which merges it into that directory's
        // state.
        ctx.startService(newIntent(ctx, file, akamaiUrlTemplate, urlTemplate, secure)
                .putExtra(EXTRA_ALL_PAGES, allPages));
    }

    /**
     * Fetches the given page indices before all others; entries below 0 are skipped.
     */
    public static void requestPages(Context ctx, File file, String akamaiUrlTemplate, String urlTemplate,
                                    boolean secure, int[] pages) {
        ctx.startService(newIntent(ctx, file, akamaiUrlTemplate, urlTemplate, secure)
                .putExtra(EXTRA_PAGES, pages));
    }

    public static PPDBroadcastReceiver registerPpdReceiver(Context ctx, File file, PpdListener listener) {
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(dirOf(file), listener);
        ContextCompat.registerReceiver(ctx, receiver, new IntentFilter(ACTION_PAGE_READY),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    /** Stops all downloads, e.g. before the storage moves. */
    public static void stop(Context ctx) {
        // Triggers onDestroy, which sets stopped and interrupts the worker.
        ctx.stopService(new Intent(ctx, PdfPPDService.class));
    }

    /** The page map of an issue directory, or null when it cannot be read. */
    public static PageMap loadPagesMap(File dir) {
        try {
            // The PageMap constructor reads the directory; any failure is logged and becomes null.
            return new PageMap(dir);
        } catch (Throwable t) {
            App.logErrorException(TAG, "no pages map in " + dir, t);
            return null;
        }
    }

    /** Where the ZIP of a page is stored while it downloads. */
    public static File getPageZipFile(File dir, int displayNumber) {
        // Display number 12 gives "12.ppd.zip" in the issue directory.
        return new File(dir, displayNumber + ".ppd.zip");
    }

    protected static Intent newIntent(Context ctx, File file, String akamaiUrlTemplate, String urlTemplate, boolean secure) {
        return new Intent(ctx, PdfPPDService.class)
                .putExtra(EXTRA_DIR, dirOf(file).getAbsolutePath())
                .putExtra(EXTRA_AKAMAI_TEMPLATE, akamaiUrlTemplate)
                .putExtra(EXTRA_TEMPLATE, urlTemplate)
                .putExtra(EXTRA_SECURE, secure);
    }

    /** The download state of one issue directory. */
    protected static class PpdIssue {
        File dir;
        PageMap pages;
        String akamaiTemplate, template;
        boolean secure;
        final LinkedList<Integer> queue = new LinkedList<Integer>();
    }

    /**
     * Keyed by absolute directory path and guarded by synchronized(issues), since onStartCommand
     * (main thread) and work() (worker) both touch it.
     */
    protected final Map<String, PpdIssue> issues = new HashMap<String, PpdIssue>();
    protected ExecutorService worker;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it.
     */
    protected volatile boolean stopped = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so only one page downloads at a time and work() tasks run one after
        // another.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_DIR) == null)
            return START_NOT_STICKY;
        String path = intent.getStringExtra(EXTRA_DIR);
        synchronized (issues) {
            PpdIssue issue = issues.get(path);
            // When the page map cannot be read, nothing is stored, so a later start tries to load
            // it again.
            if (issue == null) {
                issue = new PpdIssue();
                issue.dir = new File(path);
                issue.pages = loadPagesMap(issue.dir);
                if (issue.pages == null)
                    return START_NOT_STICKY;
                // pages already on disk count as there from the start
                for (int i = 0; i < issue.pages.getPageCount(); i++)
                    issue.pages.getPage(i).tryEnable();
                issues.put(path, issue);
            }
            // Every start overwrites the templates and the secure flag, so later downloads use the
            // latest values.
            issue.akamaiTemplate = intent.getStringExtra(EXTRA_AKAMAI_TEMPLATE);
            issue.template = intent.getStringExtra(EXTRA_TEMPLATE);
            issue.secure = intent.getBooleanExtra(EXTRA_SECURE, false);
            int[] pages = intent.getIntArrayExtra(EXTRA_PAGES);
            if (pages != null) {
                // Walking backwards with addFirst keeps the requested order at the front. Example:
                // queue [5,6,7] with pages {7,2} gives [2,5,6,7], then [7,2,5,6]. Indices outside
                // 0..count-1 are skipped.
                for (int i = pages.length - 1; i >= 0; i--) {
                    if (pages[i] >= 0 && pages[i] < issue.pages.getPageCount()) {
                        // The Integer cast selects remove(Object) rather than remove(int index).
                        issue.queue.remove((Integer) pages[i]);
                        issue.queue.addFirst(pages[i]);
                    }
                }
            }
            if (intent.getBooleanExtra(EXTRA_ALL_PAGES, false)) {
                for (int i = 0; i < issue.pages.getPageCount(); i++) {
                    // The contains check keeps each page once and leaves requested pages where
                    // they are.
                    if (!issue.queue.contains(i))
                        issue.queue.addLast(i);
                }
            }
        }
        // One task per start; tasks that find every queue empty only call stopSelfResult.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                work(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Works through the queues until all are empty, then stops the service unless a later start
     * came in.
     */
    protected void work(int startId) {
        while (!stopped) {
            PpdIssue issue = null;
            int page = -1;
            synchronized (issues) {
                // Issues are scanned in HashMap order, so the order across issues is not fixed.
                // Within one issue, pages come in queue order.
                for (PpdIssue i : issues.values()) {
                    if (!i.queue.isEmpty()) {
                        issue = i;
                        // The page leaves the queue before its download, so a failure does not put
                        // it back.
                        page = i.queue.removeFirst();
                        break;
                    }
                }
            }
            if (issue == null) {
                // stopSelfResult stops the service only when startId is the latest start;
                // otherwise a later task keeps it running.
                stopSelfResult(startId);
                return;
            }
            PageMap.PageInfo info = issue.pages.getPage(page);
            // A page already on disk skips downloading but is still broadcast.
            boolean ready = info.tryEnable();
            String error = null;
            for (int tries = 1; !ready && !stopped && tries <= MAX_TRIES; tries++) {
                error = downloadPage(issue, info);
                // A download that succeeds but leaves the page not enabled counts as a failed try
                // and is reported as "PAGE NOT ENABLED".
                ready = error == null && info.tryEnable();
                if (!ready && tries == MAX_TRIES) {
                    App.getInstance().getConnectivityMonitor().trackPageByPageDownloadFail(issue.dir, tries,
                            error == null ? "PAGE NOT ENABLED" : error);
                }
            }
            if (ready) {
                // The flags are cloned so the intent carries a snapshot of the state at send time.
                sendBroadcast(new Intent(ACTION_PAGE_READY).setPackage(getPackageName())
                        .putExtra(EXTRA_DIR, issue.dir.getAbsolutePath())
                        .putExtra(EXTRA_PAGE, page)
                        .putExtra(EXTRA_ENABLED, issue.pages.getEnabledFlags().clone()));
            }
        }
    }

    /**
     * Downloads and unpacks one page, trying the CDN template first.
     *
     * @return null on success, else what failed.
     */
    protected String downloadPage(PpdIssue issue, PageMap.PageInfo info) {
        // The ZIP is deleted in finally, whether the page succeeds or fails.
        File zip = getPageZipFile(issue.dir, info.getDisplayNumber());
        try {
            boolean loaded = false;
            // The CDN template is tried first. In secure mode, the fallback URL carries
            // AKAMAIFAILED when a CDN template exists.
            if (issue.akamaiTemplate != null)
                loaded = download(secureUrl(issue, issue.akamaiTemplate, info, false), zip);
            if (!loaded && issue.template != null)
                loaded = download(secureUrl(issue, issue.template, info, issue.akamaiTemplate != null), zip);
            if (!loaded)
                return "DOWNLOAD FAILED";
            unzip(zip, issue.dir);
            return null;
        } catch (Throwable t) {
            App.logErrorException(TAG, "page " + info.getDisplayNumber() + " failed: " + zip, t);
            // Any exception, from building the URL or from unpacking, is reported as "UNZIP FILE".
            return "UNZIP FILE";
        } finally {
            zip.delete();
        }
    }

    protected String secureUrl(PpdIssue issue, String template, PageMap.PageInfo info, boolean akamaiFailed) {
        // "%s" takes the display number, so ".../p%s.zip" with page 12 becomes ".../p12.zip".
        String url = String.format(template, Integer.toString(info.getDisplayNumber()));
        if (!issue.secure)
            return url;
        AppIdManager.UserId id = App.getInstance().getUserIdPolicy().getUserId();
        // Secure URLs are forced to https and carry the user ids; a null ssoId is sent as an empty
        // string.
        Uri.Builder b = Uri.parse(url).buildUpon().scheme("https");
        if (id != null) {
            b.appendQueryParameter("UDID", id.udid)
                    .appendQueryParameter("APPID", id.appId)
                    .appendQueryParameter("SSOID", id.ssoId == null ? "" : id.ssoId);
        }
        if (akamaiFailed)
            b.appendQueryParameter("AKAMAIFAILED", "1");
        return b.build().toString();
    }

    protected boolean download(String url, File dst) {
        Request request = new Request.Builder().url(url)
                .header("User-Agent", App.getInstance().getSubscriptionPolicy().getHeaderValue())
                .build();
        try (Response response = App.getInstance().getCacheStore().buildDefaultClient().newCall(request).execute()) {
            // Any non-2xx code or missing body returns false, so the caller tries the next
            // template.
            if (!response.isSuccessful() || response.body() == null)
                return false;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dst)) {
                copy(in, out);
            }
            return true;
        } catch (Throwable t) {
            App.logErrorException(TAG, "download failed: " + url, t);
            // Removes a partly written file.
            dst.delete();
            return false;
        }
    }

    /**
     * Unpacks zip into dir; ZIP files inside it are unpacked into dir too.
     */
    protected static void unzip(File zip, File dir) throws Exception {
        // Unpacks the archive, then scans it again for entries ending in ".zip". Each of those,
        // already extracted into dir, is unpacked into dir the same way and then deleted.
        FileUtils.unzip(zip, dir, false);
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                File dst = new File(dir, e.getName());
                if (!e.isDirectory() && dst.getName().endsWith(".zip")) {
                    unzip(dst, dir);
                    dst.delete();
                }
            }
        }
    }

    protected static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 64 KiB chunks until read returns no more bytes.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }
}
