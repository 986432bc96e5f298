package com.obnomex.p4p.tmgs;

import java.util.ArrayList;
import java.util.Date;

/**
 * The callback that the app using the TMGS client hands to AppConfig.init: where the TMGS API is,
 * the size of a result page, the defaults of a new search filter and the result fields that it
 * keeps as an article's extras.
 */
public abstract class ContentItem {

    /**
     * The TMGS API's base URL; each request type's path follows it (AppConfig.getApiUrl).
     */
    public abstract String getTmgsBaseUrl();

    /**
     * The number of documents a result page holds.
     */
    public abstract int getItemsPerPage();

    public abstract Date getFilterFromDate();

    public abstract Date getFilterToDate();

    public abstract boolean isFilterSortEnabled();

    public abstract ArrayList<Integer> getFilterSelectedIds();

    /**
     * Whether a result document's field of that name goes into its ArticleInfo's extras.
     */
    public abstract boolean isExtraArticleField(String name);
}
