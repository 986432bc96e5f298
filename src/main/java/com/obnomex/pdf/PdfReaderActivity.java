/*
 * Hosts a PDF reader that opens the document in the background, splits it into view pages and
 * shows them in a ViewPager through PageAdapter. PdfLoadingTask opens the renderer and builds
 * media, bookmark, search, share and tile objects. fireOnPdfLoadingFinished then builds mPages
 * from the orientation, attaches the adapter, jumps to the start page and replays any deferred
 * saved state. The renderer, tile manager, media and controllers are static, so a recreated
 * activity showing the same file path reuses them instead of loading again. setPrimaryItem tracks
 * page changes, saves the last read page, requests missing PPD pages and auto-launches HTML media.
 * finish() calls unload(), which releases the shared objects and closes the renderer on a pool
 * thread.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.BoolRes;
import app.res.DimenRes;
import app.res.IntegerRes;
import app.res.ItemIds;
import app.res.StringResources;
import app.res.ViewIds;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.interactive.android.InteractiveObjectManager;
import com.obnomex.util.TextBitmapRenderer;

import controllers.BookmarkController;
import controllers.PdfCutOutController;
import controllers.PpdProgressController;
import controllers.ShareController;
import controllers.TextSearchController;
import media.MediaLoader;
import media.PdfMedia;
import media.PdfMedia.ActionMediaItem;
import media.PdfMedia.AnnotationItem;
import media.PdfMedia.HtmlMediaItem;
import media.PdfMedia.PageLinkMediaItem;
import media.PdfMedia.UnsupportedMediaItem;
import media.PdfMedia.UnsupportedMediaItemAlt;
import media.PdfMedia.UrlMediaItem;
import media.PdfMedia.VideoMediaItem;
import pages.PageFragmentBase;
import render.BitmapRenderer;
import search.ServerTextSearch;
import search.TextSearchResult;
import tracking.PdfMediaGestureTracker;
import tracking.PdfMediaGestureTrackerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must supply the overlay methods and setupLayoutOnCreate, which has to assign mPager
 * or onCreate finishes the activity right away.
 */
