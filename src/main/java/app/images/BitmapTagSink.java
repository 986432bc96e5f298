package app.images;

import android.graphics.Bitmap;

/**
 * Receives a bitmap that ImageLoader.loadBitmap loads, and keeps the loader's tag for a key so a
 * later load for the same target can replace the running one.
 */
public interface BitmapTagSink {

    /**
     * Called on the main thread with the loaded bitmap. Returns whether the bitmap was used.
     */
    boolean onBitmapLoaded(String key, Bitmap bitmap);

    /**
     * Called on the main thread when the bitmap could not be loaded.
     */
    default boolean onBitmapFailed(String key) {
        return false;
    }

    /**
     * True when the sink already holds the bitmap for the key, so nothing is loaded.
     */
    default boolean isCached(String key) {
        return false;
    }

    Object getTag(String key);

    void setTag(String key, Object tag);
}
