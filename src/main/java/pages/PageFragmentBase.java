package pages;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.engine.PdfViewPage;

import java.util.List;

/**
 * A page of the reader's pager: a PDF page or a custom page.
 */
public abstract class PageFragmentBase extends Fragment {

    /** Position of the page in the reader's page list. */
    public int pageIndex;
    /** The view page this fragment shows, or null when unknown. */
    protected PdfViewPage page;

    public PdfViewPage getViewPage() {
        return page;
    }

    /**
     * Where this fragment's page now stands in pages, or POSITION_NONE when it is gone, so the
     * adapter re-creates the fragment.
     */
    public int findPosition(List<PdfViewPage> pages) {
        int idx = page == null || pages == null ? -1 : pages.indexOf(page);
        return idx < 0 ? PagerAdapter.POSITION_NONE : idx;
    }

    /**
     * Asked on the back key: true if the page used it (PdfPageFragment cancels an open cut).
     */
    public boolean isTileManagerReady() {
        return false;
    }

    /** Called on the page left behind when current becomes the shown page. */
    public void invalidateForPage(PageFragmentBase current) {
    }

    /** Called on the newly shown page; previous is the page left behind, or null. */
    public void invalidateDelayedForPage(PageFragmentBase previous) {
    }

    public void invalidateDelayed(int delayMs) {
    }
}
