/*
 * Draws crossword grids onto a canvas as coloured overlays. Each cell is filled with a translucent
 * colour chosen by its type, the grid bounds are outlined, and a label is written inside the
 * top-left corner. drawCrosswordList feeds only crossword objects to drawCrossword and numbers
 * them.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import app.interactive.InteractiveObject;
import crossword.CrosswordGrid;

public class CrosswordPainter {
    protected Paint strokePaint, fillPaint;

    public CrosswordPainter() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    protected void drawCrossword(Canvas canvas, InteractiveObject io, String name) {
        // Any other object type throws before canvas.save, so no save is left without its restore.
        if (io.getType() != InteractiveObject.ObjectType.CROSSWORD)
            throw new IllegalArgumentException();

        canvas.save();

        CrosswordGrid grid = (CrosswordGrid) io;
        CrosswordGrid.Cell[][]cells = grid.getCells();

        for(int i =0; i < cells.length; i++)
            for(int j = 0; j < cells[i].length; j++) {
                CrosswordGrid.Cell c = cells[i][j];
                // Null slots in the cell array are skipped.
                if(c==null) continue;

                switch (c.getType()) {
                    // Alpha 0x99 keeps the fills translucent so the page beneath stays visible.
                    case INVALID:       fillPaint.setColor(0x99FF0000); break;
                    case NON_EDITABLE:  fillPaint.setColor(0x99FFFF00); break;
                    case EDITABLE:      fillPaint.setColor(0x9900FF00); break;
                }

                canvas.drawRect(c.getLeft(), c.getTop(), c.getRight(), c.getBottom(), fillPaint);
            }

        strokePaint.setColor(0xFF00FFFF);
        canvas.drawRect(grid.getScaledLeft(), grid.getScaledTop(), grid.getScaledRight(), grid.getScaledBottom(), strokePaint);

        fillPaint.setColor(0xFFFF00FF);
        fillPaint.setTextSize(40);
        // The 40 px offset matches the text size of 40, so the baseline sits about one line below
        // the grid's top edge.
        canvas.drawText(name, grid.getScaledLeft() + 20, grid.getScaledTop() + 40, fillPaint);

        canvas.restore();
    }

    public void drawCrosswordList(Canvas canvas, List<InteractiveObject> ios) {

        // Counts only crosswords, so labels run 0, 1, 2 even when other objects are mixed in, e.g.
        // "0-" followed by the formatted grid type.
        int c = 0;
        for (InteractiveObject io : ios) {
            switch (io.getType()) {
                case CROSSWORD:
                    CrosswordGrid grid = (CrosswordGrid) io;
                    drawCrossword(canvas, io, Integer.toString(c) + "-" + CrosswordGrid.formatGridType(grid.getGridType()));
                    c++;
                    break;
            }
        }
    }
}
