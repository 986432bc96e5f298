package controllers;

import android.graphics.Bitmap;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ShareHelper;

import app.res.StringResources;

/**
 * Shares images cut out of the pages.
 */
public class ShareController {

    protected final PdfReaderActivity activity;

    public ShareController(PdfReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the share chooser for the bitmap, written as a JPEG in the background.
     */
    public void shareBitmap(Bitmap bitmap) {
        if (bitmap != null)
            ShareHelper.shareBitmap(activity, bitmap, "image/jpeg", StringResources.pdf_share_choose_app);
    }
}
