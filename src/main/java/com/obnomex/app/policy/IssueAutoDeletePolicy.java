package com.obnomex.app.policy;

import app.brivetor.Issue;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.autodelete.AutoDeletePolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's auto-delete (off until setOldIssuesAutoDeleteEnabled(true)): of the user's downloaded
 * issues, newest first, those released more than the set days ago and those beyond the set number
 * are obsolete; the issue open in a reader is kept.
 */
public class IssueAutoDeletePolicy extends AutoDeletePolicy {

    @Override
    public List<Issue> getObsoleteIssuesList(Date now, int olderThanDays) {
        List<Issue> downloaded = App.getInstance().getUserIssuesPolicy().getUserIssuesModel()
                .getSortedAccessibleIssues((a, b) -> b.getReleaseDate().compareTo(a.getReleaseDate()), true);
        long oldest = now.getTime() - TimeUnit.DAYS.toMillis(olderThanDays);
        int open = openIssueId();
        List<Issue> obsolete = new ArrayList<>();
        for (int i = 0; i < downloaded.size(); i++) {
            Issue issue = downloaded.get(i);
            if (issue.getId() != open && (i >= getOldIssuesAutodeleteMaxNumber() || issue.getReleaseDate().getTime() < oldest)) {
                obsolete.add(issue);
            }
        }
        return obsolete;
    }

    private static int openIssueId() {
        P4PBaseActivity current = App.getInstance().getAppState().getCurrentActivity();
        if (current instanceof PdfReaderBaseActivity) {
            return ((PdfReaderBaseActivity) current).getIssueId();
        }
        return current instanceof HtmlReaderActivity ? ((HtmlReaderActivity) current).getIssueId() : -1;
    }
}
