/*
 * Drives the reader's cut-out mode: setup builds the two-item menu, setCutRect stores the
 * rectangle, and show places the options container under it. A menu tap shares the current page's
 * captured bitmap for the share item, then cancels the cut and leaves cut mode, hiding overlay and
 * options.
 */
package controllers;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageFragment;

import app.res.StringResources;

/**
 * Cut-out mode of the reader: the overlay shown while cutting and the menu of final options
 * (share, close) placed under the cut rectangle.
 */
public class PdfCutOutController implements ActionMenuView.OnMenuItemClickListener {

    protected static final int ITEM_SHARE = 1;
    protected static final int ITEM_CLOSE = 2;

    protected final PdfReaderActivity activity;
    protected View cutModeOverlay;
    protected View finalOptsContainer;
    protected ActionMenuView menuView;
    protected final RectF cutRect = new RectF();

    public PdfCutOutController(PdfReaderActivity activity) {
        this.activity = activity;
    }

    public void setup(View cutModeOverlay, View finalOptsContainer, ActionMenuView menuView) {
        this.cutModeOverlay = cutModeOverlay;
        this.finalOptsContainer = finalOptsContainer;
        this.menuView = menuView;
        if (menuView != null) {
            Menu menu = menuView.getMenu();
            menu.clear();
            menu.add(Menu.NONE, ITEM_SHARE, 0, StringResources.pdf_cutFinalCopyShareOpt)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(Menu.NONE, ITEM_CLOSE, 1, StringResources.pdf_cutFinalClose)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuView.setOnMenuItemClickListener(this);
        }
        // The options start hidden; they appear only after show is called with a non-empty cut
        // rectangle.
        hide(false);
    }

    public void setCutModeEnabled(boolean enabled) {
        if (cutModeOverlay != null)
            cutModeOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Leaving cut mode also hides the final options so they don't stay on screen without a
        // cut.
        if (!enabled)
            hide(false);
    }

    /**
     * The cut rectangle in screen coordinates.
     */
    public void setCutRect(RectF rect) {
        // Copies the values, so later changes to the caller's rectangle don't move the options.
        cutRect.set(rect);
    }

    /**
     * Shows the final options just below the cut rectangle.
     */
    public void show(boolean animated) {
        // Without a container or with an empty rectangle, such as before any setCutRect, nothing
        // is shown.
        if (finalOptsContainer == null || cutRect.isEmpty())
            return;
        // With no parent both offsets stay 0, leaving screen coordinates as they are.
        int[] loc = new int[2];
        View parent = (View) finalOptsContainer.getParent();
        if (parent != null)
            parent.getLocationOnScreen(loc);
        // Converts screen to parent coordinates: a cut at left 300, bottom 900 under a parent at
        // screen (0, 200) puts the options at x 300, y 700; negatives clamp to 0.
        finalOptsContainer.setX(Math.max(0, cutRect.left - loc[0]));
        finalOptsContainer.setY(Math.max(0, cutRect.bottom - loc[1]));
        finalOptsContainer.setVisibility(View.VISIBLE);
        if (animated) {
            finalOptsContainer.setAlpha(0f);
            finalOptsContainer.animate().alpha(1f).start();
        }
    }

    public void hide(boolean animated) {
        if (finalOptsContainer != null)
            finalOptsContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Share and close act only on the page the adapter currently shows, and only when it is a
        // PdfPageFragment.
        PdfPageFragment page = activity.getAdapter() != null && activity.getAdapter().getCurrentItem() instanceof PdfPageFragment
                ? (PdfPageFragment) activity.getAdapter().getCurrentItem() : null;
        if (item.getItemId() == ITEM_SHARE && page != null && page.getPageView() != null) {
            Bitmap bitmap = page.getPageView().captureBitmap();
            if (activity.getShareController() != null)
                activity.getShareController().shareBitmap(bitmap);
        }
        if (page != null && page.getPageView() != null)
            page.getPageView().cancelCut();
        setCutModeEnabled(false);
        return true;
    }
}
