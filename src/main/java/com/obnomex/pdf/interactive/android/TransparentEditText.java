/*
 * EditText that draws nothing and takes no touches, so it can receive keyboard input while staying
 * invisible over the content beneath it.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

class TransparentEditText extends androidx.appcompat.widget.AppCompatEditText {
    public TransparentEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touches are not handled by this view
        return false;
    }
}
