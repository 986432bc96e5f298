package bookmarks;

import java.util.List;

/**
 * The bookmarks policy of the app: bookmarks, last-read pages, audio/video bookmarks and custom
 * key-value entries of the issues, and the current bookmarks model. App.createLogging() makes
 * the app's policy (CloudBookmarksPolicy, which keeps them in the cloud store).
 */
public abstract class Logging {

    protected void setBookmarksModel(BookmarksModel model) {
    }

    public abstract BookmarksModelBuilder newBookmarksModelBuilder();

    /**
     * The custom key-value entries whose key starts with keyPrefix.
     */
    public abstract <T> List<T> getCustomKVBookmarks(String keyPrefix);

    public abstract boolean hasCustomKVBookmark(String key);

    public abstract void setCustomKVBookmark(String key, String value);

    public abstract void unsetCustomKVBookmark(String key);

    /**
     * The zero-based last read page of the issue, -1 when it was never opened.
     */
    public abstract int getLastReadPage(int pdfId);

    public abstract void setLastReadPage(int pdfId, int rawPageNo);

    public abstract boolean hasAvBookmark(int pdfGroupId, int pdfId, String articleId);

    public abstract void setAvBookmark(int pdfGroupId, int pdfId, String articleId);

    public abstract void unsetAvBookmark(int pdfGroupId, int pdfId, String articleId);

    /**
     * Called when the bookmarks screen opens, so that the list can be brought up to date.
     */
    public abstract void onEnterBookmarksScreen();
}
