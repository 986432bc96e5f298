package pdf.glide.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import b2.q_2;
import b2.j_2;
import b2.i_2;
import b2.l_2;

import com.bumptech.glide.load.ResourceDecoder;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

import r1.Options;

import v1.BitmapPool;

import b2.BitmapResource;
import u1.Resource;

public class PdfBitmapDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Bitmap> {

    protected BitmapPool bitmapPool;

    protected q_2 fitTransform;
    protected j_2 centerCropTransform;
    protected i_2 centerInsideTransform;


    public PdfBitmapDecoder(BitmapPool bitmapPool) {
        this.fitTransform = new q_2();
        this.centerCropTransform = new j_2();
        this.centerInsideTransform = new i_2();
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(PdfServiceBitmapInputStream source, Options options) throws IOException {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(PdfServiceBitmapInputStream source, int width, int height, Options options) throws IOException {

        // The transformation option picks which transform resizes a bitmap that does not match the
        // target.
        final l_2 tt = options.get(l_2.f);

        final Bitmap b;
        // File-backed streams come from the thumbnail cache and are decoded from disk, while other
        // streams fill a pool bitmap of their own width, height and config.
        if (source.getFile() != null)
            b = BitmapFactory.decodeFile(source.getFile().getAbsolutePath());
        else {
            b = bitmapPool.e(source.getWidth(), source.getHeight(), source.getConfig());
            source.fillBitmap(b);
        }

        final Resource<Bitmap> br = BitmapResource.obtain(b, bitmapPool);

        // An exact size match skips the transforms.
        if (b.getWidth() == width && b.getHeight() == height) {
            return br;
        } else {
            if (tt == l_2.a) {
                return fitTransform.b(App.getInstance(), br, width, height);
            } else if (tt == l_2.b) {
                return centerCropTransform.b(App.getInstance(), br, width, height);
            } else if (tt == l_2.c) {
                        return centerInsideTransform.b(App.getInstance(), br, width, height);
            }
            return br; //ToDO generic transfers

        }
    }

}
