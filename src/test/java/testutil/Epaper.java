package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.ItemState;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.html.DefaultHtmlReaderActivity;
import com.obnomex.pdf.DefaultPdfReaderActivity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderBaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import app.brivetor.Issue;

/**
 * The e-paper as the app joins it: issues of the loaded catalog, downloaded through the issue click
 * policy from the stand-in server, over a network of the given type.
 */
public final class Epaper {

    /** The evIssueDirUpdate events of this test, in order (held here: the bus holds listeners weakly). */
    public static final List<ItemState> dirEvents = new ArrayList<>();
    private static final EventListener recorder = (event, data) -> {
        synchronized (dirEvents) {
            dirEvents.add((ItemState) data);
        }
        return true;
    };

    private static final List<ActivityController<?>> readers = new ArrayList<>();

    private Epaper() {
    }

    public static Issue issue(int id) {
        return App.getInstance().getInitState().getSessionInfo().getDocument(id);
    }

    /** Makes the active network Wi-Fi (type TYPE_WIFI) or mobile data and tells the app. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the download as the app does (addAndDownloadIssue) and records the dir events. */
    public static ZipDir startDownload(int id) {
        synchronized (dirEvents) {
            dirEvents.clear();
        }
        EventPoster.register("evIssueDirUpdate", recorder);
        Issue issue = issue(id);
        App.getInstance().getIssueClickPolicy().addAndDownloadIssue(issue, null);
        return (ZipDir) issue.getStorage();
    }

    /** Downloads the issue (its first page for a page-by-page issue) over Wi-Fi until READY. */
    public static ZipDir download(int id) throws InterruptedException {
        network(ConnectivityManager.TYPE_WIFI);
        ZipDir dir = startDownload(id);
        awaitState(ItemState::isReady);
        return dir;
    }

    /**
     * The intent a host starts the PDF reader with for a downloaded issue: the issue's PDF file, or
     * for a page-by-page issue its folder and the page URL templates; search on the server.
     */
    public static Intent pdfIntent(int id, File folder) {
        Issue issue = issue(id);
        boolean byPage = new File(folder, "PagesMap.json").exists();
        Intent intent = new Intent(App.getInstance(), DefaultPdfReaderActivity.class)
                .putExtra(PdfReaderBaseActivity.EXTRA_PDF_FILE_PATH, byPage ? folder.getPath() : new File(folder, id + ".pdf").getPath())
                .putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, id)
                .putExtra(PdfReaderBaseActivity.EXTRA_GROUP_ID, issue.getGroupId())
                .putExtra(PdfReaderBaseActivity.EXTRA_HAS_MEDIA, new File(folder, "media.json").exists())
                .putExtra(PdfReaderBaseActivity.EXTRA_SERVER_TEXT_SEARCH, true);
        if (byPage) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_AKAMAI_URL_TEMPLATE, issue.getSourcePath())
                    .putExtra(PdfReaderBaseActivity.EXTRA_PPD_URL_TEMPLATE, issue.getZipFolderPath());
        }
        return intent;
    }

    /** The intent a host starts the HTML reader with for a downloaded (first page of an) issue. */
    public static Intent htmlIntent(int id, File folder) {
        Issue issue = issue(id);
        return new Intent(App.getInstance(), DefaultHtmlReaderActivity.class)
                .putExtra("HTML_TITLE", issue.getName())
                .putExtra("HTML_GROUP_ID", issue.getGroupId())
                .putExtra("HTML_ISSUE_ID", issue.getId())
                .putExtra("HTML_RELEASE_DATE", issue.getReleaseDate().getTime())
                .putExtra("HTML_INDEX_FILE_PATH", new File(folder, "index.html").getPath())
                .putExtra("ppdAkamaiUrlTemplate", issue.getSourcePath())
                .putExtra("ppdUrlTemplate", issue.getZipFolderPath());
    }

    /**
     * Closes the readers a test opened: the reader shares its open document through statics,
     * which only closing it (finish) lets go.
     */
    public static void closeReaders() {
        for (ActivityController<?> reader : readers) {
            reader.get().finish();
            reader.pause().stop().destroy();
        }
        readers.clear();
    }

    /** Starts the PDF reader with its intent and waits until its pages are laid out. */
    public static ActivityController<DefaultPdfReaderActivity> openPdf(Intent intent) throws InterruptedException {
        ActivityController<DefaultPdfReaderActivity> reader = Robolectric.buildActivity(DefaultPdfReaderActivity.class, intent).setup();
        readers.add(reader);
        TestApp.idleUntil(() -> reader.get().getViewablePageCount() > 0, 20000);
        draw(reader.get());
        return reader;
    }

    /** Lays the activity out on a 1080 x 1920 screen and draws it as a device does; returns the picture. */
    public static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /** Draws until the renderer's tiles have reached the screen: the picture's pixel at (x, y) has that colour. */
    public static Bitmap drawUntil(Activity activity, int x, int y, int rgb) throws InterruptedException {
        return drawUntil(activity, x, y, pixel -> near(pixel, rgb));
    }

    public static Bitmap drawUntil(Activity activity, int x, int y, IntPredicate pixel) throws InterruptedException {
        Bitmap[] shown = new Bitmap[1];
        TestApp.idleUntil(() -> {
            shown[0] = draw(activity);
            return pixel.test(shown[0].getPixel(x, y));
        }, 20000);
        return shown[0];
    }

    /** The pixel has about that colour (the tiles go through JPEG). */
    public static boolean near(int pixel, int rgb) {
        return Math.abs(((pixel >> 16) & 255) - ((rgb >> 16) & 255)) + Math.abs(((pixel >> 8) & 255) - ((rgb >> 8) & 255))
                + Math.abs((pixel & 255) - (rgb & 255)) < 24;
    }

    /** Runs the page-by-page download service the app has started, as the system would. */
    public static void runPageService() {
        for (Intent i = shadowOf(App.getInstance()).getNextStartedService(); i != null; i = shadowOf(App.getInstance()).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(PdfPPDService.class.getName())) {
                Robolectric.buildService(PdfPPDService.class, i).create().startCommand(0, 1);
            }
        }
    }

    public static void writePng(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void awaitState(java.util.function.Predicate<ItemState> state) throws InterruptedException {
        TestApp.idleUntil(() -> {
            synchronized (dirEvents) {
                return dirEvents.stream().anyMatch(state) || dirEvents.stream().anyMatch(ItemState::isError);
            }
        }, 30000);
    }
}
