package com.obnomex.pdf.interactive.android;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;

import crossword.CrosswordGrid;

/**
 * Controls the behavior of crossword when it is in editing mode.
 */
public class CrosswordEditController implements TextWatcher, EventListener {

    private CrosswordGrid.Cell mCurrCell;
    private CrosswordGrid.Direction mCurrDirection;
    private CrosswordGrid.Cell[] mCurrWord;
    private CrosswordGrid.Cell mNextCell;

    private InteractiveObjectManager.PageObjects mIPage;
    private int[] mRawPageIdx;

    private TransparentEditText mEdit;

    private FrameLayout.LayoutParams mEditLp;
    private float mCurrParentScrollX, mCurrParentScrollY;
    private ViewGroup mParentViewGroup;

    // if an arrow is used, this is used to draw the change direction arrow. If null, none is drawn
    private CrosswordGrid.Direction mCurrChangeDirectionArrow = null;


    /**
     * Create and add the editable EditText view to its parent view
     */
    public CrosswordEditController(ViewGroup parent) {
        mParentViewGroup = parent;

        // Placeholder size; every activation resizes and moves it over the selected cell.
        mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        mEdit = new TransparentEditText(parent.getContext());
        mEdit.setGravity(Gravity.BOTTOM);
        // upper-case input without a suggestion bar
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mEdit.setLayoutParams(mEditLp);
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);

        parent.addView(mEdit);
        // Listens only after the view is attached, so its own setup fires no text callbacks.
        mEdit.addTextChangedListener(this);

