package pdf.glide.loader;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;
import com.obnomex.pdf.service.PdfServiceConnector;

import java.io.File;
import java.util.Arrays;

import com.bumptech.glide.load.Options;

import app.res.IntegerRes;

import com.bumptech.glide.load.model.ModelLoader;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.data.DataFetcher;

public class PdfUriLoader implements ModelLoader<String, PdfServiceBitmapInputStream> {


    /**
     * Shared by all fetchers, yet the instance initializer below re-reads it from resources on
     * every loader construction.
     */
    protected static int thumbMinPixelWidth;
    {
        thumbMinPixelWidth = App.getInstance().getResources().getInteger(IntegerRes.pdfSinglePageThumbMinPixelWidth);
    }

    PdfUriLoader(){}

    @Override
    public LoadData<PdfServiceBitmapInputStream> buildLoadData(String s, int width, int height, Options options) {
        // cut away the "pdf://" scheme, only the path parts are needed
        final String[] parts = s.substring(6).split("/");
        final PdfServiceConnector service;
        // Only these two service names are valid; any other first path segment fails the load with
        // an exception.
        if (parts[0].equals("thumb")) {
            service = PdfServiceConnector.get("thumb");
        } else if (parts[0].equals("tile")) {
            service = PdfServiceConnector.get("tile");
        } else {
            throw new IllegalArgumentException("Bad uri: " + s);
        }


        final PdfUriFetcher fetcher = new PdfUriFetcher(service, parts);
        // The whole URI is the cache key, so any change to size or region gives a separate cache
        // entry.
        return new LoadData<>(new ObjectKey(s), fetcher);
    }

    @Override
    public boolean handles(String s) {
        // The prefix checked here is the same six characters that buildLoadData strips off.
        if (s.startsWith("pdf://")) {
            return true;

        }
        return false;
    }

    protected static class PdfUriFetcher implements DataFetcher<PdfServiceBitmapInputStream> {

        final PdfServiceConnector connector;

        /**
         * Expected as [service, issue, page, "fit|other:w:h", "full" or "l:t:r:b"], e.g.
         * tile/42/3/fit:800:600/0:0:399:299.
         */
        final String[] uriParts;

        final String serviceId;
        final int issueId;
        /**
         * Keeps any ".preview.zip" suffix, because it names the directory under the download dir.
         */
        final String issueName;

        final int rawPageIdx;

        final boolean renderSpecFit, renderFullPage;
        final boolean selectPageHint;
        final int renderPageWidth, renderPageHeight;
        final int left, top, right, bottom;

        /**
         * Set by whichever path succeeds, and closed in cleanup; volatile because the render job
         * assigns it on the connector's thread.
         */
        volatile PdfServiceBitmapInputStream pageBitmap;

        volatile boolean cancelled = false;

        PdfUriFetcher(PdfServiceConnector connector, String[] uriParts) {
            this.connector = connector;
            this.uriParts = uriParts;


            issueName = uriParts[1];
            // The suffix is 12 characters long, so "42.preview.zip" yields issue id 42.
            if (uriParts[1].endsWith(".preview.zip")) {
                String s = uriParts[1];
                issueId = Integer.parseInt(s.substring(0, s.length() - 12));
            }
            else
                issueId = Integer.parseInt(uriParts[1]);

            this.serviceId = uriParts[0];

            rawPageIdx = Integer.parseInt(uriParts[2]);

            String[] s = uriParts[3].split(":");
            renderSpecFit = s[0].equals("fit");
            renderPageWidth = Integer.parseInt(s[1]);
            renderPageHeight = Integer.parseInt(s[2]);

            s = uriParts[4].split(":");
            if (s[0].equals("full")) {
                this.renderFullPage = true;
                // A full-page request covers the inclusive pixel rectangle, e.g. 800x600 gives 0,0
                // to 799,599.
                left = 0; top = 0; right = renderPageWidth - 1; bottom = renderPageHeight - 1;
            } else {
                this.renderFullPage = false;
                left = Integer.parseInt(s[0]);
                top = Integer.parseInt(s[1]);
                right = Integer.parseInt(s[2]);
                bottom = Integer.parseInt(s[3]);
            }

            // The hint is passed to renderPage as true only for explicit sub-regions.
            selectPageHint = !renderFullPage;
        }


