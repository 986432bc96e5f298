/*
 * Runs a bound Android service that opens PDF documents, either a single file or a directory
 * handled page by page, and streams rendered page bitmaps to clients. A client calls openDocument
 * through the binder to get a socket id, then calls requestPage to queue a RenderRequest and get a
 * request id. It then connects to the local socket named by that socket id and sends the request
 * id. Each open document has its own RenderServerThread, kept in an LRU cache, which accepts those
 * connections, renders the matching request into a pooled bitmap and writes it back with
 * writeBitmap. All bitmaps come from, and return to, one Glide bitmap pool sized in onCreate.
 */
package com.obnomex.pdf.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.LruCache;
import android.util.SparseArray;

import app.res.IntegerRes;

import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageMap;
import com.obnomex.pdf.engine.PdfDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

import render.BitmapRenderer;

public class PdfService extends Service
{
    /**
     * How many opened documents to keep in cache
     */
    public static int cacheSize = 3;

    /**
     * Cache size passed to the PDF engine
     */
    public static int engineCacheSize = 64;

    /**
     * Maps socket id to its render thread. Every access is synchronized on this object, and any
     * thread that leaves it is closed by PageCache.entryRemoved.
     */
    protected PageCache threadCache = new PageCache(cacheSize);

    protected int memoryClassMb;
    /**
     * Byte budget of the bitmap pool, computed in onCreate from memoryClassMb.
     */
    protected long cacheSizeBytes;
    /**
     * Glide bitmap pool shared by every request; obtainBitmap, releaseBitmap, onTrimMemory and
     * onDestroy all go through it.
     */
    protected BitmapPool renderer;
    /**
     * Page width in pixels, read from resources in onCreate, that decides whether a request
     * becomes a thumbnail in the RenderRequest constructor.
     */
    protected int thumbMinPixelWidth;

    /**
     * Writes width and height as ints, then every pixel row from top to bottom as 4-byte ARGB
     * ints, in chunks of at most 100 KiB so px and buf stay bounded. Example: width 1000 gives
     * 4000 bytes per row, 25 rows per chunk and a 100000-byte buffer; a row wider than 100 KiB is
     * sent one row per chunk. PdfServiceBitmapInputStream.connect and readInto read exactly this
     * layout.
     */
    protected static void writeBitmap(DataOutputStream output, Bitmap b) throws IOException
    {
        int width   = b.getWidth();
        int height  = b.getHeight();

        output.writeInt(width);
        output.writeInt(height);

        // allocate some memory for the data to be sent
        int     maxChunkBytes = 100 * 1024;
        int     bytesPerRow = width * 4;
        // writeExceptions counts failed writes over the whole bitmap, not per chunk: ten failures
        // are each retried after a 20 ms sleep, and the eleventh throws.
        int     rowsPerChunk = (int)(bytesPerRow > maxChunkBytes ? 1 : (maxChunkBytes / bytesPerRow)), writeExceptions = 10;
        int[]   px = new int[rowsPerChunk * width];
        ByteBuffer buf = ByteBuffer.allocate(bytesPerRow * rowsPerChunk);

        int rowsRemaining = height;

        while(rowsRemaining > 0)
        {
            int writeRows = Math.min(rowsRemaining, rowsPerChunk);
            // Copies writeRows rows starting at the first unsent row, height - rowsRemaining, into
            // px with a stride of one bitmap row.
            b.getPixels(px, 0, b.getWidth(), 0, height - rowsRemaining, width, writeRows);
            buf.clear();
            // A new ByteBuffer is big-endian, so each pixel becomes four bytes with alpha first;
            // the reader's asIntBuffer uses the same default order.
            buf.asIntBuffer().put(px, 0, width * writeRows);

            try
            {
                output.write(buf.array(), 0, bytesPerRow * writeRows);
                // rowsRemaining drops only after a write succeeds, so after a failure the same
                // rows are read and written again on the next pass.
                rowsRemaining -= writeRows;
            }
            catch(Throwable e)
            {
                if(writeExceptions-- > 0)
                {
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch(InterruptedException i)
                    {
                        i.printStackTrace();
                    }
                }
                else
                {
                    throw new IOException("writeBitmapToStream -> writeExceptions max exceeded", e);
                }
            }
        }
    }

