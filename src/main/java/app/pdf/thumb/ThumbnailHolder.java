/*
 * Holds one thumbnail row and fills it from a PdfPage: bookmark icon, current-page mark, page
 * number text and the page image. bindPage stores pdfPage and asks the activity's TileManager for
 * a thumbnail, passing this holder as the render listener. The bitmap then arrives either at once
 * or later through onRendered or onBitmapLoaded, which post it to the main thread. Portrait pages
 * use singleImage and others use doubleImage, so bindPage and both callbacks must agree on that
 * choice. Clicking a bound row posts an evThumbSelected event carrying the page.
 */
package app.pdf.thumb;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ResourceColors;
import app.res.ViewIds;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.TileManager;

import app.images.BitmapTagSink;

import controllers.BookmarkController;

public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BitmapTagSink, PageRenderListener{
    protected TextView pageNoText;
    protected ImageView singleImage, doubleImage;
    protected View bookmarkIcon;
    protected View currMarkLayout, currMarkImage;
    protected PdfPage pdfPage;
    /**
     * Single tag slot shared by setTag and getTag; the key argument is ignored by both.
     */
    protected Object tag;

    public ThumbnailHolder(View itemView) {
        super(itemView);
        pageNoText = itemView.findViewById(ViewIds.pdfOThumbPageNoTextView);
        singleImage = itemView.findViewById(ViewIds.pdfOThumbSinglePageImage);
        doubleImage = itemView.findViewById(ViewIds.pdfOThumbDoublePageImage);
        bookmarkIcon = itemView.findViewById(ViewIds.pdfOThumbBookmark);
        // The current-page mark is either a FrameLayout, whose background is tinted, or an
        // ImageView, which is shown or hidden. Only the matching field is set and the other stays
        // null, so every use checks both.
        View anyCurrLayout = itemView.findViewById(ViewIds.pdfOThumbCurrMarkLayout);
        if(anyCurrLayout instanceof FrameLayout){
            currMarkLayout = anyCurrLayout;
        }else if(anyCurrLayout instanceof ImageView){
            currMarkImage = anyCurrLayout;
        }

        // Listeners attach only to views the layout marks clickable, so the layout decides which
        // part of the row reacts to taps.
        if(singleImage != null && singleImage.isClickable()){
            singleImage.setOnClickListener(this);
        }
        if(doubleImage != null && doubleImage.isClickable()){
            doubleImage.setOnClickListener(this);
        }
        if(itemView.isClickable()){
            itemView.setOnClickListener(this);
        }

    }

    @Override
    public boolean onBitmapLoaded(String key, final Bitmap bitmap) {
        // Portrait pages draw into singleImage and all others into doubleImage, as in bindPage.
        // The update is posted to the main looper because this callback may run on another thread.
        if(pdfPage.isPortrait()){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    singleImage.setImageBitmap(bitmap);
                    singleImage.postInvalidate();
                }
            });

        }else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doubleImage.setImageBitmap(bitmap);
                    doubleImage.postInvalidate();
                }
            });
        }
        // Returns true in both branches, before the posted update has actually run.
        return true;
    }

    /**
     * Reports false for every key; the holder keeps no cache of its own.
     */
    @Override
    public boolean isCached(String key) {
        return false;
    }

    @Override
    public Object getTag(String key) {
        return tag;
    }

    @Override
    public void onRendered(final TileManager.Tile tile, boolean fromCache) {
        // A recycled holder may receive a tile for a page it no longer shows, so the tile is used
        // only when its page index matches the bound page and it carries a bitmap.
        if(pdfPage.getIndex() == tile.getPageIndex() && tile.getBitmap() != null){
            if(pdfPage.isPortrait()){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        singleImage.setImageBitmap(tile.getBitmap());
                        singleImage.postInvalidate();
                    }
                });

            }else{
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        doubleImage.setImageBitmap(tile.getBitmap());
                        doubleImage.postInvalidate();
                    }
                });
            }
        }
    }



    @Override
    public void setTag(String key, Object tag) {
        this.tag = tag;
    }

    public void bindPage(PdfPage pdfPage, PdfReaderActivity activity){
        this.pdfPage = pdfPage;
        // A null page blanks the row: no bookmark, no current mark, no text, and both images GONE.
        if(pdfPage == null){
            bookmarkIcon.setVisibility(View.INVISIBLE);
            if(currMarkLayout!=null) {
                currMarkLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            if(currMarkImage!=null){
                currMarkImage.setVisibility(View.INVISIBLE);
            }
            pageNoText.setText(null);
            doubleImage.setVisibility(View.GONE);
            singleImage.setVisibility(View.GONE);
        }else {

            final BookmarkController bookmarkController = activity.getBookmarkController();
            if(bookmarkController != null && bookmarkController.isBookmarked(pdfPage)){
                bookmarkIcon.setVisibility(View.VISIBLE);
            }else{
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }

            // The current selection holds one or two raw page indices, and the page counts as
            // current when it equals any entry. For example, a selection of [4, 5] marks pages 4
            // and 5 only. A null array or any other length marks nothing.
            final boolean isCurr = (activity.getCurrRawPageIdx() != null && activity.getCurrRawPageIdx().length == 1 && activity.getCurrRawPageIdx()[0] == pdfPage.getIndex())
                    || (activity.getCurrRawPageIdx() != null && activity.getCurrRawPageIdx().length == 2 && (activity.getCurrRawPageIdx()[0] == pdfPage.getIndex() || activity.getCurrRawPageIdx()[1] == pdfPage.getIndex()));
            if(isCurr){
                if(currMarkLayout!=null) {
                    currMarkLayout.setBackgroundColor(activity.getResources().getColor(ResourceColors.pdf_page_thumb_curr_mark));
                }
                if(currMarkImage!=null) {
                    currMarkImage.setVisibility(View.VISIBLE);
                }
            }else{
                if(currMarkLayout!=null) {
                    currMarkLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                if(currMarkImage!=null) {
                    currMarkImage.setVisibility(View.INVISIBLE);
                }
            }
            // The label is built by the activity from the page's logical pages, not from its raw
            // index.
            pageNoText.setText(activity.formatThumbPageIdxText(pdfPage.getLogicalPages()));

            // Any failure while requesting the thumbnail is printed and swallowed, leaving the
            // text and marks set above in place.
            try {
                if (pdfPage.isPortrait()) {
                    doubleImage.setVisibility(View.GONE);
                    singleImage.setVisibility(View.VISIBLE);

                    // Passing this holder as listener lets a later render reach onRendered; a tile
                    // returned now with a bitmap is shown at once.
                    final TileManager.Tile tile = activity.getTileManager().requestThumbnail(pdfPage.getIndex(), this);
                    if(tile != null && tile.getBitmap() != null){
                        singleImage.setImageBitmap(tile.getBitmap());
                    }else{
                        // Clearing the image stops a recycled row from showing the previous page's
                        // bitmap until the new one arrives.
                        singleImage.setImageBitmap(null);
                    }

                } else {
                    doubleImage.setVisibility(View.VISIBLE);

                    final TileManager.Tile tile = activity.getTileManager().requestThumbnail(pdfPage.getIndex(), this);
                    if(tile != null && tile.getBitmap() != null){
                        doubleImage.setImageBitmap(tile.getBitmap());
                    }else{
                        doubleImage.setImageBitmap(null);
                    }
                    // singleImage is hidden with INVISIBLE rather than GONE, so it still takes up
                    // layout space beside doubleImage.
                    singleImage.setVisibility(View.INVISIBLE);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on a row bound to no page post nothing.
        if(pdfPage != null) {
            EventPoster.post("evThumbSelected", pdfPage);
        }
    }
}
