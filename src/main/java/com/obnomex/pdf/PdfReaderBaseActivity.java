package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import app.res.BoolRes;
import app.res.StringResources;

import java.io.File;

/**
 * Base of the reader's screens. It reads the issue to show from the intent and keeps the pages
 * currently shown.
 * <p>
 * Intent extras: {@link #EXTRA_PDF_FILE_PATH} (the PDF file, or the directory of a page-by-page
 * issue), {@link #EXTRA_ISSUE_ID}, {@link #EXTRA_GROUP_ID}, {@link #EXTRA_HAS_MEDIA},
 * {@link #EXTRA_PREVIEW_MODE}, {@link #EXTRA_PPD_URL_TEMPLATE} and
 * {@link #EXTRA_PPD_AKAMAI_URL_TEMPLATE} (page-by-page download, "%s" takes the page number),
 * {@link #EXTRA_PPD_SECURE_DOWNLOAD}, {@link #EXTRA_LOCAL_TEXT_SEARCH},
 * {@link #EXTRA_SERVER_TEXT_SEARCH}, {@link #EXTRA_ARTICLE_TEMPLATE_DIR}.
 */
public abstract class PdfReaderBaseActivity extends P4PBaseActivity {

    public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
    public static final String EXTRA_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_HAS_MEDIA = "PDF_HAS_MEDIA";
    public static final String EXTRA_PREVIEW_MODE = "PDF_PREVIEW_MODE";
    public static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
    public static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";
    public static final String EXTRA_LOCAL_TEXT_SEARCH = "PDF_LOCAL_TEXT_SEARCH";
    public static final String EXTRA_SERVER_TEXT_SEARCH = "PDF_SERVER_TEXT_SEARCH";
    public static final String EXTRA_ARTICLE_TEMPLATE_DIR = "PDF_ARTICLE_TEMPLATE_DIR";

    /** Result code of the preview dialog's buy option. */
    public static final int RESULT_BUY = RESULT_FIRST_USER;

    /** Preference keys of the single-page ("50%") zoom in each orientation. */
    public static final String PREF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String PREF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";

    /** The pages shown now; set by the reader as the pager moves. */
    protected int[] mCurrRawPagesIdx;
    protected int[] mCurrLogicalPagesIdx;
    protected int[] mCurrLogicalPagesNo;

    private boolean resumed = false;

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }

    public int[] getCurrLogicalPageIdx() {
        return mCurrLogicalPagesIdx;
    }

    public int[] getCurrLogicalPageNo() {
        return mCurrLogicalPagesNo;
    }

    public String getPdfFilePath() {
        return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PDF_FILE_PATH);
    }

    /** The PDF file, or the directory of a page-by-page issue. */
    public File getPdfFile() {
        String path = getPdfFilePath();
        return path == null ? null : new File(path);
    }

    /** The issue's directory. */
    public File getPdfDir() {
        File f = getPdfFile();
        if (f == null)
            return null;
        return f.isDirectory() ? f : f.getParentFile();
    }

    public int getIssueId() {
        return getIntent() == null ? -1 : getIntent().getIntExtra(EXTRA_ISSUE_ID, -1);
    }

    public int getGroupId() {
        return getIntent() == null ? -1 : getIntent().getIntExtra(EXTRA_GROUP_ID, -1);
    }

    public String getPPDZipUrlTemplate() {
        return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PPD_URL_TEMPLATE);
    }

    public String getPPDAkamaiZipUrlTemplate() {
        return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE);
    }

    /** Page-by-page mode: the pages are downloaded while the issue is read. */
    public boolean isPPDMode() {
        return getPPDZipUrlTemplate() != null || getPPDAkamaiZipUrlTemplate() != null;
    }

    public boolean isSecureDownload() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false);
    }

    public boolean getPdfHasMedia() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_HAS_MEDIA, false);
    }

    /** Preview of an issue not bought yet: reaching the last page offers to buy it. */
    public boolean isPdfPreviewMode() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_PREVIEW_MODE, false);
    }

    public boolean isLocalTextSearchEnabled() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_LOCAL_TEXT_SEARCH, false);
    }

    public boolean isServerTextSearchEnabled() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_SERVER_TEXT_SEARCH, false);
    }

    /** Landscape: each raw page on its own at full width instead of double-page spreads. */
    public boolean getPdfLandscape50Zoom() {
        return App.getInstance().getDefaultPreferences().getBoolean(PREF_LANDSCAPE_50_ZOOM, false);
    }

    public boolean getPdfPortrait50Zoom() {
        return App.getInstance().getDefaultPreferences().getBoolean(PREF_PORTRAIT_50_ZOOM, false);
    }

    /** Portrait pages are fitted to the width only, never shrunk to the height. */
    public boolean getPdfPortraitFitWidthOnly() {
        return getResources().getBoolean(BoolRes.pdfPortraitFitPageWidthOnly);
    }

    /** Directory of the article view's HTML template. */
    public File getArticleViewHtmlTemplateDir() {
        String dir = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ARTICLE_TEMPLATE_DIR);
        return dir != null ? new File(dir) : new File(getFilesDir(), "pdfArticleTemplate");
    }

    /** True between onResume and onPause. */
    public boolean isResumedAux() {
        return resumed;
    }

    /**
     * The dialog shown at the end of a preview: buying closes the reader with {@link #RESULT_BUY},
     * so the screen that opened it can start the purchase.
     */
    public Dialog getPreviewModeDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(StringResources.pdfPreviewModePopupTitle)
                .setMessage(StringResources.pdfPreviewModePopupMsg)
                .setPositiveButton(StringResources.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_BUY);
                        finish();
                    }
                })
                .setNegativeButton(StringResources.pdfPreviewModeNoThanksOpt, null)
                .create();
    }

    public void showKeyboard(View input) {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(input, 0);
    }

    public void hideKeyboard(View input) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }
}
