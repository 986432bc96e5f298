/*
 * Runs the e-paper walkthrough as one Robolectric test that drives the real app and prints and
 * saves what it sees instead of asserting. One server serves the whole class, started and stopped
 * by the static class hooks. A listener flips the catalog flag when evUserIssuesUpdated is posted,
 * and start() polls that flag before it reads the session info. The PDF reader and its overview
 * are closed before the HTML issue opens, because the reader keeps its document in statics.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.html.DefaultHtmlReaderActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.DefaultPdfReaderActivity;
import com.obnomex.pdf.PdfIndexActivity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.res.ViewIds;
import publisher.PublisherServer;
import testutil.Epaper;
import testutil.TestApp;

/**
 * The README's e-paper example (`mvn -B -q test -Dtest=StartEpaper`; the normal test run leaves it
 * out): starts the stand-in server and the app as StartApp does, waits for the catalog, downloads
 * an issue through the issue click policy and starts the PDF reader with its intent, as the host
 * would, then does the same for an HTML issue. It prints what it sees and writes PNGs of the
 * screens to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartEpaper {

    private static PublisherServer server;
    private boolean catalog;
    // the event bus holds its listeners weakly
    private final EventListener catalogListener = (event, data) -> catalog = true;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestApp.startServer();
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so the catalog event posted during start-up
        // cannot be missed.
        EventPoster.register("evUserIssuesUpdated", catalogListener);
        // the device's storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second call marks the app's own external files directory as mounted; the first sets
        // only the device-wide state.
        ShadowEnvironment.setExternalStorageState(App.getInstance().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // The launcher activity comes from the manifest's launch intent; if the package declared
        // none, launch would be null and getComponent would throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        TestApp.idleUntil(() -> catalog, 30000);
        System.out.println("Catalog:");
        // Prints two levels only: each top group, then its direct children; their children are not
        // walked.
        for (IssueGroup group : App.getInstance().getInitState().getSessionInfo().getGroups()) {
            print(group, "  ");
            for (IssueGroup edition : group.getChildren()) print(edition, "    ");
        }
        File dir = new File("target/start");

        // the device is on Wi-Fi; the issue comes through the issue click policy
        Epaper.network(ConnectivityManager.TYPE_WIFI);
        // download switches to Wi-Fi again, clears the recorded dir events and returns once a
        // READY or an error event has come.
        Issue issue = Epaper.issue(1201);
        File folder = Epaper.download(1201).getFolder();
        System.out.println("Downloaded: " + issue.getName() + " -> " + folder.getName() + "/" + String.join(", ", folder.list()));
        // openPdf records the controller so closeReaders can finish it later, and returns only
        // once the reader has viewable pages.
        DefaultPdfReaderActivity reader = Epaper.openPdf(Epaper.pdfIntent(1201, folder)).get();
        System.out.println("PDF reader: " + issue.getName() + ", " + reader.getAllPdfRawPages().length + " pages, showing "
                + reader.formatThumbPageIdxText(reader.getCurrLogicalPageNo()));
        write(sharp(reader), new File(dir, "pdf-page-1.png"));
        // Raw index 1 is the page saved as pdf-page-2.
        reader.selectRawPageIdx(new int[]{1}, false);
        System.out.println("Turned the page: showing " + reader.formatThumbPageIdxText(reader.getCurrLogicalPageNo()));
        write(sharp(reader), new File(dir, "pdf-page-2.png"));
        // Robolectric records the started activity instead of showing it, so the overview is built
        // from the recorded intent below.
        reader.layoutOpenIndex(null);
        PdfIndexActivity overview = Robolectric.buildActivity(PdfIndexActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView grid = overview.findViewById(ViewIds.pdfIndexRecyclerView);
        // Each poll redraws the overview so the grid binds rows and thumbnails land; it holds only
        // when exactly six rows are laid out and none lacks its image.
        TestApp.idleUntil(() -> {
            Epaper.draw(overview);
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(ViewIds.pdfOThumbSinglePageImage)).getDrawable() == null) return false;
            }
            return grid.getChildCount() == 6;
        }, 20000);
        System.out.println("Page overview: " + grid.getChildCount() + " thumbnails");
        write(Epaper.draw(overview), new File(dir, "pdf-overview.png"));
        // The overview and the PDF reader are both closed before the HTML reader opens, so the PDF
        // reader's static document is let go.
        overview.finish();
        Epaper.closeReaders();

        // an HTML issue, loaded page by page while it is read
        Issue html = Epaper.issue(2002);
        File htmlFolder = Epaper.download(2002).getFolder();
        Intent intent = Epaper.htmlIntent(2002, htmlFolder);
        // Built here rather than through openPdf, so it is not in the list closeReaders finishes.
        DefaultHtmlReaderActivity htmlReader = Robolectric.buildActivity(DefaultHtmlReaderActivity.class, intent).setup().get();
        TestApp.idleUntil(() -> htmlReader.getReaderAdapter() != null, 10000);
        // Robolectric does not run started services on its own; runPageService runs each queued
        // PdfPPDService intent, then the test waits for the file 2002.4.html in the issue folder.
        Epaper.runPageService();
        TestApp.idleUntil(() -> new File(htmlFolder, "2002.4.html").exists(), 20000);
        System.out.println("HTML reader: " + html.getName() + ", " + htmlReader.getReaderAdapter().getCount() + " pages");
        write(Epaper.draw(htmlReader), new File(dir, "html-page-1.png"));
        ((ViewPager) htmlReader.findViewById(ViewIds.htmlViewPager)).setCurrentItem(1, false);
        System.out.println("Turned the page: showing page " + (htmlReader.getReaderAdapter().getCurrentPage() + 1));
        write(Epaper.draw(htmlReader), new File(dir, "html-page-2.png"));
    }

    /** The page once drawn from the thumbnail, then again when the full-size tiles are there. */
    private static android.graphics.Bitmap sharp(Activity reader) throws Exception {
        // Waits until the pixel at (1000, 250) is near 0x2e7d32, meaning its three channel
        // differences add up to less than 24 (see Epaper.near).
        Epaper.drawUntil(reader, 1000, 250, 0x2e7d32);
        // The sleep gives work outside the main looper real time before the final draw, which is
        // the picture returned.
        Thread.sleep(1500);
        TestApp.idleUntil(() -> true, 0);
        return Epaper.draw(reader);
    }

    private static void print(IssueGroup group, String indent) {
        StringBuilder issues = new StringBuilder();
        for (Issue i : group.getDocuments()) {
            // Only documents of more than one page are listed, the first after ": " and the rest
            // after ", "; issues A with 12 pages and B with 1 give ": A (12 S.)".
            if (i.getPages() > 1) issues.append(issues.length() == 0 ? ": " : ", ").append(i.getName()).append(" (").append(i.getPages()).append(" S.)");
        }
        System.out.println(indent + group.getName() + (group.isEol() ? " (eingestellt)" : "") + issues);
    }

    private static void write(android.graphics.Bitmap picture, File file) throws Exception {
        Epaper.writePng(picture, file);
        System.out.println("Screen written to " + file.getPath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }
}
