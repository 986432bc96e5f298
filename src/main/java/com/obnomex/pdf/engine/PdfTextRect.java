/*
 * A rectangle in page coordinates for a run of text, together with its character offset and the
 * page size. drawRange scales it into view coordinates and fills the part covering a character
 * subrange, treating every character as the same width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {
    public String text;

    public float pageWidth;
    public float pageHeight;
    public int offset;

    public PdfTextRect(String text, int offset, float pageWidth,
                       float pageHeight, float left, float top, float right, float bottom) {
        super();
        set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.offset = offset;
    }

    public void drawRange(Canvas canvas, Paint paint, int start, int end,
                          float scaleWidth, float scaleHeight, float vx, float vy) {
        // Uses the larger of the two view-to-page scale factors. For a 600x800 page in a 300x600
        // view, the ratios are 1.333 and 2, so scale = 0.75.
        float ratio = pageHeight / scaleHeight;
        float ratio2 = pageWidth / scaleWidth;
        float scale = 1 / Math.min(ratio, ratio2);
        float left = vx + this.left * scale;
        float top = vy + this.top * scale;
        float right = vx + this.left * scale + width() * scale;
        float bottom = vy + this.top * scale + height() * scale;
        // Equal share of the scaled width per character; text with 10 characters and a 100 px
        // width gives 10 px each.
        float increment = (right - left) / text.length();

        // start trims start characters from the left and end trims the characters after end from
        // the right. With 10 characters at 10 px, start 2 and end 5 move left by 20 and right by
        // -50. Values outside these bounds leave that edge untouched.
        if (start > 0 && start < text.length()) {
            left = left + (start * increment);
        }

        if (end < text.length() && end > start) {
            right = right + ((end - text.length()) * increment);
        }

        canvas.drawRect(left, top, right, bottom, paint);

    }

    /**
     * Exclusive end offset of this run in the text.
     */
    public int getEndOffset() {
        return (offset + text.length());
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth
                + ", pageHeight=" + pageHeight + ", left=" + left + ", top="
                + top + ", right=" + right + ", bottom=" + bottom + "]";
    }

}
