package render;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.pdf.engine.PdfPage;

import java.io.File;

import search.TextSearchJob;
import search.TextSearchRequest;

/**
 * Stand-in for the native PDF library ("libpdf", loaded by PDFCore), which cannot be built here.
 * It opens any file as a document of a stated number of pages of a stated size and renders every
 * page as a blank white page. Readers use it by returning it from PdfLoadingTask.openPdf.
 */
public class BlankPageRenderer implements BitmapRenderer {

    protected final File file;
    protected final int pageCount;
    protected final int pageWidth;
    protected final int pageHeight;
    protected PdfPage[] pages;

    public BlankPageRenderer(File file, int pageCount, int pageWidth, int pageHeight) {
        this.file = file;
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public boolean open() {
        if (pageCount <= 0)
            return false;
        pages = new PdfPage[pageCount];
        for (int i = 0; i < pageCount; i++)
            pages[i] = new PdfPage(this, i, pageWidth, pageHeight);
        return true;
    }

    @Override
    public void close(boolean isForced) {
        if (!isForced)
            pages = null;
    }

    @Override
    public File getDirectory() {
        return file.isDirectory() ? file : file.getParentFile();
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public PdfPage getPage(int index) {
        return pages == null ? null : pages[index];
    }

    @Override
    public int getPageCount() {
        return pages == null ? -1 : pageCount;
    }

    @Override
    public PdfPage[] getPages() {
        return pages;
    }

    @Override
    public void gotoPage(int pageIndex) {
    }

    @Override
    public boolean hasTextLayer() {
        return false;
    }

    @Override
    public boolean render(int pageIndex, Bitmap target, int pageWidth, int pageHeight, int clipLeft, int clipTop,
                          int clipWidth, int clipHeight) {
        if (pages == null || pageIndex < 0 || pageIndex >= pageCount || target == null)
            return false;
        target.eraseColor(Color.WHITE);
        return true;
    }

    @Override
    public TextSearchJob search(String text, TextSearchRequest request) {
        return null;
    }
}
