/*
 * Supplies a ViewPager with one FeedFragment per category, using WebFeedFragment for categories
 * that have a web view URL. It also posts "SELECTED_POSITION_CHANGED" when a page is selected.
 * Fragments are cached by the hash of the category id, so getItem returns the same instance for a
 * category across calls. getItemPosition keeps fragments whose category is still listed and evicts
 * the rest, which lets setCategories replace the list.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.util.LongSparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.feed.CategoryConfig;
import com.obnomex.events.EventPoster;

import java.util.List;

public class FeedPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {

    private List<CategoryConfig> categories;
    private LongSparseArray<FeedFragment> fragmentCache = new LongSparseArray<>();

    public FeedPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private FeedFragment createFragment(int position) {
        FeedFragment result;
        // Without categories, the fragment gets no arguments.
        if (categories != null && categories.get(position).hasWebViewUrl()) {
            result = new WebFeedFragment();
        } else {
            result = new FeedFragment();
        }
        if (categories != null) {
            Bundle args = new Bundle();
            args.putString("NEWS_CATEGORY_ID", categories.get(position).getId());
            result.setArguments(args);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the category id's hashCode, so equal category ids always map to the
        // same cache slot and fragment.
        return categories.get(position).getId().hashCode();
    }

    @Override
    public FeedFragment getItem(int position) {
        long id = getItemId(position);
        // Creates the fragment on first request and reuses it afterwards.
        if (fragmentCache.get(id) != null) {
            return fragmentCache.get(id);
        } else {
            FeedFragment fragment = createFragment(position);
            fragmentCache.put(id, fragment);
            return fragment;
        }
    }

    public void setCategories(List<CategoryConfig> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Scans the current positions and returns the first one whose fragment is the same
        // instance or has an equal NEWS_CATEGORY_ID argument. For example, a fragment for category
        // "a" that is now at index 2 returns 2.
        FeedFragment fragment = (FeedFragment) object;
        //Check if category exist in fragment list
        Bundle args = fragment.getArguments();
        for (int i = 0; i < getCount(); i++) {
            // Calling getItem here can create and cache fragments for positions that were not
            // built yet.
            Fragment cachedFragment = getItem(i);
            if (fragment.equals(cachedFragment)) {
                return i;
            }
            Bundle args2 = cachedFragment.getArguments();
            if (args != null && args2 != null) {
                String id = args.getString("NEWS_CATEGORY_ID");
                String id2 = args2.getString("NEWS_CATEGORY_ID");
                if (id != null
                        && id.equals(id2)) {
                    return i;
                }
            }

        }
        // Remove from Cache
        for (int i = 0; i < fragmentCache.size(); i++) {
            FeedFragment cachedFragment = fragmentCache.valueAt(i);
            if (cachedFragment.equals(fragment)) {
                fragmentCache.remove(fragmentCache.keyAt(i));
                break;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        EventPoster.post("SELECTED_POSITION_CHANGED", position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
