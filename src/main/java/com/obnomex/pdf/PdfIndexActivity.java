/*
 * Shows the open PDF's pages as a thumbnail grid and returns the chosen page to the caller as the
 * activity result. The result starts as RESULT_CANCELED and is replaced only when a thumbnail
 * selection event arrives while the activity is resumed. In PPD mode a receiver is registered from
 * onStart to onStop, and each page-ready callback refreshes the whole grid on the UI thread.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.gui.GridAutofitLayoutManager;

import app.res.ItemIds;
import app.res.ViewIds;
import app.pdf.thumb.ThumbnailAdapter;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PpdListener, EventListener {

    public static final String TAG = PdfIndexActivity.class.getSimpleName();

    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    protected RecyclerView mRecyclerView;
    protected ThumbnailAdapter mAdapter;


    public int getPdfPageThumbRecourceId() {
        return ItemIds.pdf_page_thumb_item;
    }



    public void layoutCloseIndex(View v) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ItemIds.pdf_index_activity);
        mRecyclerView = findViewById(ViewIds.pdfIndexRecyclerView);

        // The span lookup reads mAdapter only when the grid is laid out, so it sees the adapter
        // assigned below. View type 0 takes one span, type 1 takes two, and any other type takes
        // zero.
        if(mRecyclerView.getLayoutManager() instanceof GridAutofitLayoutManager) {
            ((GridAutofitLayoutManager)mRecyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (mAdapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        default:
                            return 0;
                    }
                }
            });
        }

        // Each thumbnail item's layout comes from getPdfPageThumbRecourceId, so a subclass can
        // change it by overriding that method.
        mAdapter = new ThumbnailAdapter(PdfReaderActivity.get()) {
            @Override
            public int getItemLayoutId() {
                return getPdfPageThumbRecourceId();
            }
        };

        mRecyclerView.setAdapter(mAdapter);

        EventPoster.register("evThumbSelected", this);

        // Leaving without a selection reports cancel.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(isPPDMode()) {
            mPPDBroadcastReceiver = PdfPPDService.registerPpdReceiver(this, getPdfDir(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mPPDBroadcastReceiver != null) {
            unregisterReceiver(mPPDBroadcastReceiver);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // thumbnail selection arrives through the "evThumbSelected" event instead
    }

    @Override
    public void ppdPagePdfReady(int pagezeroBased, int length, boolean[] available) {
        // The callback may arrive off the main thread, and the adapter must be notified on it. Its
        // arguments are ignored, and every thumbnail is rebound.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public boolean uiEvent(String event, Object param) {
        // While the activity is not resumed, events are declined with false. Otherwise true is
        // returned, even for events this class does not handle.
        if(!isResumedAux()) return false;

        if(event.equals("evThumbSelected")) {
            if(param instanceof PdfPage) {
                // Adding one keeps page 0 distinct from RESULT_CANCELED (0). For example, the page
                // at index 4 returns 5.
                setResult(((PdfPage)param).getIndex() + 1);
                finish();
            }
        }
        return true;
    }
}
