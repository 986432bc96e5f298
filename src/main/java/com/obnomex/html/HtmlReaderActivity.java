/*
 * Hosts an HTML issue reader built on a ViewPager. onCreate reads the issue coordinates and
 * page-on-demand (PPD) settings from the launching intent, resolves the Issue and lets the
 * subclass create the Reader. A background InitTask then initialises the reader, and its result
 * binds the reader to the pager and records the opening. A stack of earlier adapters with their
 * positions lets back navigation restore previous content before the activity closes. In PPD mode,
 * a receiver registered in onStart and removed in onStop forwards ready-page notices to the
 * current adapter, and each page selection requests the current page and the next one.
 */
package com.obnomex.html;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.ForegroundTracker;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;

import app.reader.Reader;
import app.reader.ReaderAdapter;

import java.io.File;
import java.util.Date;
import java.util.Stack;

import app.res.ItemIds;
import app.res.ViewIds;

public abstract class HtmlReaderActivity extends P4PBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PpdListener {

    // Args
    protected File indexFile;

    /**
     * Intent extras default to -1 when absent; releaseDate also seeds releaseDateTime, which is
     * used for the date-based issue lookup.
     */
    protected int groupId;
    protected long releaseDate;
    protected int issueId;
    protected Date releaseDateTime;

    protected IssueGroup group;
    protected Issue issue;

    protected String title;
    protected String indexFilePath;

    protected String ppdUrlTemplate = null;
    protected String ppdAkamaiUrlTemplate = null;
    protected boolean ppdSecureDownload = false;

    protected ViewPager pager;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    private InputMethodManager inputMethodManager;

    protected Reader reader;
    /**
     * Earlier adapters with their positions; goBackTo pops the newest entry and onDestroy releases
     * whatever remains.
     */
    protected Stack<HistoryEntry> history = new Stack<HistoryEntry>();

    protected boolean issueTracked = false;

