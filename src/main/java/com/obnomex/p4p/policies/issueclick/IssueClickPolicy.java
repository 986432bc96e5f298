/*
 * Base policy for what a click on an issue does: addAndDownloadIssue records the issue in the
 * user's issues and then starts its download, while subclasses define how a purchase is launched.
 */
package com.obnomex.p4p.policies.issueclick;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import app.brivetor.Issue;
import app.brivetor.Product;

public abstract class IssueClickPolicy {

    /**
     * Add issue to userdata and download
     */
    public boolean addAndDownloadIssue(Issue issue, Object _tag){
        // Runs before the download starts, so the issue is recorded even if startDownload then
        // returns false.
        App.getInstance().getUserIssuesPolicy().addUserIssues(true, issue);
        return issue.getStorage().startDownload();
    }

    /**
     * Logic to launch a purchase
     */
    public abstract boolean launchPurchase(final P4PBaseActivity activity, Issue issue, Product aboProduct, Object _tag, Object _tagDownload);
}
