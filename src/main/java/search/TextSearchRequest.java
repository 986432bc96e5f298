package search;

import java.util.List;

/**
 * A text search in one document: receives the hits of each searched page.
 */
public interface TextSearchRequest {

    void onResults(TextSearchJob job, List<TextSearchResult> pageResults);
}
