/*
 * Checks the auto-delete of downloaded issues through App's AutoDeletePolicy and the user issues
 * model. Each test starts the app, grants a paid subscription with PaidAbo.grant and downloads
 * issues with Epaper before it looks at the policy. The first test shows that only after the
 * switch is turned on does the next forced model update remove old issues' folders and entries.
 * The second asks getObsoleteIssuesList which issues count as obsolete for a chosen moment and day
 * limit. Any reader a test opens is closed after it.
 */
package com.obnomex.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.brivetor.Issue;

import com.obnomex.p4p.autodelete.AutoDeletePolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppScreens;
import testutil.Epaper;
import testutil.PaidAbo;
import testutil.TestApp;

/**
 * InfApp's auto-delete of old downloaded issues, off until the user turns it on, and which
 * issues it counts as obsolete.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueAutoDeletePolicyTest extends AppScreens {

    @After
    public void closeTheReader() {
        Epaper.closeReaders();
    }

    @Test
    public void onceTurnedOnTheNextUserIssuesUpdateRemovesOldIssuesFilesAndEntries() throws Exception {
        start(false);
        PaidAbo.grant();
        File first = Epaper.download(1201).getFolder();
        File second = Epaper.download(1202).getFolder();
        AutoDeletePolicy policy = App.getInstance().getAutoDeletePolicy();
        // The switch starts off, so the two downloads just made have to survive the model updates
        // that follow them.
        assertFalse(policy.oldIssuesAutoDeleteEnabled());
        // the passes after the downloads' updates leave them
        Thread.sleep(3000);
        TestApp.idleUntil(() -> true, 0);
        // Both PDFs still on disk after those passes show that the policy deletes nothing while it
        // is off.
        assertTrue(new File(first, "1201.pdf").isFile() && new File(second, "1202.pdf").isFile());

        // Turning the switch on deletes nothing by itself; the forced model update is the pass
        // that removes the files and entries.
        policy.setOldIssuesAutoDeleteEnabled(true);
        App.getInstance().getUserIssuesPolicy().requestModelUpdate(true);
        // Waits up to 15 seconds for both entries to leave the model; only then are the folders
        // checked.
        TestApp.idleUntil(() -> !model().hasIssue(1201) && !model().hasIssue(1202), 15000);
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void obsoleteAreDownloadedIssuesOlderThanTheDaysOrBeyondTheNumberButNotTheOpenOne() throws Exception {
        start(false);
        PaidAbo.grant();
        Epaper.download(1101);
        File open = Epaper.download(1201).getFolder();
        Epaper.download(1202);
        // in my issues, not downloaded
        App.getInstance().getUserIssuesPolicy().addUserIssues(false, Epaper.issue(1102));
        // Four accessible issues: the three downloads and 1102, which is in the list but has no
        // files.
        TestApp.idleUntil(() -> model().hasIssue(1102) && model().getSortedAccessibleIssues(null).size() == 4, 10000);
        AutoDeletePolicy policy = App.getInstance().getAutoDeletePolicy();
        // half a day after the 14th's issues (1101, 1201) came out, one and a half after the 13th's
        Date now = new Date(Epaper.issue(1201).getReleaseDate().getTime() + 12 * 3600 * 1000L);

        // At half a day after the 14th's release with a limit of 1 day, only 1202 (one and a half
        // days old) is over the limit. 1102 is absent because it was never downloaded.
        assertEquals(List.of(1202), ids(policy.getObsoleteIssuesList(now, 1)));
        // A limit of 2 days is more than any download's age, so no issue is obsolete.
        assertEquals(List.of(), ids(policy.getObsoleteIssuesList(now, 2)));
        policy.setOldIssuesAutodeleteMaxNumber(1);
        // With 90 days no issue is too old, but with at most one kept, 1201 and 1202 become
        // obsolete and 1101 stays.
        assertEquals(List.of(1201, 1202), ids(policy.getObsoleteIssuesList(now, 90)));

        Epaper.openPdf(Epaper.pdfIntent(1201, open));
        // Once 1201 is open in the PDF reader it drops out of the list, and only 1202 remains
        // beyond the number.
        assertEquals(List.of(1202), ids(policy.getObsoleteIssuesList(now, 90)));
    }

    /**
     * Fetches the model on each call, so the wait lambdas read the current model.
     */
    private static UserIssuesModel model() {
        return App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
    }

    /**
     * Keeps the order of the given issues, so the result can be compared with List.of as an
     * ordered list.
     */
    private static List<Integer> ids(List<Issue> issues) {
        List<Integer> ids = new ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }
}
