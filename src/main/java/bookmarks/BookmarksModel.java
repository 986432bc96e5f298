package bookmarks;

import java.util.ArrayList;
import java.util.List;

import types.ItemTypes;

/**
 * A snapshot of the user's bookmarks, as the bookmarks policy publishes it.
 */
public class BookmarksModel {

    protected List<ItemTypes> items = new ArrayList<ItemTypes>();

    public BookmarksModel() {
    }
}
