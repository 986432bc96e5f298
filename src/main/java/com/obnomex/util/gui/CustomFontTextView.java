package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose font comes from the layout (android:fontFamily or app:fontFamily, with font
 * resources).
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public CustomFontTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }
}
