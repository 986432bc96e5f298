/*
 * Decodes PDF page bitmaps handed over as a service stream into Glide bitmap resources, then fits
 * them to the requested size. The decoder either reads an image file the stream points to or fills
 * a bitmap taken from the shared pool. If the result is not exactly the target size, it is passed
 * through the crop or fit transformation matching the request's downsample strategy.
 */
package pdf.glide.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import com.bumptech.glide.load.ResourceDecoder;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.engine.Resource;

public class PdfBitmapDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Bitmap> {

    /**
     * Supplies recycled bitmaps for stream decoding, and takes bitmaps back once the wrapping
     * resource is released.
     */
    protected BitmapPool bitmapPool;

    /**
     * Created once per decoder and reused for every decode whose strategy needs resizing.
     */
    protected FitCenter fitTransform;
    protected CenterCrop centerCropTransform;
    protected CenterInside centerInsideTransform;


    public PdfBitmapDecoder(BitmapPool bitmapPool) {
        this.fitTransform = new FitCenter();
        this.centerCropTransform = new CenterCrop();
        this.centerInsideTransform = new CenterInside();
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(PdfServiceBitmapInputStream source, Options options) throws IOException {
        // Accepts every source, so this decoder is chosen for all data of this type.
        return true;
    }

    @Override
    public Resource<Bitmap> decode(PdfServiceBitmapInputStream source, int width, int height, Options options) throws IOException {

        // Read before decoding, because the strategy only matters when the decoded size differs
        // from the target.
        final DownsampleStrategy tt = options.get(DownsampleStrategy.OPTION);

        final Bitmap b;
        // A file-backed stream is decoded from disk, such as a prerendered thumbnail; otherwise
        // the stream's own width, height and config size a pooled bitmap that readInto fills.
        if (source.getFile() != null)
            b = BitmapFactory.decodeFile(source.getFile().getAbsolutePath());
        else {
            b = bitmapPool.get(source.getBitmapWidth(), source.getBitmapHeight(), source.getBitmapConfig());
            source.readInto(b);
        }

        final Resource<Bitmap> br = BitmapResource.obtain(b, bitmapPool);

        // An exact match, e.g. an 800x600 bitmap for an 800x600 target, skips transformation.
        if (b.getWidth() == width && b.getHeight() == height) {
            return br;
        } else {
            if (tt == DownsampleStrategy.FIT_CENTER) {
                return fitTransform.transform(App.getInstance(), br, width, height);
            } else if (tt == DownsampleStrategy.CENTER_OUTSIDE) {
                return centerCropTransform.transform(App.getInstance(), br, width, height);
            } else if (tt == DownsampleStrategy.CENTER_INSIDE) {
                        return centerInsideTransform.transform(App.getInstance(), br, width, height);
            }
            // Strategies other than the three handled above return the bitmap at its decoded size.
            return br; //ToDO generic transfers

        }
    }

}
