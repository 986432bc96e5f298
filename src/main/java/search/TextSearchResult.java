package search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obnomex.pdf.engine.PdfPage;

import java.util.ArrayList;
import java.util.List;

/**
 * One hit of a text search: the page and the hit's boxes in page units (0..1 of the page's width
 * and height).
 */
public class TextSearchResult {

    protected static final Paint highlightPaint = new Paint();
    static {
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setAlpha(100);
    }

    protected final PdfPage page;
    protected final List<RectF> boxes;
    protected final RectF scratch = new RectF();

    public TextSearchResult(PdfPage page, List<RectF> boxes) {
        this.page = page;
        this.boxes = boxes == null ? new ArrayList<RectF>() : boxes;
    }

    public PdfPage getPage() {
        return page;
    }

    /**
     * Draws the boxes scaled to a page drawn width x height at (left, top).
     */
    public void drawHighlight(Canvas canvas, float width, float height, float left, float top) {
        for (RectF box : boxes) {
            scratch.set(left + box.left * width, top + box.top * height,
                    left + box.right * width, top + box.bottom * height);
            canvas.drawRect(scratch, highlightPaint);
        }
    }
}
