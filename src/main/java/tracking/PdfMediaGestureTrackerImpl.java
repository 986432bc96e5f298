/*
 * Turns media opens and gestures on PDF pages into EventTracker events. Each event carries the
 * activity's issue id, the item's source key, media id and class name, and one detail.
 */
package tracking;

import com.obnomex.pdf.PdfReaderActivity;

import media.PdfMedia;

/**
 * Sends media use of the open issue to the event tracker.
 */
public class PdfMediaGestureTrackerImpl implements PdfMediaGestureTracker {

    protected final PdfReaderActivity activity;

    public PdfMediaGestureTrackerImpl(PdfReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void track(PdfMedia.AnnotationItem item, boolean opensScreen) {
        // The detail is "screen" when the item opened an app screen, else "inline".
        send("pdfMediaOpened", item, opensScreen ? "screen" : "inline");
    }

    /**
     * Gestures are tracked but left to the page to handle.
     */
    @Override
    public boolean onGesture(PdfMedia.AnnotationItem item, String gesture) {
        send("pdfMediaGesture", item, gesture);
        return false;
    }

    protected void send(String event, PdfMedia.AnnotationItem item, String detail) {
        EventTracker tracker = EventTracker.getInstance();
        // Nothing is sent before an EventTracker has been started, or for a null item.
        if (tracker != null && item != null) {
            tracker.track(event, activity.getIssueId(), item.getSourceKey(), item.getMediaId(),
                    item.getClass().getSimpleName(), detail);
        }
    }
}
