package com.obnomex.pdf.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnomex.p4p.core.App;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Client side of PdfService: binds to it, opens issues and requests rendered pages, whose pixels
 * are then read through a PdfServiceBitmapInputStream. There is one connector per name, each with
 * its own worker thread on which the blocking calls run.
 */
public class PdfServiceConnector implements ServiceConnection {

    protected static final int BIND_TIMEOUT_MS = 5000;
    protected static final int RENDER_TIMEOUT_MS = 10000;
    private static final Map<String, PdfServiceConnector> connectors = new HashMap<String, PdfServiceConnector>();

    protected final String name;
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected volatile PdfServiceInterface service;
    protected CountDownLatch bound;

    protected PdfServiceConnector(String name) {
        this.name = name;
    }

    public static synchronized PdfServiceConnector get(String name) {
        PdfServiceConnector c = connectors.get(name);
        if (c == null) {
            c = new PdfServiceConnector(name);
            connectors.put(name, c);
        }
        return c;
    }

    /** Runs r on this connector's worker thread. */
    public void enqueue(Runnable r) {
        worker.execute(r);
    }

    /**
     * Opens an issue in the service; blocks, so call it on the worker thread.
     *
     * @return the session id for the later requests.
     */
    public String openIssue(String path, int issueId, String password, boolean multiDocumentPdf) throws Exception {
        String sessionId = service().openDocument(path, issueId, password, multiDocumentPdf);
        if (sessionId == null)
            throw new IllegalStateException("cannot open " + path);
        return sessionId;
    }

    /** Makes sure the session's document is open before pages of width x height are asked for. */
    public void prepare(String sessionId, int width, int height) throws Exception {
        if (service().getDocumentInfo(sessionId) == null)
            throw new IllegalStateException("session not open: " + sessionId);
    }

    /**
     * Requests a rendered region of a page; read the result with waitForData()/readInto().
     */
    public PdfServiceBitmapInputStream renderPage(String sessionId, int rawPageIdx, boolean selectPageHint,
                                                  int width, int height, int left, int top, int right, int bottom)
            throws Exception {
        int requestId = service().requestPage(sessionId, rawPageIdx, selectPageHint, width, height,
                left, top, right, bottom, RENDER_TIMEOUT_MS);
        if (requestId < 0)
            throw new IllegalStateException("request refused for page " + rawPageIdx);
        return new PdfServiceBitmapInputStream(requestId, sessionId);
    }

    /** The bound service, binding first when needed. */
    protected PdfServiceInterface service() throws Exception {
        PdfServiceInterface s = service;
        if (s != null)
            return s;
        CountDownLatch latch;
        synchronized (this) {
            if (bound == null || bound.getCount() == 0 && service == null) {
                bound = new CountDownLatch(1);
                Context ctx = App.getInstance();
                ctx.bindService(new Intent(ctx, PdfService.class), this, Context.BIND_AUTO_CREATE);
            }
            latch = bound;
        }
        latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (service == null)
            throw new IllegalStateException("PdfService not bound: " + name);
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        service = PdfServiceInterface.PdfServiceStub.asInterface(binder);
        bound.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        service = null;
    }

    @Override
    public String toString() {
        return "PdfServiceConnector{" + name + ", bound=" + (service != null) + '}';
    }
}
