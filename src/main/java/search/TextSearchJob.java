package search;

/**
 * A running text search of one query, as BitmapRenderer.search hands it out. No renderer here has
 * a text layer, so none is started.
 */
public class TextSearchJob {
}
