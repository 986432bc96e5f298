/*
 * Holds one saved bookmark: its kind, the issue or article it points at, a page number, flags and
 * a note. ListItem.setBookmark reads these to choose a row type and build a sort key. getPage
 * falls back from the article's document id to the issue's id to fallbackPage.
 */
package com.obnomex.p4p.tmgs;

import java.util.Objects;

import app.brivetor.Issue;

public class Bookmark {
    public enum BookmarkType {
        PAGE,
        CUT,
        ARTICLE,
    }

    protected long flags;
    protected int index, pageNumber, fallbackPage;
    protected BookmarkType content;
    protected Issue issue;
    protected ArticleInfo article;
    protected String note;

    public Issue getIssue() {
        return issue;
    }
    public ArticleInfo getArticle() {
        return article;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * With no article and no issue the stored fallback is used, e.g. fallbackPage 12 gives 12.
     */
    public int getPage() {
        return (article != null ? article.getDocumentId() : (issue != null ? issue.getId():fallbackPage));
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Only pageNumber, fallbackPage, index, flags, note and content are compared, so the issue and
     * article play no part. The class must be exactly Bookmark, so a subclass instance is never
     * equal.
     */
    public boolean equals(Object o) {
        if(this==o)
            return true;

        Class ccls;
        if(o==null || (ccls=o.getClass())!=Bookmark.class)
            return false;

        Bookmark b  = (Bookmark)o;
        return pageNumber==b.pageNumber && fallbackPage==b.fallbackPage && index==b.index && flags==b.flags &&
                Objects.equals(note, b.note) && content==b.content;
    }

    public BookmarkType getContent() {
        return content;
    }

    public void setArticle(ArticleInfo articleInfo) {
        this.article    = articleInfo;
    }

    /**
     * Hashes the same fields that equals compares, so equal bookmarks get equal hashes.
     */
    public int hashCode() {
        return Objects.hash(
                pageNumber
                , fallbackPage
                , index
                , flags
                , (note==null ? 0:note.hashCode())
                , content.ordinal()
        );
    }
}
