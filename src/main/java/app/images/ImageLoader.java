package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.core.App;

/**
 * Loads images from URLs through Glide, into views or into a BitmapTagSink.
 */
public class ImageLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Loads url into imageView. The load follows the lifecycle of the view's own fragment or
     * activity, which is safer than the given context (it may be gone by then); key names the
     * image for the caller and is not needed by the loader.
     */
    public void loadImage(Context context, String url, long key, ImageView imageView) {
        Glide.with(imageView).load(url).into(imageView);
    }

    /**
     * Loads url as a bitmap and hands it to the sink on the main thread. May be called from any
     * thread. Nothing is loaded when the sink already holds the bitmap for key; a load the sink
     * still holds as its tag for key is cleared first.
     */
    public void loadBitmap(final String url, final String key, final BitmapTagSink sink) {
        if (sink.isCached(key)) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestManager glide = Glide.with(App.getInstance());
                Object previous = sink.getTag(key);
                if (previous instanceof Target) {
                    glide.clear((Target<?>) previous);
                }

                CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        sink.onBitmapLoaded(key, resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        sink.onBitmapFailed(key);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                };
                sink.setTag(key, target);
                glide.asBitmap().load(url).into(target);
            }
        });
    }
}
