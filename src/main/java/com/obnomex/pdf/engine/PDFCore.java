/*
 * JNI-backed renderer over the native "pdf" library. The constructors only record the file, its
 * directory and a name derived from the directory. open() calls the native openFile and then
 * builds one PdfPage per page from the native page sizes. gotoPage selects a native page and
 * remembers it, so that render can use the cheaper selected-page path for that index. When a
 * PdfDocument delegate is set, navigation is forwarded to it and the native index is forced to 0.
 * Synchronized methods keep the calls into the native handle one at a time.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import java.io.File;

import render.BitmapRenderer;
import search.TextSearchJob;
import search.TextSearchRequest;

public class PDFCore implements BitmapRenderer {
    static {
        System.loadLibrary("pdf");
    }

    /**
     * -1 means no native page is selected, so the next gotoPage always calls selectPage.
     */
    private int currentPage = -1;
    private int flags = 16;

    private long handle;
    private PdfPage[] pages;
    private int pageCount;
    private String path;
    private File file;
    private File directory;
    private String fileName;
    private PdfDocument listener = null;

    public PDFCore(String path, int flags) throws Exception {
        this.path = path;
        this.file = new File(path);
        this.directory = file.getParentFile();
        // Takes the parent directory's name, cut at the first dot unless the dot is at position 0,
        // and adds ".pdf"; for example "12.abc" becomes "12.pdf".
        this.fileName = directory.getName();
        if (fileName.indexOf('.') > 0)
            fileName = fileName.substring(0, fileName.indexOf('.'));

        try {
            Integer.parseInt(fileName);
        } catch (Throwable t) {
        }

        this.fileName = fileName + ".pdf";
        this.flags = flags;

    }

    public PDFCore(PdfDocument doc, File file, int flags) throws Exception {
        this.file = file;
        this.path = file.getAbsolutePath();
        this.directory = this.file.getParentFile();
        // Unlike the path constructor, the directory name is used as-is, without cutting at a dot.
        this.fileName = directory.getName() + ".pdf";
        this.flags = flags;
        listener = doc;
    }

    /**
     * Releases the native file unless isForced is set
     */
    @Override
    public synchronized void close(boolean isForced) {
        // A forced close returns without releasing anything; otherwise the native file is released
        // and the page state reset, so getPage returns null and the next gotoPage selects again.
        if (isForced)
            return;
        releaseFile();
        pages = null;
        pageCount = -1;
        currentPage = -1;
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public PdfPage getPage(int index) {
        // Returns null before open or after close; the index is not range-checked.
        return pages == null ? null : pages[index];
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public PdfPage[] getPages() {
        return pages;
    }

    @Override
    public boolean hasTextLayer() {
        return false;
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * Opens the file and creates its pages
     *
     * @return true if at least one page was found, false if not
     */
    @Override
    public synchronized boolean open() {
        // A page count of zero or less, or any throwable from native code, makes open report
        // false.
        try {
            pageCount = openFile(path, flags);
            if (pageCount > 0) {
                pages = new PdfPage[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    pages[i] = new PdfPage(this, i, getPageWidth(i),
                            getPageHeight(i));
                }
            } else
                return false;
        } catch (Throwable t) {
            return false;
        }

        return true;

    }

    private native int openFile(String path, int flags);

    private native void releaseFile();

    private native int getPageHeight(int index);

    private native int getPageWidth(int index);

    @Override
    public synchronized void gotoPage(int pageIndex) {
        // The delegate receives the real page index, while the native side always works on its
        // page 0.
        if (hasListener()) {
            listener.gotoPage(pageIndex);

            // with a delegate, the native page index is always 0
            pageIndex = 0;

        }
        // Skips the native call when that page is already selected.
        if (currentPage == pageIndex)
            return;
        selectPage(pageIndex);
        currentPage = pageIndex;

    }

    private native void selectPage(int pageIndex);

    @Override
    public synchronized boolean render(int translatedIndex,
                                       Bitmap target, int width, int height, int dstX, int dstY,
                                       int srcX, int srcY) {

        //Don't care which page they request...
        if (hasListener()) {
            translatedIndex = 0;
        }

        long startTime = System.currentTimeMillis();
        // The selected page renders through renderSelectedPage, and any other index is rendered
        // directly by renderPage without changing the selection.
        final boolean result = translatedIndex == currentPage ?
                renderSelectedPage(target, width, height, dstX, dstY, srcX, srcY) :
                renderPage(translatedIndex, target, width, height, dstX, dstY,
                        srcX, srcY);

        long endTime = System.currentTimeMillis();
        return result;
    }

    private native boolean renderPage(int index,
                                      Bitmap target, int canvasW, int canvasH,
                                      int pageW, int pageH, int pageX, int pageY);

    private native boolean renderSelectedPage(
            Bitmap target, int canvasW, int canvasH, int pageW, int pageH,
            int pageX, int pageY);

    @Override
    public TextSearchJob search(String string, TextSearchRequest client) {
        return null;
    }

    @Override
    public String getPath() {
        return path;
    }

}
