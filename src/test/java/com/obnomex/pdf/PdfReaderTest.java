/*
 * Checks the PDF reader under Robolectric with native graphics at xxhdpi. Each test opens a
 * downloaded issue through open(), then drives the pager, the overlay, gestures or the overview
 * activity. It then checks what is drawn or which pages are current. Drawn output is judged by
 * counting pixels of the head colour in one screen column, so a zoom shows as a taller band. Page
 * positions come as raw PDF page indices and as logical page indices, and several asserts pin how
 * one maps to the other.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfViewPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.res.ViewIds;
import pdf.glide.loader.PdfUriLoader;
import testutil.AppScreens;
import testutil.Epaper;
import testutil.TestApp;

/**
 * The PDF reader as a host starts it for a downloaded issue: pages drawn by the renderer through
 * the tile manager, paging, zoom, the page-by-page download with its bar, the page overview, and
 * how raw pages map to the logical pages shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class PdfReaderTest extends AppScreens {

    /**
     * RGB of the page head with no alpha byte, compared through Epaper.near rather than for exact
     * equality.
     */
    static final int GREEN = 0x2e7d32;

    @After
    public void closeReaders() {
        // Runs after every test, so a reader left open by one test is not seen by the next.
        Epaper.closeReaders();
    }

    static DefaultPdfReaderActivity open(int id) throws Exception {
        // The issue is downloaded before its reader intent is built, because the intent is made
        // from the download's folder.
        start(false);
        return Epaper.openPdf(Epaper.pdfIntent(id, Epaper.download(id).getFolder())).get();
    }

    /** Rows of the picture's column x in the colour (the page head's height on screen). */
    static int rowsOf(Bitmap picture, int x, int rgb) {
        // Counts every matching pixel in the column, top to bottom, whether or not they touch. Any
        // other pixel of the colour in that column adds to the count, and a column without the
        // colour gives 0.
        int rows = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            if (Epaper.near(picture.getPixel(x, y), rgb)) rows++;
        }
        return rows;
    }

    static PdfPageFragment page(DefaultPdfReaderActivity reader) {
        // The cast throws ClassCastException if the adapter's current item is some other kind of
        // fragment.
        return (PdfPageFragment) reader.getAdapter().getCurrentItem();
    }

    static MotionEvent at(float x, float y) {
        // A lone ACTION_DOWN at (x, y) in view pixels, with down time and event time both now. The
        // tests hand it straight to the page view's gesture callbacks, so no full touch sequence
        // is needed.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void readsTheIssueTurnsAPageAndZoomsIn() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        assertEquals(6, reader.getViewablePageCount());
        // the page head, drawn by the renderer: 44 of 595 points on a page 1080 px wide
        Bitmap shown = Epaper.drawUntil(reader, 1000, 250, GREEN);
        int head = rowsOf(shown, 1000, GREEN);
        // The head's band must lie between 100 and 125 pixel rows, and the message carries the
        // measured count.
        assertTrue(String.valueOf(head), head > 100 && head < 125);
        reader.showOverlay(false);
        assertEquals("Fürther Tagblatt 14.03.2025 · Seite 1",
                ((TextView) reader.findViewById(ViewIds.pdfOverlayTopBarTitleTextView)).getText().toString());
        // The overlay is hidden again before paging so that the later draws show the page.
        reader.hideOverlay(false);

        // The false argument jumps without a scroll animation, so one draw is enough before
        // checking raw page 1.
        reader.mPager.setCurrentItem(1, false);
        Epaper.draw(reader);
        assertArrayEquals(new int[]{1}, reader.getCurrRawPageIdx());
        // The tap is at x 540, half of the 1080 px width, and y 250, the spot where the head was
        // found.
        page(reader).getPageView().onDoubleTap(at(540, 250));
        // Redraws every 100 ms until the band reaches 1.3 times its unzoomed height or 20 s pass.
        // For example, a head of 110 rows needs 143. The assert afterwards fails with both counts
        // if time ran out.
        long end = System.currentTimeMillis() + 20000;
        int zoomed;
        do {
            Thread.sleep(100);
            zoomed = rowsOf(Epaper.draw(reader), 1000, GREEN);
        } while (zoomed < 1.3 * head && System.currentTimeMillis() < end);
        assertTrue(zoomed + " of " + head, zoomed >= 1.3 * head);
    }

    @Test
    public void aPageByPageIssueShowsItsBarUntilAllPagesAreThere() throws Exception {
        DefaultPdfReaderActivity reader = open(1101);
        // the spread (raw page 2) takes two logical pages
        assertEquals(5, reader.getViewablePageCount());
        // View page 2 covers logical pages 2 and 3, so logical numbering runs one ahead of raw
        // from there on.
        assertArrayEquals(new int[]{2, 3}, reader.getViewPage(2).getLogicalPageIdx());
        Epaper.runPageService();
        View bar = reader.findViewById(ViewIds.pdfReaderInclPPDBar);
        TextView count = bar.findViewById(ViewIds.ppdProgressTextView);
        // Polls up to 20 s for the bar's count to read 5/5, one per raw page; only then is the bar
        // expected to be gone.
        TestApp.idleUntil(() -> "5/5".equals(count.getText().toString()), 20000);
        assertEquals(View.GONE, bar.getVisibility());

        // Item 4 is the last of the five view pages. Here each one holds a single raw page, so its
        // raw index equals the item.
        reader.mPager.setCurrentItem(4, false);
        Epaper.drawUntil(reader, 1000, 250, 0x1f4e8c);
        assertArrayEquals(new int[]{4}, reader.getCurrRawPageIdx());
    }

    @Test
    public void thePageOverviewShowsThumbnailsAndOpensThePagePicked() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        // The overview is started for a result, so the test builds it by hand from the intent the
        // shadow recorded.
        reader.layoutOpenIndex(null);
        Intent index = shadowOf(reader).getNextStartedActivityForResult().intent;
        PdfIndexActivity overview = Robolectric.buildActivity(PdfIndexActivity.class, index).setup().get();
        RecyclerView grid = overview.findViewById(ViewIds.pdfIndexRecyclerView);
        TestApp.idleUntil(() -> {
            // Each poll draws the overview so that the grid binds. The poll is done when there are
            // six rows and the sixth thumbnail has a picture.
            Epaper.draw(overview);
            return grid.getChildCount() == 6
                    && ((ImageView) grid.getChildAt(5).findViewById(ViewIds.pdfOThumbSinglePageImage)).getDrawable() != null;
        }, 20000);
        // Labels are 1-based, so child 3 reads Seite 4.
        assertEquals("Seite 4", ((TextView) grid.getChildAt(3).findViewById(ViewIds.pdfOThumbPageNoTextView)).getText().toString());

        grid.getChildAt(3).performClick();
        TestApp.idleUntil(overview::isFinishing, 5000);
        // The overview's result code is handed back by hand with null data, and the reader then
        // shows raw page 3, the child clicked.
        shadowOf(reader).receiveResult(index, shadowOf(overview).getResultCode(), null);
        assertArrayEquals(new int[]{3}, reader.getCurrRawPageIdx());
        // Glide knows the app module's loader of "pdf://" page pictures
        assertTrue(Glide.get(App.getInstance()).getRegistry().getModelLoaders("pdf://thumb/1201/0/fit:200:280/full").stream()
                .anyMatch(l -> l instanceof PdfUriLoader));
    }

    @Test
    @Config(qualifiers = "+land")
    public void inLandscapeTallPagesPairUpAndASpreadStandsAlone() throws Exception {
        DefaultPdfReaderActivity reader = open(2001);
        List<String> raw = new ArrayList<>(), logical = new ArrayList<>();
        for (int i = 0; i < reader.getViewablePageCount(); i++) {
            PdfViewPage vp = reader.getViewPage(i);
            raw.add(java.util.Arrays.toString(vp.getRawPageIdx()));
            logical.add(java.util.Arrays.toString(vp.getLogicalPageIdx()));
        }
        // the first and last pages stand alone, the spread (raw 2) too, the rest pair up
        assertEquals("[[0], [1], [2], [3, 4], [5]]", raw.toString());
        // From the spread on, logical runs one ahead of raw: raw [3, 4] shows logical [4, 5], and
        // raw 5 shows logical 6.
        assertEquals("[[0], [1], [2, 3], [4, 5], [6]]", logical.toString());

        // Logical page 5 sits in the pair of raw 3 and 4, and raw 2 is the spread covering logical
        // 2 and 3. The page numbers are those logical indices plus one.
        assertTrue(reader.selectLogicalPageIdx(new int[]{5}, false));
        assertArrayEquals(new int[]{3, 4}, reader.getCurrRawPageIdx());
        assertTrue(reader.selectRawPageIdx(new int[]{2}, false));
        assertArrayEquals(new int[]{2, 3}, reader.getCurrLogicalPageIdx());
        assertArrayEquals(new int[]{3, 4}, reader.getCurrLogicalPageNo());
    }
}
