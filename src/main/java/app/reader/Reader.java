package app.reader;

import androidx.viewpager.widget.ViewPager;

/**
 * The content of an HTML issue: loaded once off the main thread, then shown in a pager.
 */
public interface Reader {

    /** Loads the issue; runs on a background thread. */
    void init() throws Exception;

    /** Shows the loaded issue in the pager; runs on the main thread. */
    void bind(ViewPager pager);
}
