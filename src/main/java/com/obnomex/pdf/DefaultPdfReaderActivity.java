package com.obnomex.pdf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PdfView;

import java.util.List;

import app.brivetor.Issue;
import app.res.ItemIds;
import app.res.ViewIds;
import media.PdfMedia;
import search.TextSearchResult;

/**
 * The PDF reader of a downloaded issue, started with the extras PdfReaderBaseActivity and
 * PdfReaderActivity read. Its overlay shows the issue's name and the pages shown, opens the page
 * overview and searches the issue; a long press cuts out part of the page to share it, and
 * articles of a page open in the article view.
 */
public class DefaultPdfReaderActivity extends PdfReaderActivity {

    protected View overlay;
    protected TextView title;
    protected TextView searchField;
    protected ListView searchResults;

    @Override
    protected void setupLayoutOnCreate() {
        setContentView(ItemIds.pdf_reader_activity);
        mPager = findViewById(ViewIds.pdfViewPager);
    }

    @Override
    protected void initOverlay() {
        overlay = findViewById(ViewIds.pdfReaderOverlayViewContainer);
        title = findViewById(ViewIds.pdfOverlayTopBarTitleTextView);
        searchResults = findViewById(ViewIds.pdfSearchListView);
        searchField = findViewById(ViewIds.pdfSearchEditText);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH || getTextSearch() == null)
                return false;
            getTextSearch().search(v.getText().toString(), results ->
                    searchResults.setAdapter(new ArrayAdapter<TextSearchResult>(this, android.R.layout.simple_list_item_1, results)));
            return true;
        });
        searchResults.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                getTextSearch().select((TextSearchResult) parent.getItemAtPosition(position)));
    }

    @Override
    public void showOverlay(boolean animated) {
        overlay.setVisibility(View.VISIBLE);
        refreshOverlayState();
    }

    @Override
    public void hideOverlay(boolean animated) {
        overlay.setVisibility(View.GONE);
    }

    @Override
    public boolean isOverlayShown() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void notifyOverlayDataSetChanged() {
        refreshOverlayState();
    }

    /** The issue's name and the pages shown; the search field only when the issue can be searched. */
    @Override
    public void refreshOverlayState() {
        Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(getIssueId());
        String pages = formatThumbPageIdxText(getCurrLogicalPageNo());
        title.setText((issue != null ? issue.getName() : "") + (pages != null ? " · " + pages : ""));
        searchField.setVisibility(getTextSearch() != null ? View.VISIBLE : View.GONE);
    }

    /** The page overview; the page picked there comes back through onActivityResult. */
    public void layoutOpenIndex(View v) {
        startActivityForResult(new Intent(this, PdfIndexActivity.class).putExtras(getIntent()), 1002);
    }

    public void layoutCloseReader(View v) {
        finish();
    }

    /** A long press starts cutting out a rectangle of the page. */
    @Override
    public boolean pdfViewLongPressOverride(PdfView cutModeView) {
        if (getShareController() == null)
            return false;
        getPdfCutMenuController().setCutModeEnabled(true);
        cutModeView.startCut(1);
        return true;
    }

    /** Articles open in the article view, with the page's other articles after them. */
    @Override
    public boolean onPdfMediaClick(List<PdfMedia.AnnotationItem> mediaItems) {
        PdfMedia.AnnotationItem item = mediaItems == null || mediaItems.isEmpty() ? null : mediaItems.get(0);
        if (!(item instanceof PdfMedia.UnsupportedMediaItem || item instanceof PdfMedia.UnsupportedMediaItemAlt))
            return super.onPdfMediaClick(mediaItems);
        int page = item.getSourceKey();
        startActivity(new Intent(this, PdfArticleViewActivity.class)
                .putExtra("pdfMediaDirPath", getPdfMedia().getMediaDir().getAbsolutePath())
                .putExtra("pdfMediaJson", getPdfMedia().getPageJson(page).toString())
                .putExtra("pdfRawPageIdx", page)
                .putExtra("pdfSelectedMediaIdx", getPdfMediaForPage(page).indexOf(item)));
        return true;
    }
}
