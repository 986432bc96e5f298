/*
 * Renders a string to an ARGB_8888 bitmap by inflating a layout that holds a TextView into an
 * off-screen FrameLayout, laying it out and drawing the TextView onto a canvas.
 * builder(layoutResId) records the layout, ViewBuilder.build creates the container and inflates
 * into it, and renderText reuses that view for each string, re-measuring before drawing.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.res.ViewIds;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;

public class TextBitmapRenderer{

    protected int widthSpec;
    protected int heightSpec;

    protected TextView textView;
    protected FrameLayout container;
    int layoutResId;

    int fixedWidth = -1;
    int fixedHeight = -1;

    public static class ViewBuilder{

        TextBitmapRenderer renderer;

        public TextBitmapRenderer build(){
            renderer.container = new FrameLayout(App.getInstance());
            // Lays out the still-empty container first; the view inflated below is measured when
            // renderText calls measureAndLayout again.
            renderer.measureAndLayout();

            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.get());
            View v = inflater.inflate(renderer.layoutResId, renderer.container);
            renderer.textView = v.findViewById(ViewIds.textView);
            return renderer;
        }
    }

    public static ViewBuilder builder(int layoutResId){
        ViewBuilder b = new ViewBuilder();
        b.renderer = new TextBitmapRenderer();
        b.renderer.layoutResId = layoutResId;
        return b;
    }

    protected void measureAndLayout(){
        // A negative fixed size means no fixed size: the spec becomes size 0 with mode 0
        // (UNSPECIFIED) and the params WRAP_CONTENT; fixedWidth 200 gives an EXACTLY 200 spec
        // instead.
        widthSpec = View.MeasureSpec.makeMeasureSpec(fixedWidth < 0 ? 0 : fixedWidth, fixedWidth < 0 ? 0 : View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight < 0 ? 0 : fixedHeight, fixedHeight < 0 ? 0 : View.MeasureSpec.EXACTLY);

        container.setLayoutParams(new FrameLayout.LayoutParams(fixedWidth < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : fixedWidth, fixedHeight < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : fixedHeight));

        container.measure(widthSpec, heightSpec);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
    }

    public Bitmap renderText(String text){
        textView.setText(text);
        measureAndLayout();

        // The bitmap takes the text view's laid-out size, so a zero width or height here makes
        // createBitmap throw IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        textView.draw(canvas);

        return b;
    }

    public void setFixedWidth(int width){
        // Re-lays out only when the width actually changes.
        if(fixedWidth != width){
            this.fixedWidth = width;
            measureAndLayout();
        }
        else{
            this.fixedWidth = width;
        }
    }
}
