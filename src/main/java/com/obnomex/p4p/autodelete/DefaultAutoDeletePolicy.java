package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import app.brivetor.ItemComparators;
import app.brivetor.Issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Obsolete are the user's downloaded issues released more than olderThanDays days ago, and those
 * beyond the newest getOldIssuesAutodeleteMaxNumber() downloaded issues.
 */
public class DefaultAutoDeletePolicy extends AutoDeletePolicy {

    @Override
    public List<Issue> getObsoleteIssuesList(Date now, int olderThanDays) {
        List<Issue> obsolete = new ArrayList<Issue>();
        UserIssuesModel model = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
        if (model == null) {
            return obsolete;
        }
        // newest first
        List<Issue> downloaded = model.getSortedAccessibleIssues(ItemComparators.byDate, true);
        long limit = now.getTime() - TimeUnit.DAYS.toMillis(olderThanDays);
        int keep = getOldIssuesAutodeleteMaxNumber();
        for (int i = 0; i < downloaded.size(); i++) {
            Issue issue = downloaded.get(i);
            Date released = issue.getReleaseDate();
            if (i >= keep || (released != null && released.getTime() < limit)) {
                obsolete.add(issue);
            }
        }
        return obsolete;
    }
}