    protected int lastRequestId;

    /**
     * Takes the low 28 bits of the clock and bumps the value past the last id handed out, so ids
     * stay increasing and distinct even when two calls fall in the same millisecond. Example:
     * masked time 5000 with lastRequestId 5003 yields 5004. The method is synchronized on the
     * service, the same lock that obtainBitmap and releaseBitmap hold.
     */
    protected synchronized int nextRequestId()
    {
        int req = (int)(System.currentTimeMillis() & 0xfffffffL);

        while(req <= lastRequestId)
            req++;

        lastRequestId = req;

        return req;
    }

    /**
     * Example: documentId 7 with singleFiles false gives "/PdfService/7/multipagePdf". The name
     * uses the runtime class, so a subclass gets its own names. The same id and flag always give
     * the same string, which is how openDocument finds a document that is already open.
     */
    protected String buildSocketId(int documentId, boolean singleFiles)
    {
        StringBuilder b = new StringBuilder();
        b.append("/").append(getClass().getSimpleName())
         .append("/").append(documentId)
         .append(singleFiles ? "/singlePdfPerPage" : "/multipagePdf");

        return b.toString();
    }

    /**
     * Returns the page JSON built when the document was opened, or null when no thread is cached
     * under socketId because it was never opened, was closed or was evicted.
     */
    protected String getDocumentInfo(String socketId)
    {
        synchronized (threadCache)
        {
            RenderServerThread thread = threadCache.get(socketId);

            if (thread == null)
                return null;

            return thread.documentInfo.toString();
        }
    }

    /**
     * Removing the entry also triggers PageCache.entryRemoved. Returns false when nothing was
     * cached under socketId.
     */
    protected boolean closeDocument(String socketId)
    {
        synchronized (threadCache)
        {
            RenderServerThread renderer = threadCache.remove(socketId);

            if(renderer != null)
            {
                renderer.close();
                return true;
            }
        }

        return false;
    }

    /**
     * Queues a request on the document's thread and returns its id, which the client must then
     * send over the local socket; returns -1 when the socket id is not open. Only the cache lookup
     * holds the cache lock, while enqueue locks the thread object. doParse reaches the request as
     * selectPageHint, and the requested size may be replaced by thumbnail sizing.
     */
    protected int requestPage(String socketId, int page, boolean doParse, int width, int height, int left, int top, int right, int bottom, int timeoutMs)
    {
        RenderServerThread renderer;

        synchronized (threadCache)
        {
            renderer = threadCache.get(socketId);
        }

        if(renderer != null)
        {
            int requestId = nextRequestId();
            RenderRequest req = new RenderRequest(requestId, page, doParse, width, height, left, top, right, bottom, timeoutMs);
            renderer.enqueue(req);
            return requestId;
        }

        return -1;
    }
    protected int getActiveRequests()
    {
        return 0;
    }
    protected void setPaused(boolean paused)
    {

    }

    protected int getPageStatus(String socketId, int page, int width, int height)
    {
        return 0;
    }

