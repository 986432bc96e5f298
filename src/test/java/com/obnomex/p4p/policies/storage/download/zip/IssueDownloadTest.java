/*
 * Starts the app against the test server and checks the catalog, my issues and issue downloads by
 * the requests the server logged and the files left on disk. The field mark holds the server's
 * request count when the test instance is built, and issueFileRequests keeps only the later
 * requests for "/published/" files, so requests from earlier tests in the class are ignored.
 * Downloads are started through Epaper, whose dirEvents hold the ZipDir states seen. Some tests
 * first place a partial or a complete pack file, together with its info, before the download
 * manager runs.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.DocAccessProvider;
import com.obnomex.p4p.policies.storage.ItemState;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.brivetor.DocumentHistory;
import app.brivetor.IssueGroup;
import app.brivetor.ItemComparators;
import app.brivetor.MixedItemComparators;
import testutil.AppScreens;
import testutil.Epaper;
import testutil.TestApp;

/**
 * The e-paper catalog loaded at start, and issues downloaded from the stand-in server as the
 * issue click policy starts them: CDN first, the issue server as fallback, Range resume, waiting
 * for a network proper for downloads, unpacking with nested archives and the path check.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest extends AppScreens {

    private final List<Object> updates = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so this count marks where the test's own requests
     * begin.
     */
    private final int mark = server.requests().size();
    /**
     * Collects the data of each user issues update once it is registered.
     */
    private final EventListener userIssues = (event, data) -> updates.add(data);

    /** The issue files the app asked for since the test's start (the server runs for the class). */
    private List<String> issueFileRequests() {
        List<String> files = new ArrayList<>();
        List<String> all = server.requests();
        // Keeps only requests after mark whose text contains "/published/", the path of the issue
        // files.
        for (String r : all.subList(mark, all.size())) {
            if (r.contains("/published/")) files.add(r);
        }
        return files;
    }

    /**
     * Builds a zip with one entry, "../escaped.txt", which would resolve outside the folder it is
     * unpacked into; the archive comment is used only to pad the file's length.
     */
    private static byte[] escapingZip(String comment) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("x".getBytes());
            zip.closeEntry();
            zip.setComment(comment);
        }
        return bytes.toByteArray();
    }

    @Test
    public void theCatalogGroupsTheIssuesPerPublicationAndKeepsMyIssues() throws Exception {
        // Registered before start so that no update after start is missed.
        EventPoster.register("evUserIssuesUpdated", userIssues);
        start(false);
        TestApp.idleUntil(() -> App.getInstance().getUserIssuesPolicy().getUserIssuesModel() != null, 10000);
        List<String> names = new ArrayList<>();
        // Collects the top-level group names, with " (eol)" added when isEol is set, each followed
        // by its children's names.
        for (IssueGroup g : App.getInstance().getInitState().getSessionInfo().getGroups()) {
            names.add(g.getName() + (g.isEol() ? " (eol)" : ""));
            for (IssueGroup child : g.getChildren()) names.add(child.getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("MAIN", "Nürnberger Stadtanzeiger", "Fürther Tagblatt",
                "Wochenend-Magazin", "Landkreis-Bote (eol)")));
        // Issue 1201 has six pages and belongs to the "Fürther Tagblatt" group.
        assertEquals(6, Epaper.issue(1201).getPages());
        assertEquals("Fürther Tagblatt", Epaper.issue(1201).getGroup().getName());

        Epaper.download(1202);
        UserIssuesModel model = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
        assertTrue(model.hasIssue(1202));
        // The download posted at least two user issues updates.
        assertTrue(updates.size() >= 2);
        // the user owns nothing, so "my issues" has no stacks; granted everything (by the test) the
        // catalog's latest issues form one stack per publication category
        assertTrue(model.getGroupStacks().isEmpty());
        // Grants access to every issue and lists no access products, so only the merge rules
        // decide the stacks.
        DocAccessProvider all = new DocAccessProvider() {
            public String[] getDocAccessProducts(app.brivetor.Issue p) {
                return new String[0];
            }

            public boolean hasDocAccess(app.brivetor.Issue tag) {
                return true;
            }
        };
        List<Object> stacks = App.getInstance().getUserIssuesPolicy().getAllVisibleIssuesMergedAsGroupStacks(model,
                null, App.getInstance().getInitState().getSessionInfo().getLatestDocuments(), MixedItemComparators.ITEM_ORDER,
                ItemComparators.DEFAULT_ORDER, all);
        // the local editions share the main group's category; the model's own issue would join
        // once the app's access policy grants it
        assertEquals(1, stacks.size());
        List<Integer> ids = new ArrayList<>();
        for (app.brivetor.Issue i : ((DocumentHistory) stacks.get(0)).getDocuments()) ids.add(i.getId());
        // The single stack holds 1201 and then 1101, in the order the given comparators produce.
        assertEquals(Arrays.asList(1201, 1101), ids);
    }

    @Test
    public void myIssueStoredByAnOlderVersionIsKeptWithItsMediaUpdateTime() throws Exception {
        // an older version stored the media update time as plain seconds, without the "_gmt" keys
        TimeZone zone = TimeZone.getDefault();
        // With Berlin as the default zone, any date parsed in the default zone comes out the same
        // wherever the test runs; the old default is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // media_update is a bare count of seconds, 1741831800, and the "_gmt" keys are absent.
            String issue = "{\"id\":1202,\"groupId\":12,\"parentId\":1,\"release_date_full\":\"13/03/25\",\"release_date_full_ts\":1741820400,"
                    + "\"issue_zip\":\"issue_1202.zip\",\"pdf_update\":\"2025-03-13 03:10:00\",\"pdf_update_ts\":1741831800,"
                    + "\"media_update\":1741831800,\"pages\":6,\"pageByPage\":1,\"akamai\":1,\"properties\":{}}";
            // Written as the app's "uim" file in its data dir, through FileUtils with the build's
            // file key, before start reads it.
            File stored = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "uim");
            try (Writer out = new OutputStreamWriter(FileUtils.openOutputStream(stored, App.getInstance().getBuildConfig().getFileKey()), "UTF-8")) {
                out.write("{\"issues\":[" + issue + "],\"accessProducts\":[],\"hiddenIssues\":[],\"hiddenGroups\":[]}");
            }
            start(false);
            TestApp.idleUntil(() -> App.getInstance().getUserIssuesPolicy().getUserIssuesModel() != null, 10000);
            UserIssuesModel model = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
            assertTrue(model.hasIssue(1202));
            // 1741831800 seconds become exactly 1741831800000 milliseconds, so the value is read
            // with no zone shift.
            assertEquals(1741831800000L, model.getIssue(1202).getMediaUpdateDate().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anIssueComesFromTheCdnAndItsNestedMediaArchiveIsUnpacked() throws Exception {
        start(false);
        ZipDir dir = Epaper.download(1201);

        // Exactly one issue file request is made, for the pack on the CDN path.
        assertEquals(Arrays.asList("GET /cdn/published/company/7/pdfplace/12/files/1201/issue_1201.zip"), issueFileRequests());
        // At least one progress state is seen during the download; on failure the first event is
        // printed.
        assertTrue(Epaper.dirEvents.get(0).toString(), Epaper.dirEvents.stream().anyMatch(ItemState::isProgress));
        for (String name : new String[]{"1201.pdf", "media.json", "gallery/2.png", "html5/index.html", "interactiveObjects/5.json"}) {
            assertTrue(name, new File(dir.getFolder(), name).isFile());
        }
        // The nested media.zip is unpacked and removed, and the downloaded pack is gone after
        // unpacking.
        assertFalse(new File(dir.getFolder(), "media.zip").exists());
        assertFalse(dir.getPackFile().exists());
        assertTrue(dir.isFromCdn());
        // A log line under the "IOLSession" tag records the download of 1201.
        assertTrue(ShadowLog.getLogsForTag("IOLSession").stream().anyMatch(l -> l.msg.startsWith("download [0, 1201, 12, 1, 1")));
    }

    @Test
    public void aPageByPageIssueLoadsItsFirstPageThenTheServiceFetchesTheRest() throws Exception {
        start(false);
        ZipDir dir = Epaper.download(1101);
        File folder = dir.getFolder();
        // A page-by-page issue first brings only the pages map and page 1.
        assertTrue(new File(folder, "PagesMap.json").isFile());
        assertTrue(new File(folder, "1101.1.pdf").isFile());
        assertFalse(new File(folder, "1101.2.pdf").exists());

        // The page service is started for the rest of the issue and run by hand; each later page
        // comes from the CDN as its own "issue_1101.<n>.zip".
        PdfPPDService.startDownload(App.getInstance(), folder, Epaper.issue(1101).getSourcePath(),
                Epaper.issue(1101).getZipFolderPath(), false, true);
        Epaper.runPageService();
        TestApp.idleUntil(() -> new File(folder, "1101.5.pdf").isFile(), 20000);
        for (int n = 2; n <= 5; n++) {
            assertTrue(issueFileRequests().contains("GET /cdn/published/company/7/pdfplace/11/files/1101/issue_1101." + n + ".zip"));
        }
    }

    @Test
    public void aBrokenDownloadResumesWithARangeRequestAndTheFallbackServesWhenTheCdnFails() throws Exception {
        start(false);
        // The next issue file response is cut off after 400 bytes and the CDN fails, so the issue
        // server has to serve the pack.
        server.dropNextIssueFileAfter(400);
        server.setCdnDown(true);
        ZipDir dir = Epaper.download(1202);

        List<String> files = issueFileRequests();
        // The requests come in this order: the failed CDN request, the full fallback request cut
        // at byte 400, and then a Range request for byte 400 onward.
        assertEquals("GET /cdn/published/company/7/pdfplace/12/files/1202/issue_1202.zip", files.get(0));
        assertEquals("GET //pdf/published/company/7/pdfplace/12/files/1202/issue_1202.zip", files.get(1));
        assertEquals("GET //pdf/published/company/7/pdfplace/12/files/1202/issue_1202.zip bytes=400-", files.get(2));
        assertTrue(new File(dir.getFolder(), "1202.pdf").isFile());
        assertFalse(dir.isFromCdn());
        // A fallback download keeps the issue's folder path as its URL.
        assertEquals(Epaper.issue(1202).getFolderPath(), dir.getUrl());
    }

    @Test
    public void aDownloadBrokenOffWhenTheAppEndedGoesOnAtTheNextStart() throws Exception {
        start(false);
        Epaper.network(ConnectivityManager.TYPE_WIFI);
        ZipDir dir = (ZipDir) Epaper.issue(1202).getStorage();
        // the pack's first 400 bytes are on disk
        dir.selectEntry(0);
        dir.writeInfo();
        try (InputStream in = new URL(dir.getEntryName()).openStream();
             FileOutputStream out = new FileOutputStream(dir.getPackFile())) {
            out.write(in.readNBytes(400));
        }
        int before = issueFileRequests().size();

        // Initialising the download manager on the downloads root finds the unfinished pack and
        // continues it.
        ZipDownloadManager.init(App.getInstance(), dir.getFolder().getParentFile());
        TestApp.idleUntil(() -> new File(dir.getFolder(), "1202.pdf").isFile(), 20000);
        assertEquals(dir.getEntryName().replaceFirst("^https?://[^/]+", "GET ") + " bytes=400-", issueFileRequests().get(before));
    }

    @Test
    public void aDownloadWaitsForWifiWhenMobileDataIsNotAllowed() throws Exception {
        start(false);
        // Only mobile data is available, and the test expects downloads over it not to be allowed.
        Epaper.network(ConnectivityManager.TYPE_MOBILE);
        ZipDir dir = Epaper.startDownload(1202);
        // Gives a download 1.5 seconds to start and runs pending tasks once; after that, no issue
        // file may have been requested.
        Thread.sleep(1500);
        TestApp.idleUntil(() -> true, 0);
        assertTrue(issueFileRequests().isEmpty());

        // Switching to wifi lets the waiting download run on to the ready state.
        Epaper.network(ConnectivityManager.TYPE_WIFI);
        Epaper.awaitState(ItemState::isReady);
        assertTrue(new File(dir.getFolder(), "1202.pdf").isFile());
    }

    @Test
    public void unpackingStopsAtAnEntryThatLeadsOutOfTheIssueFolder() throws Exception {
        start(false);
        Epaper.network(ConnectivityManager.TYPE_WIFI);
        ZipDir dir = (ZipDir) Epaper.issue(1202).getStorage();
        // a complete pack (the expected size, reached with the archive's comment) whose entry
        // climbs out of the folder
        byte[] pack = escapingZip("");
        // The pack is built twice. The first build, with an empty comment, gives the base length,
        // and the second pads the comment by the remaining bytes so the file size equals
        // getExpectedSize; an expected 900 and a base of 150, for example, give a 750-character
        // comment.
        pack = escapingZip("x".repeat((int) dir.getExpectedSize() - pack.length));
        dir.selectEntry(0);
        dir.writeInfo();
        try (FileOutputStream out = new FileOutputStream(dir.getPackFile())) {
            out.write(pack);
        }

        Epaper.startDownload(1202);
        Epaper.awaitState(s -> false);
        // The first error state carries the token "UNZIP FILE".
        ItemState failed = Epaper.dirEvents.stream().filter(ItemState::isError).findFirst().get();
        assertEquals("UNZIP FILE", ((ZipDir) failed.getItem()).getToken());
        // Nothing was written to the folder's parent, and because the pack was already complete no
        // request was made.
        assertFalse(new File(dir.getFolder().getParentFile(), "escaped.txt").exists());
        assertTrue(issueFileRequests().isEmpty());
    }
}
