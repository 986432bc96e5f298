/*
 * Supplies a pager with one ArticleFragment for each article of a feed, built from a private copy
 * of the feed's article list. setFeed must run before pages are requested, since createPage reads
 * the stored feed's id.
 */
package com.obnomex.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obnomex.app.model.Article;
import com.obnomex.app.model.Feed;

import java.util.ArrayList;
import java.util.List;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private Feed feed;

    private final List<Article> articles = new ArrayList<>();
    /**
     * The position indexes the copied list, so it must be below getCount().
     */
    private Fragment createPage(int position) {
        return ArticleFragment.newInstance(feed.getId(), articles.get(position).getArticleGuid(), position);
    }

    public ArticlePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(position);
    }

    public void setFeed(Feed feed) {
        // A null feed leaves the previous feed and its articles in place, with no refresh.
        if (feed == null) {
            return;
        }
        this.feed = feed;

        articles.clear();
        if (this.feed != null && this.feed.getArticles() != null) {
            articles.addAll(this.feed.getArticles());
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

}