        @Override
        public Class<PdfServiceBitmapInputStream> getDataClass() {
            return PdfServiceBitmapInputStream.class;
        }

        @Override
        public void cleanup() {
            if (pageBitmap != null)
                pageBitmap.close();
        }

        @Override
        public void cancel() {
            // Checked only once, when the queued job starts; a render already under way still
            // completes.
            cancelled = true;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(final Priority priority, final DataCallback<? super PdfServiceBitmapInputStream> callback) {

            final File issueDir = new File(App.getInstance().getFileStoragePolicy().getDownloadDir(), issueName);
            // Fails before any cache or service access when the issue has not been downloaded.
            if (!issueDir.exists()) {
                callback.onLoadFailed(new IllegalStateException("Not found issueDir for: " + Arrays.toString(uriParts)));
                return;
            }

            ThumbnailCache cache = ThumbnailCache.create(issueDir);

            // Landscape renders count at double width, e.g. 800x600 checks 1600 while 600x800
            // checks 600.
            int checkWidth = renderPageWidth >= renderPageHeight ? renderPageWidth << 1 : renderPageWidth;

            // small untranslated pages can be served from the prerendered thumbnails
            if (left == 0 && top == 0 && thumbMinPixelWidth >= checkWidth) {
                // Uses the cached thumbnail only if one exists; otherwise the request falls
                // through to rendering.
                if (cache.isCached(rawPageIdx)) {
                    pageBitmap = new PdfServiceBitmapInputStream(cache.fileFor(rawPageIdx));
                    callback.onDataReady(pageBitmap);
                    return;
                }
            }


            final Runnable tileRunnable = new Runnable() {
                @Override
                public void run() {


                    // Holds the most recent description, so a failure message shows the fetcher or
                    // the stream state reached.
                    String s = PdfUriFetcher.this.toString();

                    try {

                        if (cancelled) {
                            callback.onLoadFailed(new IllegalStateException("Cancelled"));
                            return;
                        }

                        String sessionId = connector.openIssue(issueDir.getAbsolutePath(), issueId, null, false);

                        // Page index -1 only prepares the session at the given size, then
                        // deliberately fails the load because no bitmap is produced.
                        if (rawPageIdx == -1) {
                            connector.prepare(sessionId, renderPageWidth, renderPageHeight);
                            throw new IllegalAccessException("NoData");
                        }

                        long ts = System.currentTimeMillis();
                        pageBitmap = connector.renderPage(
                                sessionId,
                                rawPageIdx, selectPageHint,
                                renderPageWidth, renderPageHeight,
                                left, top, right, bottom
                        );

                        s = pageBitmap.toString();

                        // The stream is connected before being handed to Glide, so the decoder can
                        // read it right away.
                        pageBitmap.connect();

                        s = pageBitmap.toString();

                        callback.onDataReady(pageBitmap);
                        ts = System.currentTimeMillis() - ts;
                    } catch (Exception e) {
                        // Every failure, the "NoData" case included, is wrapped with the context
                        // string and reported through the callback.
                        Exception e2 = new Exception(s, e);
                        callback.onLoadFailed(e2);
                    }

                }

            };


                // Rendering runs on the connector's queue rather than on the calling thread.
                connector.enqueue(tileRunnable); //goes in queue

        }

        @Override
        public String toString() {
            return "GlidePdfServiceDataFetcher{" +
                    "mPdfServiceConnector=" + connector +
                    ", mUriParts=" + Arrays.toString(uriParts) +
                    ", mServiceId='" + serviceId + '\'' +
                    ", mIssueId=" + issueId +
                    ", mRawPageIdx=" + rawPageIdx +
                    ", mRenderSpecFit=" + renderSpecFit +
                    ", mRenderFullPage=" + renderFullPage +
                    ", mSelectPageHint=" + selectPageHint +
                    ", mRenderPageWidth=" + renderPageWidth +
                    ", mRenderPageHeight=" + renderPageHeight +
                    ", mLeft=" + left +
                    ", mTop=" + top +
                    ", mRight=" + right +
                    ", mBottom=" + bottom +
                    '}';
        }
    }
}
