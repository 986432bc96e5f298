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

    TileManager getTileManager2();

    boolean isCurrentPage();

    boolean isPortraitOrientation();

    /** True when a wide page is shown alone at its full width. */
    boolean is50PercentZoom();

    boolean isOverlayVisible();

    void showOverlay2();

    void hideOverlay2();
}
