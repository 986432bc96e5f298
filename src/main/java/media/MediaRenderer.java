package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;

/**
 * Draws the preview image of a media item into the item's rectangle on the page.
 */
public class MediaRenderer {

    protected final File imageFile;
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected Bitmap bitmap;

    public MediaRenderer(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * @return false when the image cannot be loaded, so the caller draws a default instead.
     */
    public boolean draw(Canvas canvas, RectF rect, float zoom) {
        if (bitmap == null || bitmap.isRecycled())
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null)
            return false;
        canvas.drawBitmap(bitmap, null, rect, paint);
        return true;
    }
}
