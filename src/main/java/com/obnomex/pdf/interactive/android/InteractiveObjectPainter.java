/*
 * Paints the interactive objects of a page onto a canvas, with paints and the activation hint text
 * set up once from a context. drawObjects sends each crossword to drawCrossword. That method marks
 * the selected cell and its run and draws an arrow for the direction, then the cell letters and,
 * over any crossword not selected, a rounded activation hint. The selection is pushed in through
 * setSelection by the manager.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.List;

import app.interactive.InteractiveObject;
import app.res.StringResources;
import crossword.CrosswordGrid;

public class InteractiveObjectPainter {

    /**
     * The box and fill paints are semi-transparent, so highlights leave the printed grid visible.
     */
    protected Paint boxPaint;
    protected Paint fillPaint;
    protected Paint letterPaint;
    protected Paint numberPaint;
    protected Paint hintBackgroundPaint;
    protected String activationHint;
    protected Paint hintTextPaint;
    protected RectF bounds = new RectF();

    public InteractiveObjectPainter(Context context) { 
        boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boxPaint.setColor(0x4D00FFFF);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(0x1A000000);
        letterPaint = new Paint();
        letterPaint.setColor(Color.BLACK);
        letterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setAntiAlias(true);
        numberPaint = new Paint();
        numberPaint.setColor(Color.BLACK);
        numberPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setAntiAlias(true);
        
        Typeface arrowface;
        // Bold monospace is used for the direction arrows drawn with numberPaint.
        arrowface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        numberPaint.setTypeface(arrowface);
        
       hintBackgroundPaint = new Paint();
       hintBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
       hintBackgroundPaint.setColor(0x80000000);
       hintBackgroundPaint.setAntiAlias(true);
        hintTextPaint = new Paint();
        hintTextPaint.setColor(Color.WHITE);
        hintTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hintTextPaint.setTextAlign(Paint.Align.CENTER);
        hintTextPaint.setAntiAlias(true);

        // Read once here, so the hint text stays fixed for the painter's lifetime.
        activationHint = context.getText(StringResources.interactiveObjectActivationHint).toString();
    }

    /**
     * Throws IllegalArgumentException for any non-crossword. Canvas save and restore keep the
     * caller's canvas state unchanged.
     */
    protected void drawCrossword(Canvas canvas, InteractiveObject activeObj) {
        if (!(activeObj.getType() == InteractiveObject.ObjectType.CROSSWORD)) {
            throw new IllegalArgumentException();
        }
        
        canvas.save();
        
        CrosswordGrid board = (CrosswordGrid) activeObj;
        CrosswordGrid.Cell[][] cells = board.getCells();
        int size = 0;
        int sizeCount = 0;
        

        
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                // Read from the manager singleton for each cell; selection marks are drawn only
                // while the crossword type is not active.
                boolean isActive = InteractiveObjectManager.getInstance().isTypeActive(InteractiveObject.ObjectType.CROSSWORD);
                CrosswordGrid.Cell cell = cells[i][j];
                
                if (cell != null) {
                    // Widths of all non-null cells are summed for the average cell size used by
                    // the hint.
                    size += cell.getWidth();
                    sizeCount++;

                    if(cell == selectedCell && !isActive) {
                        canvas.drawRect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom(), boxPaint);
                        // The arrow goes in the next cell in the selected direction, and none is
                        // drawn at the grid edge.
                        if(selectedDirection == CrosswordGrid.Direction.HORIZONTAL && cell.getRightCell() != null) {
                            numberPaint.setTextSize(cell.getRightCell().getHeight()*0.8f);
                            canvas.drawText("⇨", cell.getRightCell().getCenterX(), cell.getRightCell().getCenterY()+numberPaint.getTextSize()*0.16f, numberPaint);
                        } else if(selectedDirection == CrosswordGrid.Direction.VERTICAL && cell.getDownCell() != null) {
                            numberPaint.setTextSize(cell.getDownCell().getHeight()*0.8f);
                            canvas.drawText("⇩", cell.getDownCell().getCenterX(), cell.getDownCell().getCenterY()+numberPaint.getTextSize()*0.3f, numberPaint);
                        }
                    } else if(selectedCell != null  && !isActive) {
                        // Other cells are shaded only when indexInRun finds them in the selected
                        // cell's run.
                        int index = selectedCell.indexInRun(cell);
                        if(index >= 0) {
                            canvas.drawRect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom(), fillPaint);
                        }
                    }
                    
                    switch (cell.getType()) {
                        case EDITABLE:
                            letterPaint.setColor(Color.BLACK);
                            letterPaint.setTextSize(cell.getHeight() * 0.8f);
                            if (cell.getContent() != null) {
                                canvas.drawText(cell.getContent(), cell.getCenterX(), cell.getCenterY() + letterPaint.getTextSize() * 0.4f, letterPaint); //center-ish
                            }
                            break;
                        case INVALID:
                            // INVALID and NON_EDITABLE only change the color, and the next
                            // EDITABLE cell sets it back to black.
                            letterPaint.setColor(0x99FF0000);
                            break;
                        case NON_EDITABLE:
                            letterPaint.setColor(0x99FFFF00);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
        if(!activeObj.isSelected()) {
            // With an average cell width of 40, the hint box is 240 by 80 and centered on the
            // object, and its text size is 20 + 10 = 30.
            int hintAvgSize = size / sizeCount;
            int hintBGWidth = hintAvgSize*6;
            int hintBGHeight = hintAvgSize*2;
            int hintBGX = activeObj.getCenterX()-(hintBGWidth>>1);
            int hintBGY = activeObj.getCenterY()-(hintBGHeight>>1);
            bounds.set(hintBGX, hintBGY, hintBGX + hintBGWidth, hintBGY + hintBGHeight);

            hintTextPaint.setTextSize((hintAvgSize>>1) + (hintAvgSize>>2));

            // The corner radius equals the average cell size.
            canvas.drawRoundRect(bounds, hintAvgSize, hintAvgSize, hintBackgroundPaint);
            canvas.drawText(activationHint, activeObj.getCenterX(), activeObj.getCenterY() + hintTextPaint.getTextSize() * 0.4f, hintTextPaint);
        }
        
        canvas.restore();
    }

    public void drawObjects(Canvas canvas, List<InteractiveObject> objects) {
        int index = 0;

        // BOX objects only advance a counter and draw nothing; types other than BOX and CROSSWORD
        // are skipped.
        for (InteractiveObject obj : objects) {
            switch (obj.getType()) {
                case BOX:
                    String indexString = Integer.toString(index);
                    index++;
                    break;
                case CROSSWORD:
                    drawCrossword(canvas, obj);
                    break;
            }
        }

    }
    
    /**
     * Stored for drawCrossword, which compares cells by identity against selectedCell.
     */
    public void setSelection(CrosswordGrid.Cell selectedCell, CrosswordGrid.Direction selectedDirection) {
        this.selectedCell = selectedCell;
        this.selectedDirection = selectedDirection;
    }
    
    protected CrosswordGrid.Cell selectedCell;
    protected CrosswordGrid.Direction selectedDirection;

}
