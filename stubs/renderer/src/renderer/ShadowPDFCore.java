/*
 * Stand-in for the native PDF library "pdf" that PDFCore loads (System.loadLibrary) and calls
 * through its native methods. The library is a renderer and is not rebuilt: under Robolectric this
 * shadow (named in src/test/resources/robolectric.properties) replaces PDFCore's static loader and
 * its native methods, so PDFCore.java itself runs unchanged. Page count, page sizes (points) and
 * pixels come from Apache PDFBox.
 */
package renderer;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.PDFCore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

@Implements(value = PDFCore.class, isInAndroidSdk = false)
public class ShadowPDFCore {

    private PDDocument document;
    private PDFRenderer renderer;
    private int selected = -1;

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The number of pages, 0 when the file is no readable PDF. */
    @Implementation
    protected int openFile(String path, int flags) {
        try {
            document = Loader.loadPDF(new File(path));
            renderer = new PDFRenderer(document);
            return document.getNumberOfPages();
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected void releaseFile() {
        try {
            if (document != null) document.close();
        } catch (Exception ignored) {
        }
        document = null;
        renderer = null;
    }

    @Implementation
    protected int getPageWidth(int index) {
        return Math.round(box(index).getWidth());
    }

    @Implementation
    protected int getPageHeight(int index) {
        return Math.round(box(index).getHeight());
    }

    @Implementation
    protected void selectPage(int pageIndex) {
        selected = pageIndex;
    }

    /**
     * Draws the region (clipLeft, clipTop, clipWidth x clipHeight) of the page scaled to
     * pageWidth x pageHeight pixels into the top-left corner of target (the arguments in
     * BitmapRenderer.render's order).
     */
    @Implementation
    protected boolean renderPage(int index, Bitmap target, int pageWidth, int pageHeight, int clipLeft, int clipTop,
                                 int clipWidth, int clipHeight) {
        int w = Math.min(clipWidth, target.getWidth()), h = Math.min(clipHeight, target.getHeight());
        if (renderer == null || w <= 0 || h <= 0) return false;
        try {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // PDFBox clears the page to the background colour before drawing it
            g.setBackground(Color.WHITE);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.translate(-clipLeft, -clipTop);
            PDRectangle box = box(index);
            renderer.renderPageToGraphics(index, g, pageWidth / box.getWidth(), pageHeight / box.getHeight());
            g.dispose();
            target.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected boolean renderSelectedPage(Bitmap target, int pageWidth, int pageHeight, int clipLeft, int clipTop,
                                         int clipWidth, int clipHeight) {
        return renderPage(selected, target, pageWidth, pageHeight, clipLeft, clipTop, clipWidth, clipHeight);
    }

    private PDRectangle box(int index) {
        return document.getPage(index).getMediaBox();
    }
}
