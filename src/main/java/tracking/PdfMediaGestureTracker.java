package tracking;

import media.PdfMedia;

/**
 * Tracks the use of media items on PDF pages.
 */
public interface PdfMediaGestureTracker {

    /**
     * A media item was opened; opensScreen tells whether it opened a screen of the app.
     */
    void track(PdfMedia.AnnotationItem item, boolean opensScreen);

    /**
     * A named gesture ("zoom", "double_tap") on a media item.
     *
     * @return true if the gesture was handled.
     */
    boolean onGesture(PdfMedia.AnnotationItem item, String gesture);
}
