/*
 * Drives the reader's tools on issue 1201 with PdfReaderTest's open, page and at helpers. One test
 * taps into the crossword and types, then closes and reopens the reader and reads the cells back.
 * Another searches from the overlay and follows the hit, and a third long-presses to enter cut
 * mode and sends the cut picture to a chooser. State is read from the interactive object manager,
 * the list adapter and the started intents, not from pixels. Pages are drawn only where a gesture
 * needs them laid out first.
 */
package com.obnomex.pdf;

import static com.obnomex.pdf.PdfReaderTest.at;
import static com.obnomex.pdf.PdfReaderTest.open;
import static com.obnomex.pdf.PdfReaderTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.android.InteractiveObjectManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

import app.res.ViewIds;
import crossword.CrosswordGrid;
import testutil.AppScreens;
import testutil.Epaper;
import testutil.TestApp;

/**
 * What the reader offers on a page: the crossword, the search in the issue, cutting out part of
 * a page and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class PdfReaderToolsTest extends AppScreens {

    @After
    public void closeReaders() {
        Epaper.closeReaders();
    }

    private static CrosswordGrid crossword() throws InterruptedException {
        // Polls up to 10 s for page 4's interactive objects, then casts the first one to
        // CrosswordGrid; that cast holds only while the grid is that page's first object.
        TestApp.idleUntil(() -> InteractiveObjectManager.getInstance().getPageObjects(4) != null, 10000);
        return (CrosswordGrid) InteractiveObjectManager.getInstance().getPageObjects(4).objects.get(0);
    }

    @Test
    public void lettersTypedIntoTheCrosswordAreKeptForTheNextReading() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        // Pager item 4 is the page whose objects crossword() reads.
        reader.mPager.setCurrentItem(4, false);
        Epaper.drawUntil(reader, 1000, 250, PdfReaderTest.GREEN);
        CrosswordGrid grid = crossword();
        Epaper.draw(reader);
        // the grid's first cell (60 + 15, 330 + 15 points) on a page 1080 px wide from y 195
        float scale = 1080f / 420;
        PdfView view = page(reader).getPageView();
        view.onSingleTapConfirmed(at(75 * scale, 195 + 345 * scale));
        // the crossword's input field lies over the page view
        EditText edit = null;
        // Keeps the last EditText child. If there is none, edit stays null and the append below
        // throws.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EditText) edit = (EditText) view.getChildAt(i);
        }
        edit.append("r");
        edit.append("e");
        // The typed lower-case letters are stored upper case, each in the next cell of the run.
        assertEquals("R", grid.getCells()[0][0].getContent());
        assertEquals("E", grid.getCells()[0][1].getContent());

        // closing the reader saves the grid's state
        Intent intent = reader.getIntent();
        Epaper.closeReaders();
        File states = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "interactiveObjectsState");
        // Waits up to 5 s for exactly one state file before reopening, so the new reader cannot
        // start before the grid's state is written.
        TestApp.idleUntil(() -> states.list() != null && states.list().length == 1, 5000);
        Epaper.openPdf(intent);
        ((DefaultPdfReaderActivity) PdfReaderActivity.get()).mPager.setCurrentItem(4, false);
        // crossword() polls again, this time for the reopened reader's page 4 objects.
        assertEquals("R", crossword().getCells()[0][0].getContent());
        assertEquals("E", crossword().getCells()[0][1].getContent());

        // on the next reading, a delete in the blank cell after the "E" moves back and clears it
        DefaultPdfReaderActivity again = (DefaultPdfReaderActivity) PdfReaderActivity.get();
        Epaper.drawUntil(again, 1000, 250, PdfReaderTest.GREEN);
        Epaper.draw(again);
        view = page(again).getPageView();
        // 135 points is about 347.1 px, 60 points to the right of the first tap.
        view.onSingleTapConfirmed(at(135 * scale, 195 + 345 * scale));
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EditText) edit = (EditText) view.getChildAt(i);
        }
        // The asserts show that a delete in the blank cell clears the cell before it and leaves
        // the first cell's R.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertNull(crossword().getCells()[0][1].getContent());
        assertEquals("R", crossword().getCells()[0][0].getContent());
    }

    @Test
    public void theSearchFindsThePageAndTheReaderGoesThere() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        reader.showOverlay(false);
        EditText field = reader.findViewById(ViewIds.pdfSearchEditText);
        // The search field is visible only once the overlay is shown.
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("eisfalken");
        // The lower-case query finds a title spelt Eisfalken, so matching ignores case.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = reader.findViewById(ViewIds.pdfSearchListView);
        // The list has no adapter until results arrive, so a null adapter means the search is
        // still running.
        TestApp.idleUntil(() -> results.getAdapter() != null, 10000);
        assertEquals(1, results.getAdapter().getCount());
        // The hit's text uses 1-based page numbers, while the page index below is 3.
        assertEquals("S. 4: Die Eisfalken verpassen die Play-offs knapp", results.getAdapter().getItem(0).toString());

        // A null view and id 0 are enough for the list's click handling. The reader then moves to
        // raw page 3 and hides the overlay.
        results.performItemClick(null, 0, 0);
        TestApp.idleUntil(() -> reader.getCurrRawPageIdx()[0] == 3, 5000);
        assertFalse(reader.isOverlayShown());
        assertEquals(3, reader.getTextSearch().getCurrentResult().getPage().getIndex());
    }

    @Test
    public void aLongPressCutsOutPartOfThePageToShare() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        Epaper.drawUntil(reader, 1000, 250, PdfReaderTest.GREEN);
        page(reader).getPageView().onLongPress(at(540, 900));
        assertEquals(View.VISIBLE, reader.findViewById(ViewIds.pdfReaderCutModeOverlay).getVisibility());
        // Draws once so that cut mode's overlay and menu are laid out before the menu action runs.
        Epaper.draw(reader);

        ActionMenuView menu = reader.findViewById(ViewIds.pdfCutFinalOptsActionMenu);
        menu.getMenu().performIdentifierAction(1, 0);
        // The picture is written in the background, so the test waits up to 10 s for the chooser
        // to start.
        TestApp.idleUntil(() -> shadowOf(reader).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the picture's content
        // URI is in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.inFrankenNews.news.fileprovider", image.getAuthority());
        // the cut rectangle: a square of half the screen's width
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(image)) {
            // 540 is half of the 1080 px screen width.
            assertEquals(540, BitmapFactory.decodeStream(in).getWidth());
        }
        // Sharing ends cut mode and hides its overlay again.
        assertEquals(View.GONE, reader.findViewById(ViewIds.pdfReaderCutModeOverlay).getVisibility());
    }
}