    /**
     * Runs reader.init() off the main thread and hands the result to onDataLoaded on the main
     * thread; any Throwable from init becomes a false result.
     */
    class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                reader.init();
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onDataLoaded(aBoolean);
        }
    }


    /**
     * onCreate discards the returned value and InitTask uses the reader field, so an
     * implementation assigns that field.
     */
    protected abstract Reader createReader(IssueGroup group, Issue issue, String indexFilePath);


    /**
     * Binding happens only after a successful init, but tracking and onLoaded run either way, so
     * subclasses also see failures.
     */
    protected void onDataLoaded(boolean b) {
        if (b) {
            reader.bind(pager);
        }
        trackOpeningIssue();
        onLoaded(b);
    }

    protected void onLoaded(boolean b) {

    }

    /**
     * Checked first by onBackPressed; returning true consumes the back press before history or
     * finish are considered.
     */
    public boolean interceptBack() {
        return false;
    }

    public ReaderAdapter getReaderAdapter() {
        return (ReaderAdapter) pager.getAdapter();
    }

    public int getGroupId() {
        return groupId;
    }

    public int getIssueId() {
        return issueId;
    }

    @Override
    public void finish() {
        super.finish();

    }

    public void hideKeyboard(View inputFiedl) {
        inputMethodManager.hideSoftInputFromWindow(inputFiedl.getApplicationWindowToken(), 0);
    }


    public boolean isPPDMode() {
        return ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
    }

    public boolean goBack() {
        return goBackTo(-1);
    }

    protected class HistoryEntry {
        int position;
        ReaderAdapter adapter;
    }

    /**
     * Detaches the shown adapter, pops the newest entry and attaches its adapter at pos when 0 <=
     * pos < its page count, otherwise at the saved position, then releases the detached adapter.
     * With a saved position of 3 and 10 pages, pos -1 or 12 gives page 3 and pos 5 gives page 5.
     * An empty history returns false and changes nothing.
     */
    public boolean goBackTo(int pos) {
        if (history == null || history.isEmpty()) {

            return false;
        } else {

            ReaderAdapter current = null;
            if (pager.getAdapter() instanceof ReaderAdapter) {
                current = (ReaderAdapter) pager.getAdapter();
            }
            current.detachFrom(pager);
            HistoryEntry he = history.pop();
            int position = he.position;
            if (pos >= 0 && pos < he.adapter.getCount()) {
                position = pos;
            }
            he.adapter.attachTo(pager, position);
            if (current != null) {
                current.release();
            }
            return true;
        }
    }

    protected ViewPager initPager() {
        setContentView(ItemIds.html_reader_activity);
        return (ViewPager)findViewById(ViewIds.htmlViewPager);
    }

    public void layoutCloseReader(View v) {
        finish();
    }



    public void layoutOverlayBack(View v) {
        onBackPressed();
    }

    /**
     * The activity closes only after interception declines and the history has nothing left to
     * restore.
     */
    @Override
    public void onBackPressed() {
        if (interceptBack()) {
            return;
        }
        if (goBack()) return;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        title = getIntent().getStringExtra("HTML_TITLE");
        if (title == null) title = "";

        groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
        releaseDate = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
        issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
        indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
        indexFile = new File(indexFilePath);


        ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);


        releaseDateTime = new Date(releaseDate);

        if (CloudManager.isInitialized()) {
            String bmpJson = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
            CloudBookmarkManager.getFactory().fromJsonString(bmpJson);
        }


        // Lookup order: the session's group by id, then its issue by id, then the group's issue
        // for the release date.
        if (App.getInstance() != null && App.getInstance().getInitState() != null && App.getInstance().getInitState().getSessionInfo() != null) {
            group = App.getInstance().getInitState().getSessionInfo().getGroup(groupId);
            if (group != null) {
                issue = group.getIssue(issueId);
                if (issue == null) {
                    issue = group.findIssue(releaseDateTime);
                }
            }

        }

        // Falls back to the user issues model by id and takes the group from the issue it finds.
        if (issue == null && App.getInstance().getUserIssuesPolicy() != null && App.getInstance().getUserIssuesPolicy().getUserIssuesModel() != null) {
            issue = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(issueId);
            if (issue != null) {
                group = issue.getGroup();
            }
        }


        // Without an issue no reader can be built, so the activity closes before any view is set.
        if (issue == null) {
            finish();
            return;
        }


        pager = initPager();
        if (pager == null) {
            finish();
            return;
        }

        // With state saving off, the ViewPager restores no saved page on recreation; content
        // appears once the reader binds the pager.
        pager.setSaveEnabled(false);
        pager.addOnPageChangeListener(this);

        createReader(group, issue, indexFilePath);
        new InitTask().execute((Void) null);

    }

    /**
     * A Throwable from the report is ignored and leaves issueTracked false, so a later call tries
     * again.
     */
    protected void trackOpeningIssue() {
        if (issueTracked) return;
        try {
            App.getInstance().getConnectivityMonitor().trackIssueOpened(getIssueId(), getGroupId(), 0, "html");
            issueTracked = true;
        } catch (Throwable t) {

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A failure releasing one adapter does not stop the remaining adapters from being
        // released.
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                try {
                    history.get(i).adapter.release();
                } catch (Throwable e) {
                }
            }
        }
    }


    @Override
    public void onPageSelected(int i) {
        ReaderAdapter adapter = getReaderAdapter();
        // Requests the adapter's current page, not index i, together with the next one: current
        // page 4 requests pages 4 and 5.
        if (adapter != null && isPPDMode()) {
            int pageIdx = adapter.getCurrentPage();
            PdfPPDService.requestPages(
                    HtmlReaderActivity.this,
                    indexFile,
                    ppdAkamaiUrlTemplate,
                    ppdUrlTemplate,
                    ppdSecureDownload,
                    new int[] { pageIdx, pageIdx + 1 });
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    public void showKeyboard(View inputFiedl) {
        inputMethodManager.showSoftInput(inputFiedl, 0);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (ForegroundTracker.getInstance() != null) ForegroundTracker.getInstance().onActivityPaused(HtmlReaderActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ForegroundTracker.getInstance() != null) ForegroundTracker.getInstance().onActivityResumed(HtmlReaderActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isPPDMode()) {

            ppdReceiver = PdfPPDService.registerPpdReceiver(HtmlReaderActivity.this, indexFile, this);

            PdfPPDService.startDownload(HtmlReaderActivity.this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The field is null in non-PPD mode, where onStart registers nothing; clearing it prevents
        // a second unregister.
        if (ppdReceiver != null) {
            unregisterReceiver(ppdReceiver);
            ppdReceiver = null;
        }
    }


    @Override
    public void ppdPagePdfReady(int from, int to, boolean[] loaded) {
        try {
            ReaderAdapter adapter = getReaderAdapter();
            if (adapter != null) adapter.ppdPagePdfReady(from, to, loaded);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