public abstract class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PpdListener,

        EventListener, View.OnSystemUiVisibilityChangeListener {

    /**
     * Key for the logical page indices that onSaveInstanceState writes; onRestoreInstanceState
     * prefers it over the raw key.
     */
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";
    /**
     * Key for the raw page indices; onActivityResult also writes it into a pending restore bundle
     * when the pager is not ready yet.
     */
    public static final String EXTRA_RAW_PAGE_IDX = "rawPageIdx";
    /**
     * Key for the overlay flag; restoring only ever shows the overlay and never hides it.
     */
    public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";
    public static final String TAG = PdfReaderActivity.class.getSimpleName();

    /**
     * Shared renderer, kept across activity instances. It is set or cleared only in
     * PdfLoadingTask.onPostExecute and dropped in onDestroy when the activity is closing.
     */
    protected static BitmapRenderer mPdfLib = null;
    /**
     * Created once by the loading task when null, released in unload and set to null in onDestroy
     * while closing.
     */
    protected static TileManager mTileManager;

    /**
     * Assigned on the loading task's background thread, and may be null when neither server nor
     * local text search applies.
     */
    protected static TextSearchController mTextSearchController = null;
    /**
     * Built during loading; unload releases it and sets it to null.
     */
    protected static BookmarkController mBookmarkController = null;
    /**
     * Null in preview mode, because initShareController returns null there.
     */
    protected static ShareController mShareController = null;
    /**
     * Media annotations loaded only when getPdfHasMedia() is true; cleared when loading fails or
     * the activity closes.
     */
    protected static PdfMedia mPdfMedia = null;

    /**
     * Singleton instance. Allows accessing this Activity from other services or custom views.
     */
    private static PdfReaderActivity mInstance = null;

    /**
     * Recreated on every successful load; many methods check it for null because it does not exist
     * until loading has finished.
     */
    protected PageAdapter mAdapter;
    protected ViewPager mPager;
    /**
     * View pages in pager order, so a pager position is an index into this list. It is rebuilt on
     * each load and changed by insertPage and removePage.
     */
    protected List<PdfViewPage> mPages;
    /**
     * Created lazily by the media click and gesture handlers on their first use.
     */
    protected PdfMediaGestureTracker mPdfMediaGestureTracker;
    /**
     * Only filled when windowSoftInputAdjustResize() is true on Lollipop or later; otherwise it
     * stays null.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;

    /**
     * Thumbnail sizes read from dimension resources in onCreate and scaled up together when the
     * configured minimum width is larger.
     */
    protected int mPdfPageDoubleThumbWidth, mPdfPageThumbWidth, mPdfPageThumbHeight;
    private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
    protected int mPdfSinglePageThumbMinPixelWidth;
    protected TextBitmapRenderer mPhotoDescriptionImageRenderer;

    /**
     * Holds the running load so it is reachable while it runs; onPostExecute sets it back to null.
     */
    protected PdfLoadingTask mPdfLoadingTask = null;
    /**
     * The logical pages shown before insertPage or removePage, which notifyPagesDataChanged
     * reselects after the adapter refreshes. It is never cleared.
     */
    protected int[] mPreModificationLogicalPageIdx;
    protected PpdProgressController mPPDProgressController = null;
    protected PdfCutOutController mCutOutController = null;
    protected boolean mOverlayToggleEnabled = true;
    /**
     * Keeps trackOpeningIssue to a single successful report per activity instance.
     */
    protected boolean mOpeningIssueTracked = false;

    /**
     * Chooses portrait or landscape page splitting in fireOnPdfLoadingFinished; computed in
     * onCreate before any load completes.
     */
    protected boolean mIsPortrait = true;
    /**
     * False until fireOnPdfLoadingFinished succeeds; while false, onRestoreInstanceState parks its
     * bundle in the field below.
     */
    private boolean mIsLoaded = false;
    /**
     * Saved state that arrived before the pages existed; it is replayed once loading finishes and
     * then cleared.
     */
    private Bundle mStateToRestoreOnLoadingFinished = null;

    /**
     * Set by unload and cleared in onStart. onDestroy drops the shared statics only when it is
     * true, so a configuration change keeps the loaded document for the next instance.
     */
    protected AtomicBoolean mIsClosing = new AtomicBoolean(false);

    //methods

    public static PdfReaderActivity get(){
        // Set in onCreate and cleared in onDestroy, so callers must expect null between instances.
        return mInstance;
    }

    public static BitmapRenderer getPdfLib() {
        return mPdfLib;
    }

    /**
     * Returns the resource flag read in onCreate; when it is false, back never hides the overlay.
     */
    public boolean canDismissOverlayWithBackButton() {
        return mOverlayToggleEnabled;
    }

    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return new PdfMediaGestureTrackerImpl(this);
    }

    public void customizePdfCutOutController(PdfCutOutController pdfCutOutController) {
        // All three views come from the subclass layout, and the controller is set up even when
        // some of them are not found.
        View cutModeOverlay = findViewById(ViewIds.pdfReaderCutModeOverlay);
        View finalOptsContainer = findViewById(ViewIds.pdfCutFinalOptsContainer);
        ActionMenuView finalOptsActionMenuView = findViewById(ViewIds.pdfCutFinalOptsActionMenu);
        pdfCutOutController.setup(cutModeOverlay, finalOptsContainer, finalOptsActionMenuView);
    }

    protected boolean determineIsPortrait() {
        // Any orientation other than portrait, including square or undefined, counts as landscape
        // and leads to paired pages.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void finish() {
        // unload runs before the activity finishes, so mIsClosing is already true when onDestroy
        // decides whether to drop the shared statics.
        unload();
        super.finish();
    }

    private void fireOnCustomPageSelected(PageFragmentBase fragment, int index) {
        onCustomPageSelected(fragment, index);
    }

    //events

    private void fireOnLastPageSelected(PageFragmentBase fragment) {
        // A subclass that returns true takes over completely; otherwise only preview mode reacts,
        // by showing its dialog on the UI thread.
        if (onLastPageSelected(fragment)) {
            return;
        }

        if (isPdfPreviewMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPreviewModeDialog().show();
                }
            });
        }
    }

    private void fireOnPdfPageSelected(PdfPageFragment fragment, int position, int[] rawPageIdx,
                                       int[] logicalPageIdx, int[] logicalPageNumbers) {
        // Schedules a redraw of the newly selected fragment after a delay of 500, then notifies
        // the subclass hook before auto-launch media is checked.
        fragment.invalidateDelayed(500);
        onPdfPageSelected(fragment, position, rawPageIdx, logicalPageIdx, logicalPageNumbers);
        onPdfPageCheckAutoLaunchMedia(fragment, position, rawPageIdx, logicalPageIdx, logicalPageNumbers);

        // The last read page is stored only for non-negative issue ids, using the first raw index
        // of the visible pair.
        if (getIssueId() >= 0) {
            if (CloudBookmarkManager.get() != null) {
                CloudBookmarkManager.get().setLastReadPage(getIssueId(), rawPageIdx[0]);
            }
        }

        // request the PPD pages of the current and the following pages which are not loaded yet
        if (mPdfLib != null && mPdfLib instanceof PdfDocument && getCurrRawPageIdx() != null) {
            PdfDocument doc = (PdfDocument) mPdfLib;
            // The first half of this array holds the PPD indices of the visible raw pages, and the
            // second half those of the same number of raw pages that follow. Loaded entries become
            // -1. Example: visible raw pages [4,5] give four slots: slots 0 and 1 for raw 4 and 5,
            // and slots 2 and 3 for raw 6 and 7.
            int[] ppdPageIdx = new int[getCurrRawPageIdx().length * 2];
            boolean missingPages = false;
            int lastRawPageIdx = -1;
            for (int i = 0; i < getCurrRawPageIdx().length; i++) {
                ppdPageIdx[i] = doc.getPpdPageIdx(getCurrRawPageIdx()[i]);
                if (doc.isPpdPageLoaded(ppdPageIdx[i])) {
                    ppdPageIdx[i] = -1;
                }
                // Any slot still above -1 means at least one page must be fetched.
                if (ppdPageIdx[i] > -1) {
                    missingPages = true;
                }
                // Tracks the highest visible raw index, so the look-ahead starts after the later
                // page of a pair whatever its order in the array.
                if (getCurrRawPageIdx()[i] > lastRawPageIdx) {
                    lastRawPageIdx = getCurrRawPageIdx()[i];
                }
            }
            if (lastRawPageIdx > -1) {
                // Walks forward one raw page per remaining slot from the highest visible page.
                // Example: with highest raw page 5, the slots receive the PPD indices of raw 6 and
                // 7.
                for (int i = getCurrRawPageIdx().length; i < getCurrRawPageIdx().length * 2; i++) {
                    lastRawPageIdx++;
                    ppdPageIdx[i] = doc.getPpdPageIdx(lastRawPageIdx);
                    if (doc.isPpdPageLoaded(ppdPageIdx[i])) {
                        ppdPageIdx[i] = -1;
                    }
                    if (ppdPageIdx[i] > -1) {
                        missingPages = true;
                    }
                }
            }
            // The whole array, -1 entries included, goes to the service, and only when at least
            // one page is missing.
            if (missingPages) {
                PdfPPDService.requestPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(),
                        isSecureDownload(), ppdPageIdx);
            }
        }
    }

    /**
     * Runs on the UI thread after the background load, or directly from onCreate when a shared
     * renderer for the same path already exists.
     */
    protected void fireOnPdfLoadingFinished(boolean success) {
        // A failed load ends the activity, so subclasses see onPdfLoadingFinished only after a
        // success.
        if (!success) {
            finish();
            return;
        }
        // Portrait gives one view page per raw page; landscape may pair pages. The choice is made
        // once per load from the orientation found in onCreate.
        if (mIsPortrait) {
            mPages = pdfProcessPagesForPortrait(mPdfLib);
        } else {
            mPages = pdfProcessPagesForLandscape(mPdfLib);
        }
        // Cut mode is turned off before the new adapter replaces the old one, and the tile cache
        // is reset because its tiles belong to the previous page list.
        mCutOutController.setCutModeEnabled(false);
        mAdapter = new PageAdapter();
        mPager.setAdapter(mAdapter);
        mTileManager.reset();

        customizeTextSearch(mTextSearchController);

        if (getIntent() != null) {
            // The logical start index wins when both extras exist. Both extras are then removed so
            // a later reload does not jump back to them.
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)},
                        false);
            } else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                selectRawPageIdx(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)},
                        false);
            }
            getIntent().removeExtra("PDF_START_LOGICAL_PAGE_IDX");
            getIntent().removeExtra("PDF_START_RAW_PAGE_IDX");
            // Reports the opening after the start page was chosen, so the reported page reflects
            // that selection.
            trackOpeningIssue();
        }

        //restore state that was passed in before loading finished
        mIsLoaded = true;
        // The loaded flag is set before replaying the deferred state, so that
        // onRestoreInstanceState applies it instead of deferring it again. Saved state is applied
        // after the intent extras and therefore overrides their start page.
        if (mStateToRestoreOnLoadingFinished != null) {
            onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
            mStateToRestoreOnLoadingFinished = null;
        }

        // The overlay is refreshed now and again one second later; any throwable from the delayed
        // refresh is swallowed.
        refreshOverlayState();

        //refresh the overlay once more after a delay
        mPager.postDelayed(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                try {
                    refreshOverlayState();
                } catch (Throwable ignore) {
                }
            }
        }, 1000);

        onPdfLoadingFinished(success);
    }

    /**
     * Returns false when the path does not exist or anything throws, and onCreate then finishes. A
     * directory path also passes the exists check, which openPdf handles as a PPD document.
     */
    protected boolean firePdfLoadingStart() {
        try {
            File f = new File(getPdfFilePath());
            if (!f.exists()) {
                return false;
            }

            mPdfLoadingTask = new PdfLoadingTask();
            mPdfLoadingTask.execute(f);
            return true;

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Page numbers are inserted as text exactly as given, with no offset. Example: {3,4} uses the
     * double-page format with "3" and "4"; arrays of any other length, or null, give null.
     */
    public String formatThumbPageIdxText(int[] arr) {
        if (arr != null && arr.length == 1) {
            return getString(StringResources.pdf_singlePageFormat, "" + arr[0]);
        }
        if (arr != null && arr.length == 2) {
            return getString(StringResources.pdf_doublePageFormat, "" + arr[0], "" + arr[1]);
        }
        return null;
    }

    public PageAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Retrieves all raw pages of the currently loaded PDF document.
     *
     * @return the raw pages, or {@code null} if no PDF document is loaded.
     */
    public PdfPage[] getAllPdfRawPages() {
        return mPdfLib == null ? null : mPdfLib.getPages();
    }

    public BookmarkController getBookmarkController() {
        return mBookmarkController;
    }

    public PdfViewPage getCurrentViewPage() {
        // currentPosition is -1 until the pager first reports a primary item, so the bounds check
        // also covers the time before the first page is shown.
        if (mAdapter == null || mPages == null || mAdapter.currentPosition < 0 || mAdapter.currentPosition >= mPages.size()) {
            return null;
        }

        return mPages.get(mAdapter.currentPosition);
    }

    public WindowInsetsCompat getCurrentWindowInsets() {
        return mCurrentWindowInsets;
    }

    /**
     * Factory for the fragment displaying a PDF view page.
     *
     * @return a fragment to display the desired page.
     */
    protected PdfPageFragment getFragment(int logicalPageIdx) {
        // PageAdapter.getItem passes the pager position here for every page that is not a custom
        // page.
        return new PdfPageFragment(logicalPageIdx);
    }

    /**
     * @return the maximum heap memory the tile manager can use.
     */
    protected int getMaxAllTilesSizeBytes() {
        // Use at most 50% of the applications max heap size
        //avoid overflow.
        long heapMax = Runtime.getRuntime().maxMemory();
        heapMax = heapMax > Integer.MAX_VALUE ? Integer.MAX_VALUE : heapMax;

        // Example: a max heap of 268,435,456 bytes gives 134,217,728 after the shift; on a
        // 1080x1920 screen eight RGBA screens take 66,355,200 bytes.
        final long result = heapMax >> 1;
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        //24MB minimum
        final int minSize = 24000000;
        // 8 screens of RGBA pixels
        int oneTileSize = displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 8;

        // The largest of the three wins, so the budget is never below 24,000,000 bytes or eight
        // screens, even when that exceeds half the heap. In the example above, 134,217,728 is
        // returned.
        return Math.max(minSize, Math.max(oneTileSize, (int) result));
    }

    /**
     * Example: with a total of 134,217,728 the third is 44,739,242; with maxSingleTileMb at 100
     * the caps give min(104,857,600, 67,108,864) = 67,108,864, so 44,739,242 is returned. The
     * total budget is recomputed on each call.
     */
    protected int getMaxSingleTileSizeBytes() {
        //not greater than 1/3 for single tile, max 64mb
        return Math.min(getMaxAllTilesSizeBytes() / 3, Math.min(TileConfig.maxSingleTileMb << 20, 64 << 20));
    }

    public PdfCutOutController getPdfCutMenuController() {
        return mCutOutController;
    }

    public int getPdfDoublePageThumbWidth() {
        return mPdfPageDoubleThumbWidth;
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public List<AnnotationItem> getPdfMediaForPage(int rawPageIdx) {
        // Null when no media was loaded, which covers documents without media and failed loads.
        return mPdfMedia == null ? null : mPdfMedia.getMediaForPage(rawPageIdx);
    }

    public int getPdfPageThumbHeight() {
        return mPdfPageThumbHeight;
    }

    public int getPdfPageThumbWidth() {
        return mPdfPageThumbWidth;
    }

    public TextBitmapRenderer getPhotoDescriptionImageRenderer(AnnotationItem item) {
        // Built on the first call and returned unchanged by every later call.
        if (mPhotoDescriptionImageRenderer == null) {
            mPhotoDescriptionImageRenderer = TextBitmapRenderer.builder(
                    ItemIds.pdf_photo_description)
                    .build();
        }
        return mPhotoDescriptionImageRenderer;
    }

    public ShareController getShareController() {
        return mShareController;
    }

    public TextSearchController getTextSearch() {
        return mTextSearchController;
    }

    public TileManager getTileManager() {
        return mTileManager;
    }

    public PdfViewPage getViewPage(int position) {
        // Out-of-range positions, and calls before the pages exist, give null instead of throwing.
        if (mPages != null && position >= 0 && position < mPages.size()) {
            return mPages.get(position);
        }
        return null;
    }

    public int getViewablePageCount() {
        return mPages == null ? 0 : mPages.size();
    }

    /**
     * Called on the loading task's background thread before customizeBookmarksManager.
     */
    protected BookmarkController initBookmarksManager(BitmapRenderer pdfDoc) {
        return new BookmarkController(this);
    }

    protected PpdProgressController initPPDProgressController() {
        PpdProgressController ctrl = new PpdProgressController();

        // Each of the two progress bars is wired only if its include exists in the layout; both
        // look up their children with the same ids inside their own include.
        View ppdBar = findViewById(ViewIds.pdfReaderInclPPDBar);
        if (ppdBar != null) {
            ctrl.setupBar(ppdBar,
                    (ProgressBar) ppdBar.findViewById(ViewIds.ppdProgressBar),
                    (TextView) ppdBar.findViewById(ViewIds.ppdProgressTextView));
        }

        ppdBar = findViewById(ViewIds.pdfReaderOverlayInclPPDBar);
        if (ppdBar != null) {
            ctrl.setupOverlayBar(ppdBar,
                    (ProgressBar) ppdBar.findViewById(ViewIds.ppdProgressBar),
                    (TextView) ppdBar.findViewById(ViewIds.ppdProgressTextView));
        }
        return ctrl;
    }

    public PdfCutOutController initPdfCutOutController() {
        return new PdfCutOutController(this);
    }
    /**
     * Prepares the app-wide singleton ShareController instance. This will happen in background.
     * Overwrite this method and return null to prevent the controller from loading.
     *
     * @return a newly created ShareController instance.
     */
    protected ShareController initShareController(BitmapRenderer pdfDoc) {
        return isPdfPreviewMode() ? null : new ShareController(this);
    }

    /**
     * Prepares the app-wide singleton TextSearchController instance. This will happen in background.
     * Overwrite this method and return null to prevent the controller from loading.
     *
     * @return a newly created TextSearchController instance.
     */
    protected TextSearchController initTextSearch(BitmapRenderer pdfDoc) {
        // Server search is preferred when it is enabled and the directory has data for it. Local
        // search is used when it is enabled and the document has a text layer. Example: server
        // enabled without data and local disabled gives null, so no search controller exists.
        if (isServerTextSearchEnabled()) {
            ServerTextSearch search = new ServerTextSearch(getPdfDir(), pdfDoc);
            if (search.hasTextSearch()) {
                return new TextSearchController(this, search);
            }
            else if (isLocalTextSearchEnabled() && pdfDoc.hasTextLayer()) {
                return new TextSearchController(this, pdfDoc);
            }
        }
        else if (isLocalTextSearchEnabled() && pdfDoc.hasTextLayer()) {
            return new TextSearchController(this, pdfDoc);
        }
        return null;
    }

    /**
     * Saves the current logical page first so notifyPagesDataChanged can reselect it. index equal
     * to the size appends; a larger index inserts nothing and returns false. The pager only shows
     * the change after notifyPagesDataChanged.
     */
    public boolean insertPage(int index, PdfViewPage viewPage) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mAdapter.finishUpdate(mPager);
        if (index <= mPages.size()) {
            mPages.add(index, (viewPage));
            return true;
        }
        return false;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * notifyDataSetChanged makes the pager ask getItemPosition for each fragment, which relocates
     * fragments inside the changed mPages. The page saved before the change is then selected again
     * without animation.
     */
    public void notifyPagesDataChanged() {
        if (mAdapter == null) {
            return;
        }

        mAdapter.startUpdate(mPager);
        mAdapter.notifyDataSetChanged();
        if (mPreModificationLogicalPageIdx != null) {
            selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // the result code carries the raw page index + 1
        if (request == 1002 && result != RESULT_CANCELED) {
            // Example: result 5 selects raw page 4. RESULT_CANCELED is 0, so a zero result never
            // selects a page. If selection fails because the pages are not built yet, the index is
            // stored both as the start extra and in the pending restore bundle, with its logical
            // key removed so the raw index is used.
            int rawPageIdx = result - 1;
            if (!selectRawPageIdx(new int[]{rawPageIdx}, true)) {
                if (getIntent() != null) {
                    getIntent().putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
                }
                if (mStateToRestoreOnLoadingFinished != null) {
                    mStateToRestoreOnLoadingFinished.remove(EXTRA_LOGICAL_PAGE_IDX);
                    mStateToRestoreOnLoadingFinished.putIntArray(EXTRA_RAW_PAGE_IDX, new int[]{rawPageIdx});
                }
            }
        }
        super.onActivityResult(request, result, data);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        // Back first hides the overlay when that is allowed.
        if (canDismissOverlayWithBackButton() && isOverlayShown()) {
            hideOverlay(true);
            return;
        }

        // When the current fragment reports its tile manager ready, the press is consumed without
        // finishing.
        if (mAdapter != null && mAdapter.currentItem != null
                && mAdapter.currentItem.isTileManagerReady()) return;

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A shared renderer for a different file triggers finish(), but onCreate keeps running;
        // the later checks then neither load nor reuse it, because it is non-null and its path
        // differs.
        if (mPdfLib != null) {
            if (mPdfLib.getPath() == null || !mPdfLib.getPath().equals(getPdfFilePath())) {
                finish();
            }
        }

        mIsLoaded = false;
        mStateToRestoreOnLoadingFinished = null;

        mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(DimenRes.pdfPageDoubleThumbWidth);
        mPdfPageThumbWidth = getResources().getDimensionPixelSize(DimenRes.pdfPageThumbWidth);
        mPdfPageThumbHeight = getResources().getDimensionPixelSize(DimenRes.pdfPageThumbHeight);
        mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(IntegerRes.pdfSinglePageThumbMinPixelWidth);
        // Scales height in proportion before replacing the width, with integer division. Example:
        // width 100, height 140, minimum 150 give height 210, width 150 and double width 300.
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
            mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
            mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
            mPdfPageDoubleThumbWidth = mPdfPageThumbWidth << 1;
        }
        mOverlayToggleEnabled = getResources().getBoolean(BoolRes.pdfOverlayToggleEnabled);
        // Published before the layout is built, so views created in setupLayoutOnCreate can
        // already reach the activity through get().
        mInstance = PdfReaderActivity.this;

        if (getWindow() != null) {
            // Resize mode and the insets listener apply only on Lollipop or later; every other
            // case pans. The soft keyboard starts hidden in all branches.
            if (windowSoftInputAdjustResize()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(),
                            new OnApplyWindowInsetsListener() {
                                @Override
                                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                                    mCurrentWindowInsets = insets;
                                    return ViewCompat.onApplyWindowInsets(v, insets);
                                }
                            });
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        //in child:
        setupLayoutOnCreate();

        // setupLayoutOnCreate must assign mPager; without it the activity finishes and skips all
        // remaining setup.
        if (mPager == null) {
            finish();
            return;
        }
        // The pager does not save its own position, because the page is restored from this
        // activity's bundle once loading has finished.
        mPager.setSaveEnabled(false);

        // Orientation is fixed here, before any load completes, because fireOnPdfLoadingFinished
        // reads it to split the pages.
        mIsPortrait = determineIsPortrait();
        mPPDProgressController = initPPDProgressController();
        customizePPDProgressController(mPPDProgressController);
        // The PPD bar is disabled unless PPD mode is active.
        if (!isPPDMode()) {
            //disable by default
            mPPDProgressController.disable();
        }

        initOverlay();

        // The cut-out controller must exist before fireOnPdfLoadingFinished, which turns cut mode
        // off on it.
        mCutOutController = initPdfCutOutController();
        customizePdfCutOutController(mCutOutController);

        // Loading starts only when no renderer is shared; if the file is missing or the start
        // fails, the activity finishes.
        if (mPdfLib == null && !firePdfLoadingStart()) {
            finish();
            return;
        }

        // The reuse path finishes synchronously inside onCreate, so mIsLoaded is already true when
        // onRestoreInstanceState later runs and the state is applied immediately.
        if (mPdfLib != null && mPdfLib.getPath() != null && mPdfLib.getPath().equals(getPdfFilePath())) {
            //the same PDF is already loaded: reuse the shared instance
            fireOnPdfLoadingFinished(true);
        }
    }

    /**
     * The shared PDF resources are only dropped here when the activity is closing; the clean-up itself runs in {@link #unload()}.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so get() returns null once the instance is gone.
        mInstance = null;

        //recycle bitmaps
        try {
            // Gallery bitmaps are recycled on every destroy; any failure is ignored.
            GalleryRect r = GalleryRect.getCurrent();
            if (r != null) {
                r.recycleBitmaps();
            }
        } catch (Throwable ignored) {
        }

        // The shared statics are dropped only when unload ran after the last onStart. A
        // configuration change leaves them for the recreated activity, whose onCreate then reuses
        // the renderer.
        if (mIsClosing.get()) {
            mPdfLib = null;
            mPdfMedia = null;
            mTileManager = null;

        }
    }

    /**
     * A media was clicked
     *
     * @param mediaItems
     * @return {@code true} if the click was handled.
     */
    public boolean onPdfMediaClick(List<AnnotationItem> mediaItems) {
        //only the first item is handled
        if (mediaItems == null || mediaItems.isEmpty()) return false;

        // Returns false for a null, empty or null-first list; otherwise the result depends on the
        // item type below.
        AnnotationItem item = mediaItems.get(0);
        if (item == null) return false;

        // The tracker is created on first use and shared with onPdfMediaGestureEvent.
        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }
        // A video is tracked only when play succeeds, but the click counts as handled either way.
        if (item instanceof VideoMediaItem) {
            VideoMediaItem vItem = (VideoMediaItem) item;
            if(vItem.play(this, getText(StringResources.pdf_pick_video_player))){
                mPdfMediaGestureTracker.track(item, false);
            }

            return true;
        } else if (item instanceof UnsupportedMediaItem || item instanceof UnsupportedMediaItemAlt) {
            // Both unsupported kinds are only reported through TileConfig and count as handled.
            TileConfig.notifyUnsupported();
            return true;
        } else if (item instanceof HtmlMediaItem) {
            HtmlMediaItem hItem = (HtmlMediaItem) item;

            // Only HTML items return their launch result, so a failed launch lets the caller treat
            // the click as unhandled.
            if (PdfHTML5Activity.launchArticle(this, hItem, getPdfMedia())) {
                mPdfMediaGestureTracker.track(item, true);
                return true;
            }

            return false;
        } else if (item instanceof ActionMediaItem) {
            ActionMediaItem aItem = (ActionMediaItem) item;
            // The action is tracked only when perform succeeds, and the click is handled either
            // way.
            if (aItem.perform(this)) {
                mPdfMediaGestureTracker.track(item, false);
            }
            return true;
        } else if (item instanceof PageLinkMediaItem) {
            PageLinkMediaItem pItem = (PageLinkMediaItem) item;

            // Page links jump without animation through the logical-index search, which skips
            // custom pages.
            selectLogicalPageIdx(new int[]{pItem.getPageIndex()}, false);

            mPdfMediaGestureTracker.track(item, true);

            return true;
        } else if (item instanceof UrlMediaItem) {
            UrlMediaItem uItem = (UrlMediaItem) item;
            // A failure to open the URL, such as no app for the intent, is swallowed and neither
            // tracked nor reported, yet still returns true.
            try {
                openUrlInBrowser(uItem.getUrl());
                mPdfMediaGestureTracker.track(item, false);
            } catch (Throwable ignored) {
            }
            return true;
        }
        // Any other annotation type is left unhandled.
        return false;
    }

    /**
     * Generic gesture event.
     * Passes the gesture to the gesture tracker for each media item until one handles it.
     *
     * @param mediaItems
     * @param mode
     * @return {@code true} if the gesture was handled.
     */
    public boolean onPdfMediaGestureEvent(List<AnnotationItem> mediaItems, String mode) {
        // Items are offered in list order and the first one the tracker accepts stops the loop; an
        // empty list gives false.
        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }
        for (AnnotationItem item : mediaItems) {
            if (mPdfMediaGestureTracker.onGesture(item, mode)) {
                return true;
            }
        }
        return false;
    }

    protected boolean onPdfPageCheckAutoLaunchMedia(PdfPageFragment fragment, int position, int[] rawPageIdx,
                                                    int[] logicalPageIdx, int[] logicalPageNumbers) {
        // Checks every visible raw page in order and launches only the first HTML item found,
        // returning that launch's result; the remaining items are ignored. Runs on each page
        // change from fireOnPdfPageSelected.
        for (int i = 0, m = rawPageIdx.length; i < m; i++) {
            List<AnnotationItem> media = fragment.getMediaForPage(rawPageIdx[i]);
            if (media != null) {
                for (int j = 0, l = media.size(); j < l; j++) {
                    AnnotationItem item = media.get(j);
                    if (item instanceof HtmlMediaItem) {
                        return PdfHTML5Activity.launchArticle(this, (HtmlMediaItem) item, getPdfMedia());
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //wait for pdf loading finished before restoring state
        if (!mIsLoaded) {
            mStateToRestoreOnLoadingFinished = savedInstanceState;
            return;
        }
        // Logical indices take precedence, and raw indices are used only when no logical array was
        // saved.
        int[] logicalPageIdx = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
        int[] rawPageIdx = savedInstanceState.getIntArray(EXTRA_RAW_PAGE_IDX);
        if (logicalPageIdx != null) {
            selectLogicalPageIdx(logicalPageIdx, false);
        } else if (rawPageIdx != null) {
            selectRawPageIdx(rawPageIdx, false);
        }

        // A saved visible overlay is reopened without animation; a saved hidden one leaves the
        // current overlay state alone.
        if (savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false)) {
            showOverlay(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These three ids are the ones uiEvent handles; events that arrive while the activity is
        // not resumed are ignored there.
        EventPoster.register("evCloudBookmarksUpdated", this);
        EventPoster.register("evThumbSelected", this);
        EventPoster.register("evSearchResultSelected", this);
        // System UI visibility changes drive the overlay through onSystemUiVisibilityChange.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both index kinds are saved so restoring can fall back to raw indices when the logical
        // array is null.
        outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
        outState.putIntArray(EXTRA_RAW_PAGE_IDX, getCurrRawPageIdx());
        outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cleared on every start, so onDestroy keeps the shared statics unless unload runs again
        // after this point.
        mIsClosing.set(false);

        // Paired with the shutdown in onStop, so bookmark syncing runs only while the activity is
        // started.
        CloudBookmarkManager.init();

        if (isPPDMode()) {
            // The receiver returned here is kept so onStop can unregister it; the download starts
            // on every start while in PPD mode.
            mPPDBroadcastReceiver = PdfPPDService.registerPpdReceiver(this, getPdfFile(), this);
            PdfPPDService.startDownload(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(),
                    isSecureDownload(), true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        CloudBookmarkManager.get().shutdown();

        // The receiver exists only in PPD mode, and it is set to null after unregistering so
        // repeated stops do not unregister it twice.
        if (mPPDBroadcastReceiver != null) {
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A cleared fullscreen flag means the status bar is visible, which shows the overlay;
        // otherwise it is hidden, animated in both cases.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            //status bar visible
            showOverlay(true);
        } else {
            hideOverlay(true);
        }
    }

    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Android throws ActivityNotFoundException here when no app can view the URI;
        // onPdfMediaClick catches it.
        startActivity(intent);
    }

    protected List<PdfViewPage> pdfProcessPagesForLandscape(BitmapRenderer lib) {
        List<PdfViewPage> results = new ArrayList<PdfViewPage>();
        PdfViewPage viewPage;

        // Pages are visited in raw order, and each view page starts at the last logical page of
        // the previous one, so logical numbering stays continuous across pairs.
        int count = lib.getPageCount();

        int logicalPageIdx = 0;
        for (int i = 0; i < count; i++) {
            PdfPage rawPage = lib.getPage(i);
            // When getPdfLandscape50Zoom() is true, landscape shows one raw page per view page,
            // just like portrait.
            if (getPdfLandscape50Zoom()) {
                results.add(viewPage = new PdfViewPage(rawPage, logicalPageIdx));
                logicalPageIdx = viewPage.getLastLogicalPage();
                continue;
            }

            //showing the first and the last page always as single landscape page
            if (rawPage.isSinglePage() || i == 0 || i == count - 1) {
                results.add(viewPage = new PdfViewPage(rawPage, logicalPageIdx));
                logicalPageIdx = viewPage.getLastLogicalPage();
                continue;
            }

            if (i < count - 1) {
                // Pairing depends on the next page's orientation only, not on whether the current
                // page is portrait.
                PdfPage nextRawPage = lib.getPage(i + 1);

                // A page pairs with the next raw page only when the next one reports portrait.
                // The i++ skips the page already used in the pair. For example, six pages that are
                // neither single nor pairing-blocked give [0], [1,2], [3,4], [5].
                if (nextRawPage.isPortrait()) {
                    results.add(viewPage = new PdfViewPage(rawPage, nextRawPage, logicalPageIdx));
                    logicalPageIdx = viewPage.getLastLogicalPage();
                    i++;
                } else {
                    results.add(viewPage = new PdfViewPage(rawPage, logicalPageIdx));
                    logicalPageIdx = viewPage.getLastLogicalPage();
                }
            }
        }

        return results;
    }

    /**
     * One view page per raw page, with each starting at the previous page's last logical page.
     */
    protected List<PdfViewPage> pdfProcessPagesForPortrait(BitmapRenderer lib) {
        List<PdfViewPage> results = new ArrayList<PdfViewPage>();
        PdfViewPage viewPage;

        int logicalPageIdx = 0;
        for (int i = 0; i < lib.getPageCount(); i++) {
            results.add(viewPage = new PdfViewPage(lib.getPage(i), logicalPageIdx));
            logicalPageIdx = viewPage.getLastLogicalPage();
        }

        return results;
    }

    @SuppressWarnings("ConstantConditions")
    public void postInvalidate(final int delay) {
        if (mPager != null) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.currentItem.invalidateDelayed(delay);
                    } catch (Throwable ignore) {
                    }
                }
            }, delay);
        }
    }

    @Override
    public void ppdPagePdfReady(int ppdPage, int rawPageIdx, final boolean[] enabled) {
        if (mPdfLib != null && mPdfLib instanceof PdfDocument) {
            ((PdfDocument) mPdfLib).setPagesEnabled(enabled);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // lastEnabled is the 1-based index of the last enabled page. Example:
                // {true,false,true,false} gives lastEnabled 3 and countEnabled 2; with nothing
                // enabled it stays 1 with a count of 0.
                int lastEnabled = 1;
                int countEnabled = 0;
                for (int i = 0, m = enabled.length; i < m; i++) {
                    if (enabled[i]) {
                        lastEnabled = i+1;
                        countEnabled++;
                    }
                }
                if (mPPDProgressController != null) {
                    mPPDProgressController.update(isOverlayShown(), enabled.length, lastEnabled, countEnabled);
                }
                if (isOverlayShown()) {
                    notifyOverlayDataSetChanged();
                }
            }
        });

        // This redraw check runs on the calling thread. It invalidates the current page view only
        // if the finished raw page is one of the visible ones.
        if (getCurrRawPageIdx() != null) {
            //redraw the current page if it became available
            for (int i = 0; i < getCurrRawPageIdx().length; i++) {
                if (rawPageIdx == getCurrRawPageIdx()[i] && getAdapter() != null &&
                        getAdapter().getCurrentItem() instanceof PdfPageFragment) {
                    PdfPageFragment fragment = (PdfPageFragment) getAdapter().getCurrentItem();
                    if (fragment.getPageView() != null) {
                        fragment.getPageView().invalidate();
                    }
                }
            }
        }
    }

    /**
     * Records the current logical page for notifyPagesDataChanged, which must follow for the pager
     * to reflect the removal.
     */
    public void removePage(PdfViewPage viewPage) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mPages.remove(viewPage);
    }

    /**
     * The argument is used as a position in mPages; positions out of range are ignored.
     */
    public void removePage(int logicalPageIndex) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        if (logicalPageIndex >= 0 && logicalPageIndex < mPages.size()) {
            mPages.remove(logicalPageIndex);
        }
    }

    /**
     * Returns false when the pages are not built yet or nothing matches; onActivityResult relies
     * on that to defer the jump. A match sets the current index fields before moving the pager.
     */
    public boolean selectLogicalPageIdx(int[] arr, boolean smoothScroll) {
        if (mPages == null || mPages.size() == 0) {
            return false;
        }

        // A single index matches the first non-custom view page that contains it. Example: with
        // pages [0],[1,2],[3,4], {2} selects position 1.
        if (arr.length == 1) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage()) {
                    continue;
                }
                int[] logPageIdx = vp.getLogicalPageIdx();

                if (logPageIdx.length == 1 && logPageIdx[0] == arr[0]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if (logPageIdx.length == 2 && (logPageIdx[0] == arr[0] || logPageIdx[1] == arr[0])) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        } else if (arr.length == 2) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage()) {
                    continue;
                }
                int[] logPageIdx = vp.getLogicalPageIdx();

                if (logPageIdx.length == 1 && logPageIdx[0] == arr[1]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if (logPageIdx.length == 2 && (logPageIdx[0] == arr[1] || logPageIdx[1] == arr[1])) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        } else if (arr[0] == -1000) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage() && Arrays.equals(arr, vp.getLogicalPageIdx())) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors selectLogicalPageIdx but compares raw page indices. Thumbnail and search-result
     * events, activity results and restored state use it.
     */
    public boolean selectRawPageIdx(int[] arr, boolean smoothScroll) {
        if (mPages == null || mPages.size() == 0) {
            return false;
        }

        if (arr.length == 1) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage()) {
                    continue;
                }
                int[] rawPageIdx = vp.getRawPageIdx();

                if (rawPageIdx.length == 1 && rawPageIdx[0] == arr[0]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if (rawPageIdx.length == 2 && (rawPageIdx[0] == arr[0] || rawPageIdx[1] == arr[0])) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        } else if (arr.length == 2) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage()) {
                    continue;
                }
                int[] rawPageIdx = vp.getRawPageIdx();

                if (rawPageIdx.length == 1 && rawPageIdx[0] == arr[1]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
                if (rawPageIdx.length == 2 && (rawPageIdx[0] == arr[1] || rawPageIdx[1] == arr[1])) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        } else if (arr[0] == -1000) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage() && Arrays.equals(arr, vp.getRawPageIdx())) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, smoothScroll);
                    return true;
                }
            }
        }
        return false;
    }

    protected void trackOpeningIssue() {
        if (mOpeningIssueTracked) return;
        try {
            // The reported page is the raw index plus one. When no current page exists the
            // throwable is swallowed and the flag stays false, so a later call may report it.
            int idx = getCurrRawPageIdx()[0];
            App.getInstance().getConnectivityMonitor().trackIssueOpened(getIssueId(), getGroupId(),
                    (idx+1), "pdf");
            mOpeningIssueTracked = true;
        } catch (Throwable ignore) {
        }
    }
    //events

    @Override
    public boolean uiEvent(String id, Object val) {
        // Returns true for every id while resumed, including ids it does not act on.
        if (!isResumedAux()) {
            return false;
        }
        if (id.equals("evCloudBookmarksUpdated")) {
            if (isOverlayShown()) {
                refreshOverlayState();
            }
        } else if (id.equals("evThumbSelected") && val instanceof PdfPage) {
            PdfPage page = (PdfPage) val;
            // Thumbnail picks scroll smoothly to the thumbnail's raw page.
            selectRawPageIdx(new int[]{page.getIndex()}, true);
        } else if (id.equals("evSearchResultSelected") && val instanceof TextSearchResult) {
            TextSearchResult tsr = (TextSearchResult) val;
            // Search results also scroll smoothly, and then hide the overlay so the hit is
            // visible.
            selectRawPageIdx(new int[]{tsr.getPage().getIndex()}, true);
            hideOverlay(true);
        }
        return true;
    }

    public void unload() {
        // Marked as closing first so onDestroy drops the shared statics even if a later step
        // fails.
        mIsClosing.set(true);
        // A throwable anywhere in this block is printed and skips its remaining steps, but the
        // tile manager and renderer below are still released.
        try {
            if (mBookmarkController != null) {
                mBookmarkController.release();
            }
            mBookmarkController = null;
            if (mTextSearchController != null) {
                mTextSearchController.close();
            }
            mTextSearchController = null;

            //reset layer data
            GalleryRect.reset();

            //store the last read page before the pdf is closed
            if (CloudBookmarkManager.get() != null) {
                // The last read page is stored before the renderer closes, using the first visible
                // raw index, and the manager is shut down afterwards.
                CloudBookmarkManager.get().setLastReadPage(getIssueId(), getCurrRawPageIdx()[0]);
                CloudBookmarkManager.get().shutdown();
            }
            InteractiveObjectManager.getInstance().close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (mTileManager != null) {
            mTileManager.release();
        }

        if (mPdfLib != null) {

            // The renderer is captured in a local, so onDestroy can set the static to null while
            // the pool thread is still closing it.
            final BitmapRenderer lib = mPdfLib;

            Runnable pdfLibCloser = new Runnable() {
                @Override
                public void run() {
                    String name = lib.getPath();
                    try {
                        lib.close(false);
                        App.logInfo(TAG, "PdfLib closed: " + name);
                    } catch (Throwable t) {
                        App.logErrorException(TAG, "PdfLib closing failed: " + name, t);
                    }
                    // onUnload runs on the pool thread after the close attempt, whether or not the
                    // close succeeded.
                    onUnload();
                }
            };

            App.getInstance().getThreadPool().execute(pdfLibCloser);
        }
    }

    /**
     * Gesture: 2 finger tap.
     *
     * @return {@code true} if the gesture was already handled here.
     */
    public boolean pdfView2FingerTapOverride(final PdfView view) {
        return false;
    }

    /**
     * Gesture: long press.
     *
     * @param cutModeView unused.
     * @return {@code false} to signal that long press is still to be handled normally, {@code true} if long press event was already handled and/or reaction to it shouldn't occur. Default is {@code false}.
     */
    public boolean pdfViewLongPressOverride(final PdfView cutModeView) {
        return false;
    }

    /**
     * @return {@code true} if the window should use {@code android:windowSoftInputMode="adjustResize"} and keep track of the window insets. Default is false.
     */
    public boolean windowSoftInputAdjustResize() {
        return false;
    }

    /**
     * Called on the loading task's background thread right after the bookmark controller is
     * stored.
     */
    protected void customizeBookmarksManager(BookmarkController mgr) {

    }

    protected void customizePPDProgressController(PpdProgressController controller) {

    }

    /**
     * Called on the background thread and receives null in preview mode or when
     * initShareController returns null.
     */
    protected void customizeShareController(ShareController controller) {
    }

    /**
     * Called on the UI thread from fireOnPdfLoadingFinished, and may receive null when no search
     * applies.
     */
    protected void customizeTextSearch(TextSearchController controller) {
    }

    public void drawRichMediaRectDecoration(Canvas canvas, AnnotationItem item, RectF rect, float offsetUnit) {
    }

    /**
     * The adapter uses this for every custom view page; whatever is returned becomes the pager's
     * fragment at that position.
     */
    protected PageFragmentBase getCustomFragment(int position, PdfViewPage vp) {
        return null;
    }

    public abstract void hideOverlay(boolean animated);

    /**
     * Called from onCreate after the PPD progress controller is set up and before the cut-out
     * controller and loading.
     */
    protected abstract void initOverlay();

    public abstract boolean isOverlayShown();

    public abstract void notifyOverlayDataSetChanged();

    protected void onCustomPageSelected(PageFragmentBase fragment, int index) {
    }

    /**
     * Override this method to react when last page was selected.
     *
     * @param fragment
     * @return {@code true} if last page logic was completely handled. Otherwise (default), dialog will be shown if PDF was loaded in preview mode.
     */
    protected boolean onLastPageSelected(PageFragmentBase fragment) {
        return false;
    }

    /**
     * Only reached after a successful load, so success is always true here.
     */
    protected void onPdfLoadingFinished(boolean success) {
    }

    protected void onPdfPageSelected(PdfPageFragment fragment, int position, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNumbers) {

    }

    /**
     * Runs on a thread-pool thread after the renderer close attempt, not on the UI thread.
     */
    protected void onUnload() {
    }

    public abstract void refreshOverlayState();

    /**
     * Must inflate the layout and assign mPager; a null pager makes onCreate finish.
     */
    protected abstract void setupLayoutOnCreate();

    public abstract void showOverlay(boolean animated);

    /**
     * Loads the PDF document file in background, then initializes the media and the static managers: BookmarkController, TextSearchController, ShareController, TileManager.
     */
    public class PdfLoadingTask extends AsyncTask<File, Void, Boolean> {
        /**
         * Holds the opened renderer until onPostExecute publishes it on the UI thread.
         */
        BitmapRenderer pdfLib = null;

        @Override
        protected Boolean doInBackground(File... files) {
            try {
                if ((pdfLib = openPdf(files[0])) == null) {
                    return false;
                }

                // Media is loaded from the renderer's file, after making sure its parent directory
                // exists.
                if (getPdfHasMedia()) {
                    MediaLoader.ensureDir(pdfLib.getFile().getParentFile());
                    mPdfMedia = MediaLoader.load(pdfLib.getFile());
                }
                BookmarkController bookmarkController = initBookmarksManager(pdfLib);
                mBookmarkController = bookmarkController;
                customizeBookmarksManager(bookmarkController);
                mTextSearchController = initTextSearch(pdfLib);
                ShareController ctrl = initShareController(pdfLib);
                mShareController = ctrl;
                customizeShareController(ctrl);
                // An existing tile manager is kept across loads, and fireOnPdfLoadingFinished
                // resets its contents.
                if (mTileManager == null) {
                    mTileManager = new TileManager(getPdfDir(), getMaxAllTilesSizeBytes(),
                            getMaxSingleTileSizeBytes());
                }
            } catch (Throwable ignore) {
                // On any throwable the renderer is closed and false is returned; statics assigned
                // before the failure keep their values.
                if (pdfLib != null) {
                    try {
                        pdfLib.close(false);
                    } catch (Throwable ignored) {
                    }
                    pdfLib = null;
                }
                return false;
            }

            return true;
        }

        protected BitmapRenderer openPdf(File file) throws Throwable {
            // A directory path opens as a PdfDocument only when a PPD zip template exists, and it
            // starts the PPD download immediately. That is the only path producing the PdfDocument
            // that the PPD checks elsewhere expect.
            if(file.isDirectory() && getPPDZipUrlTemplate() != null){
                BitmapRenderer lib = new PdfDocument(file);
                if (!lib.open()) {
                    return null;
                }

                PdfPPDService.startDownload(PdfReaderActivity.this,
                        getPdfFile(),
                        getPPDAkamaiZipUrlTemplate(),
                        getPPDZipUrlTemplate(),
                        isSecureDownload(),
                        true);

                return lib;
            }

            // Every other case opens the path with PDFCore using TileConfig.pdfFlags; a failed
            // open returns null, which makes the task report failure.
            BitmapRenderer lib = new PDFCore(file.getAbsolutePath(), TileConfig.pdfFlags);

            if (!lib.open()) {
                return null;
            }

            return lib;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The renderer becomes shared only on success. On failure both the renderer and
                // media statics are cleared before the finish handler closes the activity.
                mPdfLib = pdfLib;
            } else {
                mPdfLib = null;
                mPdfMedia = null;
            }

            fireOnPdfLoadingFinished(success);

            // Cleared after the finish handler so the task stays reachable for its whole run.
            mPdfLoadingTask = null;
        }
    }

    public class PageAdapter extends FragmentStatePagerAdapter {
        /**
         * Stays -1 until the pager first reports a primary item, which getCurrentViewPage treats
         * as no current page.
         */
        int currentPosition = -1;
        PageFragmentBase currentItem;

        public PageAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Custom view pages get their fragment from getCustomFragment; all others from
            // getFragment with the position.
            PdfViewPage vp = mPages.get(position);
            if (vp.isCustomPage()) {
                return getCustomFragment(position, vp);
            } else {
                return getFragment(position);
            }
        }

        public PageFragmentBase getCurrentItem() {
            return currentItem;
        }

        @Override
        public int getCount() {
            return getViewablePageCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Lets each fragment find its new place in mPages after a data change; objects that
            // are not PageFragmentBase get POSITION_NONE and are removed.
            if (object instanceof PageFragmentBase) {
                return ((PageFragmentBase) object).findPosition(mPages);
            }
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly for the same page, so the selection events
            // below fire only when the position actually changes. The current index fields are
            // refreshed on every call.
            boolean posChanged = currentPosition != position;
            currentPosition = position;
            PageFragmentBase previousItem = currentItem;
            currentItem = (PageFragmentBase) object;
            if (object instanceof PdfPageFragment) {
                PdfPageFragment fragment = (PdfPageFragment) object;
                if (fragment.getVisiblePage() != null) {
                    mCurrRawPagesIdx = fragment.getVisiblePage().getRawPageIdx();
                    mCurrLogicalPagesIdx = fragment.getVisiblePage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = fragment.getVisiblePage().getLogicalPageNo();
                }
                if (posChanged) {
                    fireOnPdfPageSelected(fragment, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(),
                            getCurrLogicalPageNo());
                }
            } else {
                // Custom pages update the current index fields from their view page, when one
                // exists, instead of from a visible page.
                if (currentItem.getViewPage() != null) {
                    mCurrRawPagesIdx = currentItem.getViewPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = currentItem.getViewPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = currentItem.getViewPage().getLogicalPageNo();
                }
                if (posChanged) {
                    fireOnCustomPageSelected(currentItem, position);
                }
            }
            if (posChanged) {
                // The previous and new fragments are each invalidated with respect to the other
                // whenever the position changes.
                if (previousItem != null) {
                    previousItem.invalidateForPage(currentItem);
                }
                if (currentItem != null) {
                    currentItem.invalidateDelayedForPage(previousItem);
                }
                // Reaching the last position fires the last-page handling, which can show the
                // preview dialog.
                if (position >= getCount() - 1) {
                    fireOnLastPageSelected(currentItem);
                }
            }
        }
    }
}
