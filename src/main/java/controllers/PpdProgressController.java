package controllers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of a page-by-page download: one bar over the page and one inside the overlay. The bar
 * that matches the overlay state is shown until every page is there.
 */
public class PpdProgressController {

    protected View bar, overlayBar;
    protected ProgressBar progress, overlayProgress;
    protected TextView text, overlayText;
    protected boolean disabled = false;

    public void setupBar(View bar, ProgressBar progress, TextView text) {
        this.bar = bar;
        this.progress = progress;
        this.text = text;
    }

    public void setupOverlayBar(View bar, ProgressBar progress, TextView text) {
        this.overlayBar = bar;
        this.overlayProgress = progress;
        this.overlayText = text;
    }

    /** Hides both bars for good. */
    public void disable() {
        disabled = true;
        show(bar, false);
        show(overlayBar, false);
    }

    /**
     * @param overlayShown  whether the reader's overlay is visible
     * @param total         number of pages
     * @param lastEnabled   1-based position of the last page that is there
     * @param countEnabled  number of pages that are there
     */
    public void update(boolean overlayShown, int total, int lastEnabled, int countEnabled) {
        if (disabled)
            return;
        boolean running = countEnabled < total;
        show(bar, running && !overlayShown);
        show(overlayBar, running && overlayShown);
        set(progress, text, total, countEnabled);
        set(overlayProgress, overlayText, total, countEnabled);
    }

    protected static void show(View v, boolean visible) {
        if (v != null)
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected static void set(ProgressBar p, TextView t, int total, int count) {
        if (p != null) {
            p.setMax(total);
            p.setProgress(count);
        }
        if (t != null)
            t.setText(count + "/" + total);
    }
}
