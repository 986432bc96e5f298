package render;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.PdfPage;

import java.io.File;

import search.TextSearchJob;
import search.TextSearchRequest;

/**
 * A document whose pages can be rendered into bitmaps: a single PDF file (PDFCore) or a directory
 * of one PDF file per page (PdfDocument).
 */
public interface BitmapRenderer {

    /**
     * Opens the document and creates its pages.
     *
     * @return true if at least one page was found.
     */
    boolean open();

    /**
     * Releases the document. With isForced set, implementations may keep their state.
     */
    void close(boolean isForced);

    /**
     * The issue directory that holds the document.
     */
    File getDirectory();

    /**
     * The document itself: the PDF file, or the directory of page files.
     */
    File getFile();

    String getPath();

    PdfPage getPage(int index);

    int getPageCount();

    PdfPage[] getPages();

    /**
     * Selects a page ahead of rendering it, so repeated renders of it are faster.
     */
    void gotoPage(int pageIndex);

    boolean hasTextLayer();

    /**
     * Renders a region of a page into target.
     *
     * @param pageIndex  the raw page index
     * @param target     bitmap to draw into, at least clipWidth x clipHeight
     * @param pageWidth  width of the whole page at the wanted scale
     * @param pageHeight height of the whole page at the wanted scale
     * @param clipLeft   left of the region inside the scaled page
     * @param clipTop    top of the region inside the scaled page
     * @param clipWidth  width of the region
     * @param clipHeight height of the region
     * @return true if the page was drawn.
     */
    boolean render(int pageIndex, Bitmap target, int pageWidth, int pageHeight, int clipLeft, int clipTop,
                   int clipWidth, int clipHeight);

    /**
     * Searches the text layer; null when the document has none.
     */
    TextSearchJob search(String text, TextSearchRequest request);
}
