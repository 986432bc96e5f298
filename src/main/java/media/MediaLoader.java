package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.util.LicenceTextLoader;

import org.json.JSONArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the media of an issue ("media.json" beside the document) and keeps the bitmaps used to
 * draw media items: each item's preview image ("id.png" or "id.jpg" in the media dir) and default
 * images from the app's resources.
 */
public class MediaLoader {

    public static final String MEDIA_FILE = "media.json";
    private static final String TAG = "MediaLoader";

    private static final MediaLoader instance = new MediaLoader();

    protected File mediaDir;
    protected final Map<String, MediaRenderer> renderers = new HashMap<String, MediaRenderer>();
    protected final SparseArray<Bitmap> resourceBitmaps = new SparseArray<Bitmap>();

    public static MediaLoader getInstance() {
        return instance;
    }

    /**
     * Creates dir when it is missing.
     */
    public static File ensureDir(File dir) {
        if (dir != null && !dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Loads the media of the document file, or of the directory given. Without a media file the
     * result has no items.
     */
    public static PdfMedia load(File fileOrDir) {
        File dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParentFile();
        JSONArray pages = null;
        File f = new File(dir, MEDIA_FILE);
        if (f.exists()) {
            try {
                pages = new JSONArray(LicenceTextLoader.readText(f));
            } catch (Throwable t) {
                App.logErrorException(TAG, "media not readable: " + f, t);
            }
        }
        synchronized (instance) {
            if (instance.mediaDir == null || !instance.mediaDir.equals(dir))
                instance.renderers.clear();
            instance.mediaDir = dir;
        }
        return new PdfMedia(dir, pages);
    }

    /**
     * The renderer of a media item's preview image; null when the item has no preview. With
     * create unset, only a renderer made before is returned.
     */
    public synchronized MediaRenderer findRenderer(String mediaId, boolean create) {
        if (mediaId == null || mediaDir == null)
            return null;
        MediaRenderer r = renderers.get(mediaId);
        if (r == null && create) {
            for (String ext : new String[]{".png", ".jpg"}) {
                File f = new File(mediaDir, mediaId + ext);
                if (f.exists()) {
                    r = new MediaRenderer(f);
                    renderers.put(mediaId, r);
                    break;
                }
            }
        }
        return r;
    }

    /**
     * A drawable resource as a bitmap, decoded once.
     */
    public synchronized Bitmap loadBitmap(int resId) {
        Bitmap b = resourceBitmaps.get(resId);
        if (b == null) {
            b = BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
            if (b != null)
                resourceBitmaps.put(resId, b);
        }
        return b;
    }
}
