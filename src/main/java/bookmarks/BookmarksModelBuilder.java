package bookmarks;

/**
 * Base of the builders that a bookmarks policy hands out through newBookmarksModelBuilder().
 */
public class BookmarksModelBuilder {

    public BookmarksModelBuilder() {
    }
}