        EventPoster.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * Activate the keyboard for given cell.
     *
     * @param cell      cell to activate the keyboard.
     * @param openedKb  when true, the direction is resolved and the change direction arrow is computed
     * @param direction the preferred direction, or null to resolve it from the cell
     */
    public void activateKeyboardForCell(CrosswordGrid.Cell cell, boolean openedKb, CrosswordGrid.Direction direction) {
        // selecting the cell the change direction arrow points to switches the direction of the current cell
        if (openedKb && mCurrCell != null && cell == mCurrCell.getDownCell() && mCurrChangeDirectionArrow == CrosswordGrid.Direction.VERTICAL) {
            // Reactivates the current cell in the arrow's direction instead of moving to the
            // tapped cell.
            activateKeyboardForCell(mCurrCell, openedKb, CrosswordGrid.Direction.VERTICAL);
            return;
        }
        if (openedKb && mCurrCell != null && cell == mCurrCell.getRightCell() && mCurrChangeDirectionArrow == CrosswordGrid.Direction.HORIZONTAL) {
            activateKeyboardForCell(mCurrCell, openedKb, CrosswordGrid.Direction.HORIZONTAL);
            return;
        }

        mCurrCell = cell;
        CrosswordGrid.Direction changeDirectionArrow = null;
        // With openedKb false, the direction argument is ignored and the previous mCurrDirection
        // is kept, so typing continues along the same word.
        if (openedKb) {
            if (direction == null)
                direction = mCurrCell.resolveDirection();
            mCurrDirection = direction;

            // if have both horizontal and vertical, must show arrow
            if (mCurrDirection == CrosswordGrid.Direction.HORIZONTAL) {
                mCurrWord = mCurrCell.getHorizontalRun();
                mCurrCell.setDirection(mCurrDirection);
            } else if (mCurrDirection == CrosswordGrid.Direction.VERTICAL) {
                mCurrWord = mCurrCell.getVerticalRun();
                mCurrCell.setDirection(mCurrDirection);
            } else {
                mCurrWord = null;
                mCurrCell.setDirection(null);
            }
            // no up/left cells
            if(((!mCurrCell.isUpEditable() && !mCurrCell.isLeftEditable()) ||
                    // left and up both have content, or only lef/up one both empty
                    (mCurrCell.isLeftEditable() && mCurrCell.getLeftCell().isBlank()
                            && mCurrCell.isUpEditable() && mCurrCell.getUpCell().isBlank()) ||
                    (mCurrCell.isLeftEditable() && mCurrCell.getLeftCell().isFilled()
                            && mCurrCell.isUpEditable() && mCurrCell.getUpCell().isFilled()))
                    // and right/down all blank, and both directions are longer than 2
                    && mCurrCell.isRightEditable() && mCurrCell.getRightCell().isBlank()
                    && mCurrCell.isDownEditable() && mCurrCell.getDownCell().isBlank()
                    && mCurrCell.getHorizontalRun().length > 2 && mCurrCell.getVerticalRun().length > 2) {
                // The arrow offers the other direction; with no direction set, none is drawn.
                if (mCurrDirection == CrosswordGrid.Direction.HORIZONTAL)
                    changeDirectionArrow = CrosswordGrid.Direction.VERTICAL;
                else if (mCurrDirection == CrosswordGrid.Direction.VERTICAL)
                    changeDirectionArrow = CrosswordGrid.Direction.HORIZONTAL;
            }
        }

        if (mCurrCell != null) {
            if (mCurrDirection == CrosswordGrid.Direction.HORIZONTAL) {
                // Skips editable cells that are already filled and stops at the first blank one,
                // at a non-editable cell, or at null past the run's end; in a row "_ A B _",
                // activating the first cell targets the fourth.
                mNextCell = mCurrCell.isRightEditable() ? mCurrCell.getRightCell() : null;
                while (mNextCell != null && mNextCell.getType() == CrosswordGrid.CellType.EDITABLE && mNextCell.isFilled()) {
                    mNextCell = mNextCell.isRightEditable() ? mNextCell.getRightCell() : null;
                }
            }
            if (mCurrDirection == CrosswordGrid.Direction.VERTICAL) {
                mNextCell = mCurrCell.isDownEditable() ? mCurrCell.getDownCell() : null;
                while (mNextCell != null && mNextCell.getType() == CrosswordGrid.CellType.EDITABLE && mNextCell.isFilled()) {
                    mNextCell = mNextCell.isDownEditable() ? mNextCell.getDownCell() : null;
                }
            }
        }

        mCurrChangeDirectionArrow = changeDirectionArrow;
        InteractiveObjectManager.getInstance().setSelection(mCurrCell, changeDirectionArrow);

        // Detached so that resetting the text and appending the cell content does not re-enter
        // onTextChanged and move the selection. A leading space keeps a delete available on blank cells.
        mEdit.removeTextChangedListener(this);
        mEdit.setText(" ");
        if (cell.getContent() != null) {
            mEdit.append(cell.getContent());
        }
        mEdit.setSelection(mEdit.length());
        mEdit.addTextChangedListener(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Places the edit over the cell, shifted by the scroll stored through
            // setupCurrentScroll.
            mEditLp.setMargins(Math.round(cell.getLeft() + mCurrParentScrollX), Math.round(cell.getTop() + mCurrParentScrollY), 0, 0);
            mEditLp.width = cell.getWidth();
            int maxEditLpHeight = mParentViewGroup.getHeight() - mEditLp.topMargin;
            // Twice the cell height, capped to the space left below; a 50 px cell at top 780 in an
            // 800 px parent gets 20.
            mEditLp.height = Math.min(cell.getHeight() * 2, maxEditLpHeight);

            mEdit.setLayoutParams(mEditLp);
            // Focus and keyboard are requested 200 ms later, after the new layout params were set.
            mEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEdit.requestFocus();
                    mEdit.performClick();

                    PdfReaderActivity.get().showKeyboard(mEdit);
                    // when the window resizes for the keyboard, scroll the parent back to the selected cell
                    if (PdfReaderActivity.get().windowSoftInputAdjustResize() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && mCurrCell != null) {
                        mParentViewGroup.postInvalidate();
                        mEdit.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The cell may have been cleared by deactivateKeyboardForCell
                                // during the 500 ms wait.
                                if (mCurrCell != null && mParentViewGroup != null) {
                                    ViewGroup vg = (ViewGroup) mParentViewGroup;
                                    vg.scrollTo(mCurrCell.getLeft(), mCurrCell.getTop());
                                }
                            }
                        }, 500);
                    }
                }
            }, 200);
        }
    }

    /**
     * Deactivate the whatever current keyboard
     */
    public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(mEdit);
        // With mCurrCell null, further text changes are ignored until a cell is activated again.
        mCurrCell = null; mCurrDirection = null; mNextCell = null;

        InteractiveObjectManager.getInstance().setSelection(null, null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mCurrCell == null)
            return;

        if (count > 0) {
            // Only the last character is used, upper-cased, so "ab" stores "B".
            String newText = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            mCurrCell.setContent(newText);
            // The keyboard closes when no unfilled cell is left ahead in the word.
            if (mNextCell == null) {
                deactivateKeyboardForCell();
            } else {
                // openedKb false keeps the direction but clears the change direction arrow.
                activateKeyboardForCell(mNextCell, false, null);
            }
            // force a redraw of the selection box
            mParentViewGroup.postInvalidate();
        } else {
            // Deleting on a filled cell only clears it; a second delete on the now blank cell
            // moves back.
            if (!mCurrCell.isBlank()) {
                mCurrCell.inferDirection();
                mCurrCell.setContent(null);
            } else {
                // case to remove: skip to left or up cell and make it blank
                CrosswordGrid.Cell prevLeftCell = mCurrCell.getDirection() == CrosswordGrid.Direction.HORIZONTAL ?
                        mCurrCell.getLeftCell() : null;
                CrosswordGrid.Cell prevUpCell = mCurrCell.getDirection() == CrosswordGrid.Direction.VERTICAL ?
                        mCurrCell.getUpCell() : null;

                // Only one of the two can be non-null, as each depends on a different direction.
                CrosswordGrid.Cell nextPrevCell = prevLeftCell != null ? prevLeftCell : prevUpCell;

                if (nextPrevCell == null) {
                    // no previous cell in the current direction: infer a direction and try again
                    if (mCurrCell.inferDirection() != null) {
                        prevLeftCell = mCurrCell.getDirection() == CrosswordGrid.Direction.HORIZONTAL ?
                                mCurrCell.getLeftCell() : null;
                        prevUpCell = mCurrCell.getDirection() == CrosswordGrid.Direction.VERTICAL ?
                                mCurrCell.getUpCell() : null;
                        nextPrevCell = prevLeftCell != null ? prevLeftCell : prevUpCell;
                        if (nextPrevCell == null) {
                            deactivateKeyboardForCell();
                        } else {
                            // The previous cell is emptied and becomes the current cell.
                            nextPrevCell.setContent(null);
                            activateKeyboardForCell(nextPrevCell, false, null);
                        }
                    } else {
                        deactivateKeyboardForCell();
                    }
                } else {
                    nextPrevCell.setContent(null);
                    activateKeyboardForCell(nextPrevCell, false, null);
                }


            }
        }
        mParentViewGroup.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * These offsets take effect at the next cell activation.
     */
    public void setupCurrentScroll(float parentScrollX, float parentScrollY) {
        mCurrParentScrollX = parentScrollX;
        mCurrParentScrollY = parentScrollY;
    }

    public void setupPage(int[] rawPageIdx) {
        mRawPageIdx = rawPageIdx;
    }

    @Override
    public boolean uiEvent(String e, Object param) {
        if (e.equals("interactiveObjsLoadedForPage")) {
            mIPage = ((InteractiveObjectManager.PageObjects) param);
            // setupPage must run before this event arrives; the page counts if it matches the
            // first raw index, or the second when two are set.
            if (mIPage.pageIndex != mRawPageIdx[0]
                    && (mRawPageIdx.length == 1 || mIPage.pageIndex != mRawPageIdx[1]))
                // the loaded page is not one of the pages shown here
                return true;

            mParentViewGroup.postInvalidate();
            return true;
        }
        return false;
    }
}
