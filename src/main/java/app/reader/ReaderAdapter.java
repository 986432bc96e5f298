package app.reader;

import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pages of an HTML issue. A reader may stack adapters (e.g. an article opened from a page) and
 * swap them in and out of its pager.
 */
public abstract class ReaderAdapter extends PagerAdapter {

    protected int currentPage = 0;

    /** Shows this adapter in pager at position. */
    public void attachTo(ViewPager pager, int position) {
        pager.setAdapter(this);
        pager.setCurrentItem(position, false);
        currentPage = position;
    }

    /** Takes this adapter out of pager, remembering its position. */
    public void detachFrom(ViewPager pager) {
        if (pager.getAdapter() == this) {
            currentPage = pager.getCurrentItem();
            pager.setAdapter(null);
        }
    }

    /** The page shown now. */
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentPage = position;
    }

    /**
     * Pages of a page-by-page issue have arrived; redraws the pages.
     */
    public void ppdPagePdfReady(int ppdPage, int rawPageIdx, boolean[] loaded) {
        notifyDataSetChanged();
    }

    /** Frees what the adapter holds once it is no longer shown. */
    public void release() {
    }
}