    /**
     * The int argument, named timeoutMs but filled with docIdx by the binder, is the document
     * number in the socket id and, for a single file, its file name: path "/docs" with 4 opens
     * "/docs/4.pdf". When multiDocumentPdf is true, path itself is opened as a directory. An
     * already cached socket id is returned without reopening, and a failed open returns null and
     * caches nothing. The open runs under the cache lock. The thread starts only after it is
     * cached, so its removeSelf always finds the entry. Any throwable is rethrown as a
     * RemoteException carrying only its message.
     */
    protected String openDocument(String path, int timeoutMs, String password, boolean multiDocumentPdf) throws RemoteException
    {
        try
        {
            String socketId = buildSocketId(timeoutMs, multiDocumentPdf);

            synchronized (threadCache)
            {
                RenderServerThread serverThread = threadCache.get(socketId);

                if (serverThread == null)
                {
                    String docPath = multiDocumentPdf ? path : new File(path, timeoutMs + ".pdf").getAbsolutePath();
                    serverThread = new RenderServerThread(socketId, docPath, timeoutMs, password, multiDocumentPdf);

                    if(!serverThread.open())
                        return null;

                    threadCache.put(socketId, serverThread);
                    serverThread.start();
                }

                return socketId;
            }
        }
        catch(Throwable e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Returns a pooled ARGB_8888 bitmap of that size whose old pixels may remain, since getDirty
     * does not clear them, or a newly allocated one when the pool has none.
     */
    protected synchronized Bitmap obtainBitmap(int width, int height)
    {
        return renderer.getDirty(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Hands the bitmap back to the pool for reuse; a null bitmap is ignored.
     */
    protected synchronized void releaseBitmap(Bitmap bitmap)
    {
        if(bitmap == null)
            return;

        renderer.put(bitmap);
    }

    /**
     * Counts one per document, so with cacheSize 3, opening a fourth evicts the least recently
     * used and closes its thread. LruCache also calls entryRemoved for remove and for a put over
     * an existing key, so every thread leaving the cache is closed.
     */
    protected class PageCache extends LruCache<String,RenderServerThread>
    {
        public PageCache(int maxSize)
        {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, RenderServerThread oldValue, RenderServerThread newValue)
        {
            oldValue.close();
        }
    }

    /**
     * One page render: a fixed region and scale set in the constructor, plus a bitmap obtained on
     * first use. The server thread finds it by requestId, renders into getBitmap and sends it.
     */
    protected class RenderRequest implements Runnable
    {
        public final int requestId;
        public final int rawPageIdx;
        public final int renderedPageWidth;
        public final int renderedPageHeight;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final int renderPageTimeout;
        public final boolean thumbnail;
        public final boolean selectPageHint;
        private Bitmap bitmap;

        public RenderRequest(int requestId, int rawPageIdx, boolean selectPageIdx, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout)
        {
            this.requestId = requestId;
            this.rawPageIdx = rawPageIdx;

            // build area to render
            if(left == 0 && top == 0 && thumbMinPixelWidth >= (renderedPageWidth < renderedPageHeight ? renderedPageWidth : renderedPageWidth * 2))
            {
                // build thumbnail
                this.thumbnail = true;

                this.left = 0;
                this.top = 0;
                this.renderedPageWidth = renderedPageWidth < renderedPageHeight ? thumbMinPixelWidth : thumbMinPixelWidth * 2;
                this.renderedPageHeight = this.renderedPageWidth * renderedPageHeight / renderedPageWidth;
                this.right = this.renderedPageWidth;
                this.bottom = this.renderedPageHeight;
            }
            else
            {
                this.thumbnail = false;
                this.renderedPageWidth = renderedPageWidth;
                this.renderedPageHeight = renderedPageHeight;
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }

            this.renderPageTimeout = renderPageTimeout;
            this.selectPageHint = selectPageIdx;
        }

        /**
         * Returns the bitmap to the pool and drops the reference, so a later getBitmap obtains a
         * fresh one.
         */
        public void recycleBitmap()
        {
            releaseBitmap(bitmap);
            bitmap = null;
        }

        /**
         * Sized to the region, (right - left) x (bottom - top), not to the page; the same bitmap
         * is returned until it is recycled.
         */
        public Bitmap getBitmap()
        {
            if(bitmap == null || bitmap.isRecycled())
                bitmap = obtainBitmap(right - left, bottom - top);

            return bitmap;
        }

        public boolean isThumbnail()
        {
            return thumbnail;
        }

        /**
         * Compares the same ten fields that hashCode hashes; thumbnail and the bitmap are left
         * out, so attaching a bitmap does not change equality.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RenderRequest that = (RenderRequest) o;

            if (requestId != that.requestId) return false;
            if (rawPageIdx != that.rawPageIdx) return false;
            if (renderedPageWidth != that.renderedPageWidth) return false;
            if (renderedPageHeight != that.renderedPageHeight) return false;
            if (left != that.left) return false;
            if (top != that.top) return false;
            if (right != that.right) return false;
            if (bottom != that.bottom) return false;
            if (renderPageTimeout != that.renderPageTimeout) return false;
            return selectPageHint == that.selectPageHint;

        }

        @Override
        public int hashCode()
        {
            return Objects.hash(requestId, rawPageIdx, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout, selectPageHint);
        }

        /**
         * Takes a 300x400 pooled bitmap, draws a red frame two pixels wide and a horizontal line
         * near mid-height, and stores it as this request's bitmap. Any failure leaves the bitmap
         * as it was.
         */
        @Override
        public void run()
        {
            try
            {
                Bitmap err = obtainBitmap(300, 400);
                Thread.sleep(1000);

                int w = err.getWidth(), h = err.getHeight();
                int borderWidth = 2;
                int px[] = new int[borderWidth * h];
                Arrays.fill(px, 0xffff0000);

                // Row strips use stride w and need 2*w ints, while the column strips below use
                // stride 2 and need 2*h ints; px holds 2*h.
                err.setPixels(px, 0, w, 0, 0, w, borderWidth);
                err.setPixels(px, 0, w, 0, h - borderWidth, w, borderWidth);
                err.setPixels(px, 0, w, 0, h / 2 - 1, w, borderWidth);

                err.setPixels(px, 0, borderWidth, 0, 0, borderWidth, h);
                err.setPixels(px, 0, borderWidth, w - borderWidth, 0, borderWidth, h);

                bitmap = err;
            }
            catch (Throwable e)
            {
                // error bitmap is optional
            }
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("PdfRequest{");
            sb.append("requestId=").append(requestId);
            sb.append(", rawPageIdx=").append(rawPageIdx);
            sb.append(", renderedPageWidth=").append(renderedPageWidth);
            sb.append(", renderedPageHeight=").append(renderedPageHeight);
            sb.append(", left=").append(left);
            sb.append(", top=").append(top);
            sb.append(", right=").append(right);
            sb.append(", bottom=").append(bottom);
            sb.append(", renderPageTimeout=").append(renderPageTimeout);
            sb.append(", selectPageHint=").append(selectPageHint);
            sb.append(", mBitmap=").append(bitmap);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Serves one open document over a local server socket named by socketId, handling one
     * connection per request in turn. requestQueue is guarded by this thread object's monitor,
     * both in enqueue and in the lookup in run, and close sets it to null.
     */
    protected class RenderServerThread extends Thread
    {
        /**
         * Cleared by close; the accept loop checks it before waiting for each connection.
         */
        protected AtomicBoolean active = new AtomicBoolean(true);
        protected AtomicBoolean busy = new AtomicBoolean(false);

        protected SparseArray<RenderRequest> requestQueue;
        protected RenderRequest currentRequest;
        protected String socketId;
        protected LocalServerSocket serverSocket;
        protected BitmapRenderer engine;
        protected JSONObject  documentInfo;
        protected boolean isDirectory;
        protected String documentPath;

        protected AtomicLong updateMetaInfoTime = new AtomicLong(Long.MAX_VALUE);

        protected RenderServerThread(String socketId, String path, int numPages, String password, boolean isDirectory) throws IOException
        {
            this.requestQueue = new SparseArray<>();
            setPriority(Thread.MAX_PRIORITY);
            this.socketId = socketId;
            this.documentPath = path;
            this.isDirectory = isDirectory;
        }

        private void removeSelf()
        {
            synchronized(threadCache)
            {
                threadCache.remove(socketId);
            }
        }

        /**
         * Stores the request under its id, replacing any entry with the same id. Returns the
         * number pending, counting currentRequest when it is set; requestPage ignores this count.
         */
        public synchronized int enqueue(RenderRequest request)
        {
            int size = requestQueue.size();
            requestQueue.put(request.requestId, request);
            int queued = size + (currentRequest == null ? 0 : 1);
            notify();
            return queued;
        }

        /**
         * A directory path is opened as PdfDocument and a file path as PDFCore with
         * engineCacheSize. A missing path, an engine that does not open, or any throwable gives
         * false. documentInfo is set only when the engine opened, so every cached thread has it.
         */
        public boolean open()
        {
            try
            {
                long start = System.currentTimeMillis();

                if(isDirectory)
                {
                    File file = new File(documentPath);

                    if(!file.isDirectory() || !file.exists())
                        throw new IllegalStateException("Not found: " + file);

                    this.engine = new PdfDocument(file);
                }
                else
                {
                    File file = new File(documentPath);

                    if(!file.isFile() || !file.exists())
                        throw new IllegalStateException("Not found: " + file);

                    this.engine = new PDFCore(documentPath, engineCacheSize);
                }

                boolean opened = engine.open();

                if(opened)
                    documentInfo = PageMap.buildPagesJson(engine.getPages());

                long diff = System.currentTimeMillis() - start;

                return opened;
            }
            catch (Throwable t)
            {
                // document could not be opened
            }

            return false;
        }

        /**
         * Clears active so run stops before its next accept, closes the server socket, drops the
         * queue and closes the engine. It can be called from PageCache.entryRemoved on a binder
         * thread as well as at the end of run.
         */
        protected void close()
        {
            active.set(false);

            if(serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }

            requestQueue = null;
            engine.close(false);
        }

        /**
         * LocalServerSocket binds in the abstract namespace, the default that the client's
         * LocalSocketAddress also uses. Each connection reads a request id and takes that request
         * out of the queue. The reply is two header codes, each followed by an int, then the
         * bitmap code and writeBitmap data. A failure in one connection is caught inside the loop
         * and does not stop the server.
         */
        @Override
        public void run()
        {
            try
            {
                serverSocket = new LocalServerSocket(socketId);

                while(active.get())
                {
                    LocalSocket socket = serverSocket.accept();
                    RenderRequest currRequest = null;

                    try
                    {
                        int sendBuffer = socket.getSendBufferSize();
                        // larger capacity for performance
                        int highBuffer = 100 * 1024;
                        socket.setSendBufferSize(highBuffer);
                        // Limits blocking on this connection to two seconds, so one stalled client
                        // cannot hold the only serving thread for longer.
                        socket.setSoTimeout(2 * 1000);

                        DataInputStream input = new DataInputStream(socket.getInputStream());
                        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                        BitmapRenderer engine = this.engine;
                        int restQueueSize = 0, requestId = input.readInt();

                        // The request is taken out under the thread's lock, which enqueue also
                        // holds. An unknown id leaves currRequest null, and the socket is closed
                        // without a reply, which the client sees as end of stream.
                        synchronized (this)
                        {
                            currRequest = requestQueue.get(requestId);
                            requestQueue.remove(requestId);
                            restQueueSize = requestQueue.size();
                        }

                        if (currRequest != null)
                        {
                            // header code, followed by an int
                            output.writeLong(-9223372036854775708L);
                            // The first header carries the number of requests still queued; the
                            // client reads and discards it.
                            output.writeInt(restQueueSize);
                            if(currRequest.selectPageHint)
                            engine.gotoPage(currRequest.rawPageIdx);

                            // Passes the scaled page size and the region's offset and size; the
                            // bitmap from getBitmap has exactly the region's size.
                            engine.render(currRequest.rawPageIdx, currRequest.getBitmap(), currRequest.renderedPageWidth, currRequest.renderedPageHeight, currRequest.left, currRequest.top, currRequest.right - currRequest.left, currRequest.bottom - currRequest.top);

                            output.writeLong(-9223372036854775708L);
                            output.writeInt(0);

                            // bitmap code, followed by the bitmap data
                            output.writeLong(-9223372036854775707L);
                            writeBitmap(output, currRequest.getBitmap());

                            // Flushing before thumbnail caching lets the client receive the page
                            // without waiting for the disk save.
                            output.flush();

                            // single page thumbnail caching
                            if (currRequest.isThumbnail())
                            {
                                // Saves a thumbnail at most once per page into a cache for the
                                // engine's directory; on any failure, that page's entry is
                                // deleted.
                                ThumbnailCache cache = ThumbnailCache.create(engine.getDirectory());

                                try
                                {
                                    if (!cache.isCached(currRequest.rawPageIdx))
                                        cache.save(currRequest.rawPageIdx, currRequest.getBitmap());
                                }
                                catch (Throwable e)
                                {
                                    cache.delete(currRequest.rawPageIdx);
                                }
                            }
                        }

                        socket.close();
                    }
                    catch (Throwable e)
                    {
                        // failed request, cleaned up below
                    }
                    finally
                    {
                        // The bitmap returns to the pool only after sending and caching are
                        // finished, whether or not they succeeded.
                        if(currRequest != null)
                            currRequest.recycleBitmap();

                        socket.close();
                    }
                }
            }
            catch (Throwable t)
            {
                // server socket failed or was closed
            }

            // Reached when the loop ends or the socket fails. Resources are released first, then
            // the cache entry is removed so the same socket id can be opened again.
            close();
            removeSelf();
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("PdfServerThread{");
            sb.append("mIsActive=").append(active);
            sb.append(", mSocketId='").append(socketId).append('\'');
            sb.append(", mBusy=").append(busy);
            sb.append(", mRequestQueue=").append(requestQueue);
            sb.append(", mCurrRequest=").append(currentRequest);
            sb.append('}');
            return sb.toString();
        }
    }

    // binder handed out to bound clients

    private final PdfServiceInterface.PdfServiceStub binder = new PdfServiceInterface.PdfServiceStub()
    {
        // Each method forwards to the service method of the same name. Binder calls arrive on
        // binder threads, so the service guards shared state with the cache lock, the per-thread
        // lock and its own monitor.
        @Override
        public int getActiveRequests() throws RemoteException
        {
            return PdfService.this.getActiveRequests();
        }

        @Override
        public int getPageStatus(String requestUid, int docIdx, int directoryPage, int requestId) throws RemoteException
        {
            return PdfService.this.getPageStatus(requestUid, docIdx, directoryPage, requestId);
        }

        @Override
        public String getDocumentInfo(String requestUid)
        {
            return PdfService.this.getDocumentInfo(requestUid);
        }

        // Arguments map by position: requestUid becomes path, docIdx becomes the int used for the
        // socket id and file name, and relativePath becomes password.
        @Override
        public String openDocument(String requestUid, int docIdx, String relativePath, boolean multiDocumentPdf) throws RemoteException
        {
            return PdfService.this.openDocument(requestUid, docIdx, relativePath, multiDocumentPdf);
        }

        @Override
        public int requestPage(String socket, int page, boolean doParse, int width, int height, int ml, int mt, int mr, int mb, int timeoutMs) throws RemoteException
        {
            return PdfService.this.requestPage(socket, page, doParse, width, height, ml, mt, mr, mb, timeoutMs);
        }

        @Override
        public boolean closeDocument(String requestUid) throws RemoteException
        {
            return PdfService.this.closeDocument(requestUid);
        }

        @Override
        public void setPaused(boolean paused)
        {
            PdfService.this.setPaused(paused);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bound client receives this same stub instance.
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        memoryClassMb = manager.getMemoryClass(); // mb
        // The pool gets one eighth of the memory class, capped at 32 MiB. memoryClassMb << 17 is
        // memoryClassMb * 131072 bytes, so 192 gives 24 MiB and 256 or more gives 32 MiB.
        cacheSizeBytes = Math.min(memoryClassMb << 17, 32 * (1 << 20));
        renderer = new LruBitmapPool(cacheSizeBytes);
        // Must be set before any RenderRequest is built, because the thumbnail test in its
        // constructor reads it.
        thumbMinPixelWidth = getResources().getInteger(IntegerRes.pdfSinglePageThumbMinPixelWidth);
    }

    @Override
    public void onDestroy()
    {
        // Empties the pool and nulls the field, so obtainBitmap and releaseBitmap must not run
        // after this.
        renderer.clearMemory();
        renderer = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Passes the system trim level to Glide's pool, which frees some or all pooled bitmaps
        // depending on it. This block locks the pool object, not the service monitor that
        // obtainBitmap and releaseBitmap hold.
        synchronized (renderer)
        {
            renderer.trimMemory(level);
        }
    }
}
