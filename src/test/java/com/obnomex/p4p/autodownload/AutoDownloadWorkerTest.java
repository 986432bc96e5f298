/*
 * Checks AutoDownloadWorker through WorkManager's test setup. startedWork initializes the test
 * WorkManager with a synchronous executor, starts the worker for an action built from JSON, and
 * returns the unique work named AutoDownloadWorker. The first test marks the constraints met and
 * idles until the work finishes, watching notification 1 for progress. It then checks the
 * downloaded files and the result text in notification 2. The second test reads only the network
 * constraint that the start chose.
 */
package com.obnomex.p4p.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import actions.AutoDownloadAction;

import com.obnomex.p4p.core.App;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import testutil.AppScreens;
import testutil.Epaper;
import testutil.PaidAbo;
import testutil.TestApp;

/**
 * The auto-download worker as DownloadPolicy starts it (AutoDownloadWorker.start), run by
 * WorkManager's test driver once its constraints are met: it downloads the action's accessible
 * issues from the stand-in and tells so in its notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadWorkerTest extends AppScreens {

    private static WorkInfo startedWork(String action) throws Exception {
        // Done before each start, so the worker's work runs on the synchronous executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(App.getInstance(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AutoDownloadWorker.Companion.start(new AutoDownloadAction(new JSONObject(action)));
        // Takes the first work info under the unique name the start enqueued.
        return WorkManager.getInstance(App.getInstance()).getWorkInfosForUniqueWork("AutoDownloadWorker").get().get(0);
    }

    private static String day(int issue) {
        // Formats a release date the way the result notification writes it, dd.MM.yyyy, in the
        // default time zone.
        return new SimpleDateFormat("dd.MM.yyyy").format(Epaper.issue(issue).getReleaseDate());
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theWorkerDownloadsTheAccessibleIssuesAndNotifiesProgressAndResult() throws Exception {
        start(false);
        Epaper.network(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi and a paid subscription make the issues accessible and the download possible.
        PaidAbo.grant();
        // a whole issue, a page-by-page one and a document the server has no file of
        WorkInfo work = startedWork("{\"pdfDocumentIds\":[1202,1101,9001]}");
        // Still enqueued, because its constraints are not met yet.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        WorkManagerTestInitHelper.getTestDriver(App.getInstance()).setAllConstraintsMet(work.getId());
        ShadowNotificationManager notifications = shadowOf(App.getInstance().getSystemService(NotificationManager.class));
        boolean[] progressShown = {false};
        TestApp.idleUntil(() -> {
            Notification progress = notifications.getNotification(1);
            // OR-ed at each idle step, so a progress notification with a maximum of 300 counts
            // even though it is gone by the end.
            progressShown[0] |= progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 300;
            try {
                // Checked exceptions from the future are wrapped, since the lambda cannot throw
                // them.
                return WorkManager.getInstance(App.getInstance()).getWorkInfoById(work.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 90000);

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(App.getInstance()).getWorkInfoById(work.getId()).get().getState());
        assertTrue(progressShown[0]);
        // The whole issue is a single PDF named after its id.
        assertTrue(new File(Epaper.issue(1202).getStorage().getDir(), "1202.pdf").isFile());
        File pages = Epaper.issue(1101).getStorage().getDir();
        // The page-by-page issue has one file per page, named id.page.pdf, from page 1 to its page
        // count.
        for (int page = 1; page <= Epaper.issue(1101).getPages(); page++) {
            assertTrue("page " + page, new File(pages, "1101." + page + ".pdf").isFile());
        }
        // The progress notification is removed once the work is done.
        assertEquals(null, notifications.getNotification(1));
        // Loaded issues are listed as 1101 before 1202, not in the action's order. 9001, which has
        // no file on the server, is listed as not loaded.
        assertEquals("Geladen: Ausgabe vom " + day(1101) + " und " + day(1202) + "\nNicht geladen: Ausgabe vom " + day(9001),
                text(notifications.getNotification(2)));
    }

    @Test
    public void mobileDataServesOnlyWhenTheUserAllowsIt() throws Exception {
        start(false);
        // Without the user's consent the work requires an unmetered network.
        assertEquals(NetworkType.UNMETERED, startedWork("{\"pdfDocumentIds\":[1202]}").getConstraints().getRequiredNetworkType());
        App.getInstance().getDownloadPolicy().setMobileNetworkAllowed(true);
        // After mobile data is allowed, any connected network meets the constraint.
        assertEquals(NetworkType.CONNECTED, startedWork("{\"pdfDocumentIds\":[1202]}").getConstraints().getRequiredNetworkType());
    }
}
