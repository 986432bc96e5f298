/*
 * Models one row of a result or bookmark list: an article, a bookmark, a date or section
 * separator, or a special layout row. Each constructor or setter sets the row type and a 64-bit
 * sortKey. The top byte of the key groups the kind (0xa7 articles and article bookmarks, 0xb7
 * separators, 0xc7 page bookmarks, 0xc8 cut bookmarks). The lower 56 bits order items within a
 * group. setBookmark delegates to setArticle when the bookmark has an article, and reads the key
 * setArticle left behind.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.core.App;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.res.ItemIds;
import app.res.StringResources;

public class ListItem {

    public enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SECTION_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS,

        CUSTOM,
    }

    protected ArticleInfo article;
    protected Bookmark bookmark;
    private List<String> tags;
    protected int page;
    // the top byte of the sort key marks the kind of item
    protected long sortKey          = Long.MIN_VALUE;
    protected ItemType type;
    protected String title;
    protected Date date;
    protected String sectionTitle;
    protected String subtitle, detail, extra;


    static {
        new Comparator<ListItem>() {
            public int compare(ListItem item1, ListItem item2) {
                if(item1.getDate().after(item2.getDate()))
                    return -1;
                if(item2.getDate().after(item1.getDate()))
                    return 1;
                return 0;
            }
        };
    }

    /**
     * Makes an ARTICLE row from text alone; date stays null and sortKey stays Long.MIN_VALUE until
     * setArticle or setBookmark runs.
     */
    public ListItem(String title, String subtitle, String detail, String extra) {
        this.title          = title;
        this.type           = ItemType.ARTICLE;

        this.subtitle       = subtitle;
        this.detail         = detail;
        this.extra          = extra;
    }
    public Bookmark getBookmark() {
        return bookmark;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For a result document, its highlighted title.
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Tries the explicit section title, then the bookmark's article section, then the own
     * article's section (only if its issue resolves), else an empty string.
     */
    public String getSectionName() {
        if(this.sectionTitle != null) {
            return this.sectionTitle;
        }
        else if(bookmark != null && bookmark.getArticle() != null) {
            return bookmark.getArticle().getSectionId();
        }
        else if(article != null && article.getIssue() != null) {
            return article.getSectionId();
        }
        else
            return "";
    }


    /**
     * Packs page into the high half and the articleId hash into the low 32 bits, then replaces the
     * top byte. E.g. page 5 and hash 0x1234abcd give 0x000000051234abcd, then 0xa70000051234abcd.
     * Only the low 24 bits of page survive the mask.
     */
    public void setArticle(ArticleInfo article) {
        this.article    = article;
        this.date       = article.getReleaseDate();

        // page is whatever setBookmark stored before, or 0 if this is called directly.
        sortKey         = page;
        sortKey         = (sortKey<<32) | (((long)article.getArticleId().hashCode())&0xffffffffL);
        sortKey         = (sortKey&0xffffffffffffffL) | 0xa700000000000000L;
    }

    /**
     * Copies the page from the bookmark. A bookmark with no article takes its date from the issue
     * and its subtitle from the page-number string resource.
     */
    public void setBookmark(Bookmark bookmark) {
        this.bookmark   = bookmark;
        page            = bookmark.getPage();
        if(bookmark.getArticle()==null) {
            this.date       = this.bookmark.getIssue().getReleaseDate();
            this.subtitle   = App.getInstance().getString(StringResources.p4p_tmgs_bm_pagenumber_prefix, this.bookmark.getPageNumber());
        }
        else
            setArticle(bookmark.getArticle());

        // The key differs from Long.MIN_VALUE here only when setArticle has built an article key.
        // The bookmark flags are then ORed into that key, and the row type follows the bookmark
        // content.
        if(sortKey!=Long.MIN_VALUE) {
            this.sortKey    |= bookmark.getFlags();
            switch(this.bookmark.getContent()) {
                case PAGE:
                    type    = ItemType.PAGE_BOOKMARK;
                    break;

                case CUT:
                    type    = ItemType.PAGE_CUT_BOOKMARK;
                    break;

                case ARTICLE:
                    type    = ItemType.ARTICLE_BOOKMARK;
                    break;
            }
        }
        else {
            // Layout: flags above bit 37, page masked to 26 bits in bits 12–37, and page number in
            // the low 12 bits. E.g. flags 1, page 100, page number 3 give 0x4000064003. A PAGE
            // bookmark then turns that into 0xc700004000064003.
            sortKey         = bookmark.getFlags();
            sortKey         = (sortKey<<(18+8)) | (((long)page)&0x3ffffff);

            sortKey         = (sortKey<<12) | (((long)bookmark.getPageNumber())&0xfff);
            switch(this.bookmark.getContent()) {
                case PAGE:
                    sortKey = (sortKey&0xffffffffffffffL) | 0xc700000000000000L;
                    type    = ItemType.PAGE_BOOKMARK;
                    break;

                case CUT:
                    sortKey = (sortKey&0xffffffffffffffL) | 0xc800000000000000L;
                    type    = ItemType.PAGE_CUT_BOOKMARK;
                    break;

                case ARTICLE:
                    sortKey = (sortKey&0xffffffffffffffL) | 0xa700000000000000L;
                    type    = ItemType.ARTICLE_BOOKMARK;
                    break;
            }
        }
    }

    public void setTags(List<String> tags) {
        this.tags       = tags;
    }


    /**
     * The key is the epoch millis with the top byte set to 0xb7. As numbers this sorts above 0xa7
     * article keys and below 0xc7 and 0xc8 bookmark keys.
     */
    protected ListItem(Date date)	{
        this.type       = ItemType.DATE_SEPARATOR;
        this.date       = date;

        sortKey         = date.getTime();
        sortKey         = (sortKey&0xffffffffffffffL) | 0xb700000000000000L;
    }

    /**
     * Gets the same key as a date separator for the same date, so the two tie on sortKey.
     */
    protected ListItem(Date date, String sectionTitle)	{
        this.type       = ItemType.SECTION_SEPARATOR;
        this.date       = date;
        this.sectionTitle = sectionTitle;

        sortKey         = date.getTime();
        sortKey         = (sortKey&0xffffffffffffffL) | 0xb700000000000000L;
    }

    /**
     * The load-more row is keyed by the current time with no group byte, and the other-results row
     * by its own id. Any other id leaves the type null and the key at Long.MIN_VALUE.
     */
    protected ListItem(long loadMoreId)	{
        if(loadMoreId==ItemIds.p4p_tmgs_item_load_more) {
            this.type       = ItemType.SPEC_LAYOUT_LOAD_MORE;
            this.sortKey    = System.currentTimeMillis();
        }
        else if(loadMoreId==ItemIds.p4p_tmgs_item_displaying_other_results) {
            this.type       = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            this.sortKey    = loadMoreId;
        }
    }
}
