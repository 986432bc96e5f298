package types;

/**
 * An item of the bookmarks lists: it belongs to one issue (pdf) and has one of the bookmark
 * kinds below.
 */
public interface ItemTypes {

    enum ItemType {
        BOOKMARK,
        CUTOUT,
        TEXTCUT,
        TEXT_ARTICLE,
        AV_BOOKMARK,
        EPUB_BOOKMARK
    }

    /**
     * The id of the issue the item belongs to.
     */
    int getPdfId();
}
