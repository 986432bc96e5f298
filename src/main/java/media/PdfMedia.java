package media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rich media of an issue: per raw page a list of annotation items (videos, HTML5 content,
 * links, images, galleries, articles). The media file holds a JSON array with one array of item
 * objects per raw page. Each item has "type", "id", "number", "z" and "rect" [x, y, w, h] in page
 * units (0..1 of the page's width and height), plus the fields of its type.
 */
public class PdfMedia {

    /** Topmost item first. */
    public static final Comparator<AnnotationItem> ZORDER = new Comparator<AnnotationItem>() {
        @Override
        public int compare(AnnotationItem a, AnnotationItem b) {
            return b.zOrder < a.zOrder ? -1 : (b.zOrder == a.zOrder ? 0 : 1);
        }
    };

    protected final File mediaDir;
    protected final JSONArray pages;
    protected final SparseArray<List<AnnotationItem>> itemsByPage = new SparseArray<List<AnnotationItem>>();

    public PdfMedia(File mediaDir, JSONArray pages) {
        this.mediaDir = mediaDir;
        this.pages = pages == null ? new JSONArray() : pages;
    }

    public File getMediaDir() {
        return mediaDir;
    }

    /** The item objects of a raw page as the media file holds them; null when the page has none. */
    public JSONArray getPageJson(int rawPageIdx) {
        return pages.optJSONArray(rawPageIdx);
    }

    /**
     * The items of a raw page, parsed once; null when the page has none.
     */
    public synchronized List<AnnotationItem> getMediaForPage(int rawPageIdx) {
        List<AnnotationItem> items = itemsByPage.get(rawPageIdx);
        if (items == null) {
            JSONArray arr = pages.optJSONArray(rawPageIdx);
            if (arr == null || arr.length() == 0)
                return null;
            items = Collections.unmodifiableList(parseAnnotations(arr, rawPageIdx));
            itemsByPage.put(rawPageIdx, items);
        }
        return items;
    }

    /**
     * Parses one page's item objects; entries of unknown type are skipped.
     */
    public List<AnnotationItem> parseAnnotations(JSONArray arr, int rawPageIdx) {
        List<AnnotationItem> items = new ArrayList<AnnotationItem>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            AnnotationItem item = o == null ? null : createItem(o.optString("type", ""), o);
            if (item != null) {
                item.init(this, o, rawPageIdx);
                items.add(item);
            }
        }
        return items;
    }

    protected AnnotationItem createItem(String type, JSONObject o) {
        switch (type) {
            case "video": return new VideoMediaItem();
            case "html": return new HtmlMediaItem();
            case "action": return new ActionMediaItem();
            case "page": return new PageLinkMediaItem();
            case "url": return new UrlMediaItem();
            case "article": return new UnsupportedMediaItem();
            case "articleText": return new UnsupportedMediaItemAlt();
            case "gray": return new GrayItem();
            case "image": return new Image();
            case "gallery": return new GalleryItem();
            case "button": return new Button();
            case "link": return new Link();
            default: return null;
        }
    }

    /**
     * A name relative to the media dir, or an absolute URL, as a URI string.
     */
    public String resolveUri(String name) {
        if (name == null || name.length() == 0)
            return null;
        if (name.contains("://"))
            return name;
        return Uri.fromFile(new File(mediaDir, name)).toString();
    }

    public static class AnnotationItem {
        protected PdfMedia media;
        protected JSONObject json;
        protected String mediaId;
        protected int number;
        protected int zOrder;
        protected int rawPageIdx;
        /** Position in page units. */
        protected final RectF pageRect = new RectF();
        /** Where the item was last drawn, relative to the page's top-left corner. */
        protected final RectF rect = new RectF();

        protected void init(PdfMedia media, JSONObject o, int rawPageIdx) {
            this.media = media;
            this.json = o;
            this.rawPageIdx = rawPageIdx;
            mediaId = o.optString("id", null);
            number = o.optInt("number", 0);
            zOrder = o.optInt("z", 0);
            JSONArray r = o.optJSONArray("rect");
            if (r != null && r.length() == 4) {
                float x = (float) r.optDouble(0), y = (float) r.optDouble(1);
                pageRect.set(x, y, x + (float) r.optDouble(2), y + (float) r.optDouble(3));
            }
        }

        public String getMediaId() {
            return mediaId;
        }

        public int getNumber() {
            return number;
        }

        /** The raw page the item belongs to. */
        public int getSourceKey() {
            return rawPageIdx;
        }

        public RectF getRect() {
            return rect;
        }

        /** The item's rectangle on a page drawn width x height pixels. */
        public RectF getScaledRect(float width, float height) {
            return new RectF(pageRect.left * width, pageRect.top * height,
                    pageRect.right * width, pageRect.bottom * height);
        }

        /**
         * Records where the item was drawn (drawn, in page coordinates).
         */
        public void updateBounds(RectF drawn, Rect clip) {
            rect.set(drawn);
        }

        protected String optUri(String key) {
            return media.resolveUri(json.optString(key, null));
        }

        protected File optFile(String key) {
            String name = json.optString(key, null);
            return name == null ? null : new File(media.getMediaDir(), name);
        }
    }

    /** A video, played by an app the user picks. */
    public static class VideoMediaItem extends AnnotationItem {
        public boolean play(Activity activity, CharSequence chooserTitle) {
            String uri = optUri("url");
            if (uri == null)
                return false;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(uri), "video/*");
                activity.startActivity(Intent.createChooser(intent, chooserTitle));
                return true;
            } catch (Throwable t) {
                App.logErrorException("PdfMedia", "video failed: " + uri, t);
                return false;
            }
        }
    }

    /** HTML5 content shown in PdfHTML5Activity. */
    public static class HtmlMediaItem extends AnnotationItem {
        public String getUrl() {
            return optUri("url");
        }
    }

    /** An app link (deep link) that the app handles itself. */
    public static class ActionMediaItem extends AnnotationItem {
        public boolean perform(PdfReaderActivity activity) {
            String url = json.optString("url", null);
            return url != null && App.getInstance().getBrowserPolicy() != null
                    && App.getInstance().getBrowserPolicy().handleUrl(url);
        }
    }

    /** A jump to another page of the issue. */
    public static class PageLinkMediaItem extends AnnotationItem {
        /** The logical index of the target page. */
        public int getPageIndex() {
            return json.optInt("page", 0);
        }
    }

    /** A web address, opened in the browser. */
    public static class UrlMediaItem extends AnnotationItem {
        public String getUrl() {
            return json.optString("url", null);
        }
    }

    /** An article with one web page per font size; shown in the article view, not by the reader. */
    public static class UnsupportedMediaItem extends AnnotationItem {
        public String getSmallUrl() {
            return optUri("smallUrl");
        }

        public String getMediumUrl() {
            return optUri("mediumUrl");
        }

        public String getLargeUrl() {
            return optUri("largeUrl");
        }
    }

    /** An article given as title and text, rendered through the article HTML template. */
    public static class UnsupportedMediaItemAlt extends AnnotationItem {
        public String getTitle() {
            return json.optString("title", "");
        }

        public String getText() {
            return json.optString("text", "");
        }
    }

    /** A grey box that covers a region of the page. */
    public static class GrayItem extends AnnotationItem {
    }

    /** An item showing one image file. */
    public static class ImageItem extends AnnotationItem {
        public File getFile() {
            return optFile("file");
        }
    }

    /** An image that opens full screen when tapped. */
    public static class Image extends ImageItem {
    }

    /** Images with captions, shown on the page and swiped through. */
    public static class GalleryItem extends AnnotationItem {
        public File[] getFiles() {
            JSONArray arr = json.optJSONArray("files");
            if (arr == null)
                return null;
            File[] files = new File[arr.length()];
            for (int i = 0; i < files.length; i++)
                files[i] = new File(media.getMediaDir(), arr.optString(i));
            return files;
        }

        public String[] getDescriptions() {
            return strings("descriptions");
        }

        public String[] getOtherDescriptions() {
            return strings("otherDescriptions");
        }

        protected String[] strings(String key) {
            JSONArray arr = json.optJSONArray(key);
            String[] res = new String[arr == null ? 0 : arr.length()];
            for (int i = 0; i < res.length; i++)
                res[i] = arr.isNull(i) ? null : arr.optString(i);
            return res;
        }
    }

    /** A gallery that opens full screen when tapped. */
    public static class Button extends GalleryItem {
    }

    /** A gallery on the page that opens full screen at its current image when double-tapped. */
    public static class Link extends Button {
    }
}
