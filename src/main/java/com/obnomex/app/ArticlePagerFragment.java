/*
 * Shows the articles of one feed in a swipeable pager, reading the feed id and start position from
 * the arguments or the saved state. The feed comes from the app's init state, either on resume or
 * later when "evAppInitDone" arrives. Both paths give it to the adapter and move to the remembered
 * page. While the user swipes, it posts "START_LOADING_ARTICLE" with a neighbouring index. It
 * keeps the current page on pause and when state is saved.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tools.ConfigLoader;
import com.obnomex.app.model.Feed;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import de.inFrankenNews.news.R;

public class ArticlePagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, EventListener {

    private ViewPager mViewPager;
    private String mCategoryId;
    private int mArticlePosition;
    private Feed mFeed;
    private ArticlePagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_articles_view, container, false);
        if (getArguments() != null) {
            mCategoryId = getArguments().getString("FEED_ID");
            mArticlePosition = getArguments().getInt("ARTICLE_POSITION");
        }
        // Saved state overrides the argument position, so a recreated fragment returns to the page
        // the user left instead of the page it opened on.
        if (savedInstanceState != null) {
            mArticlePosition = savedInstanceState.getInt("ARTICLE_POSITION");
        }
        mViewPager = view.findViewById(R.id.feed_articles_view_pager);
        mPagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        return view;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset between 0 and 0.5 posts the item after the current one, and an offset above
        // 0.5 posts the one before. For example, with current item 3, an offset of 0.3 posts 4 and
        // 0.7 posts 2. An offset of exactly 0 or 0.5 posts nothing.
        if (positionOffset > 0f && positionOffset < 0.5f) {
            EventPoster.post("START_LOADING_ARTICLE",
                    mViewPager.getCurrentItem() + 1);

        } else if (positionOffset > 0.5f) {
            EventPoster.post("START_LOADING_ARTICLE",
                    mViewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onPageSelected(int position) {
        ConfigLoader.INSTANCE.load("byq1rp");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the page so that onResume's setCurrentItem can return to it after the adapter
        // is refilled.
        mArticlePosition = mViewPager.getCurrentItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The registration covers the case where init state is not ready yet; the check below
        // handles the case where it already is.
        EventPoster.register("evAppInitDone", this);
        if (mCategoryId != null && App.getInstance().getInitState() != null
                && App.getInstance().getInitState().getEntry(mCategoryId) != null
                && App.getInstance().getInitState().getEntry(mCategoryId).getData() != null) {
            mFeed = (Feed) App.getInstance().getInitState().getEntry(mCategoryId).getData();
            mPagerAdapter.setFeed(mFeed);
            mViewPager.setCurrentItem(mArticlePosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mViewPager != null) {
            outState.putInt("ARTICLE_POSITION", mViewPager.getCurrentItem());
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object data) {
        // When the base fragment reports it can't handle events, this returns false without
        // touching the pager.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (eventName.equals("evAppInitDone")) {
            if (mCategoryId != null && App.getInstance().getInitState() != null
                    && App.getInstance().getInitState().getEntry(mCategoryId) != null
                    && App.getInstance().getInitState().getEntry(mCategoryId).getData() != null) {
                mFeed = (Feed) App.getInstance().getInitState().getEntry(mCategoryId).getData();
                mPagerAdapter.setFeed(mFeed);
                // Same loading step as onResume, run once initialisation finishes while the
                // fragment is shown.
                mViewPager.setCurrentItem(mArticlePosition);
            }
            return true;
        } else {
            return false;
        }

    }
}
