package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import testutil.AppScreens;
import testutil.Epaper;
import testutil.TestApp;

/**
 * The HTML reader as a host starts it for a downloaded HTML issue (page by page).
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest extends AppScreens {

    /** The texts of the pages the pager holds (the one shown and its neighbours). */
    private static List<TextView> pages(DefaultHtmlReaderActivity reader) {
        Epaper.draw(reader);
        List<TextView> texts = new ArrayList<>();
        for (int i = 0; i < reader.pager.getChildCount(); i++) {
            texts.add((TextView) ((ViewGroup) reader.pager.getChildAt(i)).getChildAt(0));
        }
        return texts;
    }

    private static TextView page(DefaultHtmlReaderActivity reader, String text) {
        for (TextView page : pages(reader)) {
            if (page.getText().toString().contains(text)) return page;
        }
        return null;
    }

    @Test
    public void pagesArriveWhileReadingAndBackReturnsFromALink() throws Exception {
        start(false);
        File folder = Epaper.download(2002).getFolder();
        Intent intent = Epaper.htmlIntent(2002, folder);
        ActivityController<DefaultHtmlReaderActivity> controller = Robolectric.buildActivity(DefaultHtmlReaderActivity.class, intent).setup();
        DefaultHtmlReaderActivity reader = controller.get();
        TestApp.idleUntil(() -> reader.getReaderAdapter() != null, 10000);
        assertEquals(4, reader.getReaderAdapter().getCount());
        assertTrue(page(reader, "Willkommen im digitalen Magazin") != null);
        assertTrue(page(reader, "Die Seite wird geladen …") != null);

        // the rest of the pages come from the page-by-page download the reader started
        Epaper.runPageService();
        TestApp.idleUntil(() -> page(reader, "Rednitztal") != null, 20000);
        assertTrue(page(reader, "Die Seite wird geladen …") == null);

        // a link on the first page leads to page 3; back returns to the first page, then closes
        Spanned text = (Spanned) page(reader, "Zum Ausflugstipp").getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(2, reader.pager.getCurrentItem());
        reader.onBackPressed();
        assertEquals(0, reader.pager.getCurrentItem());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
