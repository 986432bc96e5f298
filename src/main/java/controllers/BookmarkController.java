/*
 * Checks page bookmarks for the reader's issue; the issue id is read once, when the controller is
 * built.
 */
package controllers;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;

/**
 * Page bookmarks of the open issue, kept by the cloud bookmark manager.
 */
public class BookmarkController {

    protected final int issueId;

    public BookmarkController(PdfReaderActivity activity) {
        this.issueId = activity.getIssueId();
    }

    public boolean isBookmarked(PdfPage page) {
        CloudBookmarkManager mgr = CloudBookmarkManager.get();
        // A null page or a missing cloud bookmark manager gives false instead of a failure.
        return page != null && mgr != null && mgr.hasBookmark(issueId, page.getIndex());
    }

    public void release() {
    }
}
