package pages;

import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.TileManager;

import java.util.List;

import media.PdfMedia;

/**
 * What a PdfView asks of the page that hosts it.
 */
public interface PageDelegate {

    /** A tap on media items; true if it was handled. */
    boolean dispatchMediaClick(List<PdfMedia.AnnotationItem> mediaItems);

    /** A named gesture ("zoom", "double_tap") on media items; true if it was handled. */
    boolean dispatchMediaGesture(List<PdfMedia.AnnotationItem> mediaItems, String gestureName);

    /** The page the reader currently shows. */
    PdfViewPage getCurrentPage();

    /** The page this view shows. */
    PdfViewPage getVisiblePage();

    List<PdfMedia.AnnotationItem> getMediaForPage(int rawPageIdx);

    TileManager getTileManager();

    boolean isCurrentPage();

    /** True while the reader is in portrait, and when there is no reader. */
    boolean isPortraitOrientation();

    /** True when the reader wants the page zoomed to 50% (its flag for the current orientation). */
    boolean is50PercentZoom();

    boolean isOverlayVisible();

    void showOverlay();

    void hideOverlay();
}
