package media;

import android.text.TextUtils;
import android.webkit.WebView;

import com.obnomex.util.LicenceTextLoader;

import java.io.File;

/**
 * Renders text articles into a WebView through the article template ("article.html" in the
 * template dir). The template's placeholders {{title}}, {{text}} and {{fontSize}} are filled in;
 * relative links resolve against the media dir.
 */
public class HtmlTemplate {

    public static final String TEMPLATE_FILE = "article.html";
    protected static final String DEFAULT_TEMPLATE = "<html><head><meta name=\"viewport\" "
            + "content=\"width=device-width\"/></head><body style=\"font-size:{{fontSize}}\">"
            + "<h2>{{title}}</h2><div>{{text}}</div></body></html>";

    protected final File mediaDir;
    protected final String[] fontSizes;
    protected final String template;

    public HtmlTemplate(File templateDir, File mediaDir, String[] fontSizes, int fontSizeIndex) {
        this.mediaDir = mediaDir;
        this.fontSizes = fontSizes;
        File f = templateDir == null ? null : new File(templateDir, TEMPLATE_FILE);
        // The default template stands in when the file is missing or cannot be read.
        String text = f != null && f.exists() ? LicenceTextLoader.readText(f) : null;
        this.template = text != null ? text : DEFAULT_TEMPLATE;
    }

    /** The media dir the template resolves against. */
    public File getDir() {
        return mediaDir;
    }

    public void render(PdfMedia.UnsupportedMediaItemAlt item, WebView view, int fontSizeIndex) {
        String size = fontSizes[Math.max(0, Math.min(fontSizeIndex, fontSizes.length - 1))];
        String html = template.replace("{{title}}", TextUtils.htmlEncode(item.getTitle()))
                .replace("{{text}}", item.getText())
                .replace("{{fontSize}}", size);
        view.loadDataWithBaseURL("file://" + mediaDir.getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
    }
}
