package com.obnomex.p4p.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.images.BitmapTagSink;

/**
 * The app's image loading, done by Glide: feed images into their views, and bitmaps (for example
 * notification pictures) handed to a BitmapTagSink.
 */
public class ImageLoader {

    private final Context appContext;

    public ImageLoader(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Shows the image at url in the view. key identifies the item the view is bound to; Glide
     * itself drops the pending load of a view that is bound again, so key needs no handling here.
     */
    public void loadImage(Context context, String url, long key, ImageView view) {
        if (view == null) {
            return;
        }
        Context ctx = context != null ? context : appContext;
        if (url == null || url.isEmpty()) {
            Glide.with(ctx).clear(view);
            view.setImageDrawable(null);
            return;
        }
        Glide.with(ctx).load(url).into(view);
    }

    /**
     * Loads the bitmap at url and hands it to the sink on the main thread. A bitmap the sink holds
     * as its tag for this url is handed over without loading again. tag names the request in logs.
     */
    public void loadBitmap(final String tag, final String url, final BitmapTagSink sink) {
        Object cached = sink.getTag(url);
        if (cached instanceof Bitmap) {
            sink.onBitmapLoaded(url, (Bitmap) cached);
            return;
        }
        App.getInstance().runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Glide.with(appContext).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        sink.setTag(url, bitmap);
                        sink.onBitmapLoaded(url, bitmap);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        App.logError("ImageLoader", "bitmap not loaded: " + tag);
                        sink.onBitmapFailed(url);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        });
    }
}
