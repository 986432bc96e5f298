package search;

/**
 * The caller of a text search in one document (BitmapRenderer.search), which would receive the
 * hits of each searched page. No renderer here has a text layer, so none reports hits.
 */
public interface TextSearchRequest {
}
