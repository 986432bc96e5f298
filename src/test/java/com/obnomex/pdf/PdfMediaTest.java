/*
 * Opens issue 1201 in DefaultPdfReaderActivity, taps positions given in page units, and checks the
 * intents, page changes and pixels that result. It also checks the article view and how it keeps
 * its state across recreation. x and y turn page units into screen pixels for the xxhdpi screen,
 * and tap first draws until a known pixel is green, so taps land on a page that is shown. The last
 * test builds PdfMedia directly from a JSON array, one inner array per page, with a plain
 * Application.
 */
package com.obnomex.pdf;

import static com.obnomex.pdf.PdfReaderTest.at;
import static com.obnomex.pdf.PdfReaderTest.open;
import static com.obnomex.pdf.PdfReaderTest.page;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;


import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import app.res.ViewIds;
import media.PdfMedia;
import testutil.AppScreens;
import testutil.Epaper;

/**
 * The media on an issue's pages (from its media JSON) and the article view they open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class PdfMediaTest extends AppScreens {

    // a page 1080 x 1530 px from y 195: page units to screen pixels
    static float x(double u) {
        // For example, 0.7 gives 756 px.
        return (float) (u * 1080);
    }

    static float y(double u) {
        // For example, 0.89 gives 195 + 1361.7 = 1556.7 px.
        return (float) (195 + u * 1530);
    }

    @After
    public void closeReaders() {
        Epaper.closeReaders();
    }

    private static void tap(DefaultPdfReaderActivity reader, double ux, double uy) throws Exception {
        // Draws until the pixel at (1000, 250) is GREEN, so the page is on screen, then sends a
        // confirmed single tap at the converted point.
        Epaper.drawUntil(reader, 1000, 250, PdfReaderTest.GREEN);
        page(reader).getPageView().onSingleTapConfirmed(at(x(ux), y(uy)));
    }

    @Test
    public void linksVideoGalleryAndHtml5OnThePages() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        // page 1: a web link and a link to page 3
        tap(reader, 0.7, 0.89);
        // The web link at (0.7, 0.89) starts a VIEW intent for the server's page.
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "web/termine.html", web.getDataString());
        tap(reader, 0.2, 0.89);
        // The internal link goes to page 3, which is raw index 2.
        assertArrayEquals(new int[]{2}, reader.getCurrRawPageIdx());

        // page 2: the video plays in an app the user picks
        reader.mPager.setCurrentItem(1, false);
        tap(reader, 0.5, 0.3);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", video.getType());
        assertTrue(video.getDataString().endsWith("/cdn/media/gustavstrasse.mp4"));

        // page 3: the gallery shows its first picture on the page instead of the printed photo
        reader.mPager.setCurrentItem(2, false);
        // Waits until the pixel at the photo's place matches none of the three listed colours.
        Epaper.drawUntil(reader, (int) x(0.5), (int) y(0.3), shown -> !Epaper.near(shown, 0xdfe6ee) && !Epaper.near(shown, 0xfff3c4)
                && !Epaper.near(shown, 0xffffff));

        // page 6: its HTML5 content opens when the page is shown
        reader.mPager.setCurrentItem(5, false);
        // Merely showing page 6, with no tap, starts PdfHTML5Activity.
        Intent html5 = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
        PdfHTML5Activity content = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get();
        String url = shadowOf((WebView) content.findViewById(ViewIds.webView)).getLastLoadedUrl();
        // The activity loads html5/index.html from the issue's folder as a file URI.
        assertEquals(Uri.fromFile(new File(reader.getPdfDir(), "html5/index.html")).toString(), url);
    }

    @Test
    public void anArticleOpensInTheArticleViewWithThePagesOtherArticles() throws Exception {
        DefaultPdfReaderActivity reader = open(1201);
        // Pager items are zero-based, so item 1 is page 2, and the intent below carries it as raw
        // index 1.
        reader.mPager.setCurrentItem(1, false);
        tap(reader, 0.5, 0.84);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("pdfRawPageIdx", -1));
        ActivityController<PdfArticleViewActivity> controller = Robolectric.buildActivity(PdfArticleViewActivity.class, intent).setup();
        PdfArticleViewActivity view = controller.get();
        ViewPager pager = view.findViewById(ViewIds.pdfArticleViewPager);
        // the tapped comment first, then the page's other article
        assertEquals(2, pager.getAdapter().getCount());
        WebView article = (WebView) view.currentFragment.getView();
        String html = shadowOf(article).getLastLoadDataWithBaseURL().data;
        // The article HTML uses a 130% font size, and one increase raises it to 160%.
        assertTrue(html, html.contains("Kommentar: Die Innenstadt braucht Ideen") && html.contains("130%"));
        view.layoutOnIncFontSize(null);
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("160%"));

        // swiped to the other article and the device turned, then swiped back, left and resumed
        pager.setCurrentItem(1, false);
        // Recreating the activity keeps the pager on the second article.
        controller.recreate();
        pager = controller.get().findViewById(ViewIds.pdfArticleViewPager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        // A pause and resume keep the pager on the first article.
        controller.pause().resume();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aGalleryWithMoreCaptionsThanPicturesShowsItsFirstPicture() throws Exception {
        // the gallery on page 3 keeps the caption of a picture taken out
        server.putData("epaper.json", new String(Files.readAllBytes(Paths.get("stubs/server/data/epaper.json")), UTF_8)
                .replace("\"Lichtkunst\"", "\"Lichtkunst\", \"Der Brunnen bei Nacht\""));
        // From here epaper.json is served with a second caption after "Lichtkunst" in page 3's
        // gallery, while the number of pictures stays the same.
        try {
            DefaultPdfReaderActivity reader = open(1201);
            reader.mPager.setCurrentItem(2, false);
            Epaper.drawUntil(reader, (int) x(0.5), (int) y(0.3), shown -> !Epaper.near(shown, 0xdfe6ee) && !Epaper.near(shown, 0xfff3c4)
                    && !Epaper.near(shown, 0xffffff));
        } finally {
            server.putData("epaper.json", null);
        }
    }

    /**
     * Runs with a plain Application, so the app's own Application code does not run.
     */
    @Test
    @Config(application = Application.class)
    public void theMediaFileGivesEachPageItsItemsInPlace() throws Exception {
        // Page 0's list is empty; page 1 holds a url item, an item of unknown type, and a gallery
        // with one file and two captions.
        PdfMedia media = new PdfMedia(new File("/issue"), new JSONArray("[[], [{\"type\":\"url\",\"id\":\"u\",\"url\":\"http://x/\","
                + "\"rect\":[0.1,0.2,0.5,0.25]}, {\"type\":\"unknown\"}, {\"type\":\"gallery\",\"z\":3,\"files\":[\"g/1.png\"],"
                + "\"descriptions\":[\"Eins\", null]}]]"));
        // Both an empty page and a page past the end of the array give null.
        assertNull(media.getMediaForPage(0));
        assertNull(media.getMediaForPage(5));
        List<PdfMedia.AnnotationItem> items = media.getMediaForPage(1);
        // unknown types are left out
        assertEquals(2, items.size());
        assertTrue(items.get(0) instanceof PdfMedia.UrlMediaItem);
        assertEquals(1, items.get(0).getSourceKey());
        // rect holds x, y, width and height in page units: 0.1×1000 = 100, 0.2×2000 = 400,
        // (0.1+0.5)×1000 = 600 and (0.2+0.25)×2000 = 900.
        assertEquals("RectF(100.0, 400.0, 600.0, 900.0)", items.get(0).getScaledRect(1000, 2000).toString());
        PdfMedia.GalleryItem gallery = (PdfMedia.GalleryItem) items.get(1);
        // Gallery files resolve against the issue folder, and a null caption is kept.
        assertEquals(new File("/issue/g/1.png"), gallery.getFiles()[0]);
        assertArrayEquals(new String[]{"Eins", null}, gallery.getDescriptions());
        // Relative paths become file URIs under the issue folder, and absolute URLs stay as given.
        assertEquals("file:///issue/a.html", media.resolveUri("a.html"));
        assertEquals("https://x/a.html", media.resolveUri("https://x/a.html"));
    }
}
