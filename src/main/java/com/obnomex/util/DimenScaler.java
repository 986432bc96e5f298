/*
 * Scales view dimensions by the ratio of the current display size in pixels to a source device
 * size read from an integer array resource, using the portrait or landscape source values for the
 * current orientation. create builds one scaler per view from its attributes. The DS views call
 * scalePadding and scaleTextSize once at construction, then adjustWidthSpec, adjustHeightSpec and
 * scaleMargins on every measure. Bit flags choose which dimensions are scaled and whether by width
 * or by height. Without source device values the metrics stay null and every dimension is returned
 * unchanged.
 */
package com.obnomex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.ArrayResourceIds;
import app.res.StyleableIds;

/**
 * Helper class for scaling view dimensions.
 * <p>
 * Dimensions are scaled by the ratio between the actual screen size
 * and a fixed source device resolution (portrait and landscape).
 * <p>
 * Usage:<br>
 * - manually <br> 
 * -- create instance for view: DimenScaler.create(context, view, attrs)<br>
 * -- call d= scaleHeight(d) for any dimension that should be scaled<br>
 * - automatic<br>
 * -- create instance for each view and assign any required properties in layout xml. 
 * No need to call scale functions, they are called automatically by specialized views.<br>
 */
public class DimenScaler {
    /**
     * These are the source device sizes, taken in the order width-port, height-port, width-land,
     * height-land from the first four entries of the source array, and they are the divisors in
     * the scale methods.
     */
    protected int srcDevWidthPort, srcDevHeightPort;
    protected int srcDevWidthLand, srcDevHeightLand;
    
    /**
     * When these are null, scaling is off, and create leaves them null when it finds no source
     * device array.
     */
    protected DisplayMetrics displayMetrics;
    protected Configuration configuration;
    
    /**
     * These are masks of SCALE_* bits; a flag in both masks is scaled by height. Without attrs
     * both masks stay 0, so no flag matches and nothing is scaled.
     */
    protected int scaleByWidthFlags;
    protected int scaleByHeightFlags;
    
    /**
     * Holds the margins in left, top, right, bottom order as scaleMargins first saw them, so each
     * pass scales the unscaled values.
     */
    int[] originalMargins;       
    
    /**
     * Multiplies before dividing, so the result is truncated only once. With a portrait source
     * height of 800 and a display 1600 pixels high, 100 becomes 100 * 1600 / 800 = 200. Any
     * orientation other than landscape uses the portrait source.
     */
    public int scaleHeight(int d) {
        if (configuration == null || displayMetrics == null) return d;        
        
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
            return (d * displayMetrics.heightPixels) / srcDevHeightPort; 
        
        return (d * displayMetrics.heightPixels) / srcDevHeightLand;
    }
    
    public float scaleHeightFloat(float d) {
        if (configuration == null || displayMetrics == null) return d;
       
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
            return (d * displayMetrics.heightPixels) / srcDevHeightPort; 
        
        return (d * displayMetrics.heightPixels) / srcDevHeightLand;
    }

    /**
     * Works on the horizontal axis: in portrait, with a source width of 720 and a display 1080
     * pixels wide, 30 becomes 45.
     */
    public int scaleWidth(int d) {
        if (configuration == null || displayMetrics == null) return d;
        
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
            return (d * displayMetrics.widthPixels) / srcDevWidthPort;
        
        return (d * displayMetrics.widthPixels) / srcDevWidthLand;
    }  
    
    public float scaleWidthFloat(float d) {
        if (configuration == null || displayMetrics == null) return d;
        
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
            return (d * displayMetrics.widthPixels) / srcDevWidthPort;
        
        return (d * displayMetrics.widthPixels) / srcDevWidthLand;
    }  

    //scaling flags
    public static final int SCALE_MARGIN_LEFT = 1 << 6;
    public static final int SCALE_MARGIN_TOP = 1 << 7;
    public static final int SCALE_MARGIN_RIGHT = 1 << 8;
    public static final int SCALE_MARGIN_BOTTOM = 1 << 9;
    public static final int SCALE_PADDING_LEFT = 1 << 2;
    public static final int SCALE_PADDING_TOP = 1 << 3;
    public static final int SCALE_PADDING_RIGHT = 1 << 4;
    public static final int SCALE_PADDING_BOTTOM = 1 << 5;
    public static final int SCALE_TEXT_SIZE = 1 << 10;
    public static final int SCALE_WIDTH = 1;
    public static final int SCALE_HEIGHT = 1 << 1;

    /**
     * Every bit of flags must be in a mask for that mask to apply, and the height mask is checked
     * first. The flags are width 1, height 2, padding 4 to 32, margins 64 to 512 and text 1024.
     * The default width mask 0xFFFFFF holds all of them, so by default everything is scaled by
     * width.
     */
    public int scaleByFlags(int d, int flags) {
        if ((scaleByHeightFlags & flags) == flags) 
            return scaleHeight(d);
        
        if ((scaleByWidthFlags & flags) == flags)
            return scaleWidth(d);
        
        return d;
    }
    
    public float scaleFloatByFlags(float f, int flags) {
        if ((scaleByHeightFlags & flags) == flags) 
            return scaleHeightFloat(f);
        
        if ((scaleByWidthFlags & flags) == flags)
            return scaleWidthFloat(f);
        
        return f;
    }
    
    /**
     * Only explicit sizes are scaled; MATCH_PARENT and WRAP_CONTENT specs pass through. The spec's
     * size is scaled and its mode kept, so EXACTLY 100 with a factor of 2 becomes EXACTLY 200. The
     * view must have layout params.
     */
    public int adjustHeightSpec(View view, int spec) {
        if (view.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT &&
            view.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            
            int mode = View.MeasureSpec.getMode(spec);
            int size = View.MeasureSpec.getSize(spec);
            int newSize = scaleByFlags(size, SCALE_HEIGHT);
            if (newSize != size)
                spec = View.MeasureSpec.makeMeasureSpec(newSize, mode);
        }
        
        return spec;
    }
    
    /**
     * This is the width counterpart, using SCALE_WIDTH.
     */
    public int adjustWidthSpec(View view, int spec) {
        if (view.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT &&
            view.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            
            int mode = View.MeasureSpec.getMode(spec);
            int size = View.MeasureSpec.getSize(spec);
            int newSize = scaleByFlags(size, SCALE_WIDTH);
            if (newSize != size)
                spec = View.MeasureSpec.makeMeasureSpec(newSize, mode);
        }
        
        return spec;
    }
    
    /**
     * Views without margin params are skipped. Because this runs in every onMeasure, the params
     * are rewritten on each pass, and after updateMetrics the stored originals are rescaled with
     * the new metrics.
     */
    public void scaleMargins(View view) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        
        ViewGroup.MarginLayoutParams mlp = 
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        
        if (originalMargins == null) {
            originalMargins = new int[4];
            
            originalMargins[0] = mlp.leftMargin;
            originalMargins[1] = mlp.topMargin;
            originalMargins[2] = mlp.rightMargin;
            originalMargins[3] = mlp.bottomMargin;
        }
        
        mlp.setMargins(
            scaleByFlags(originalMargins[0], SCALE_MARGIN_LEFT),
            scaleByFlags(originalMargins[1], SCALE_MARGIN_TOP),
            scaleByFlags(originalMargins[2], SCALE_MARGIN_RIGHT),
            scaleByFlags(originalMargins[3], SCALE_MARGIN_BOTTOM)
            );        
    }
    
    /**
     * Reads the current padding and writes it back scaled, so each call multiplies it again. On
     * API 17 and later, relative padding is set through start and end, scaled with the LEFT and
     * RIGHT flags, so it stays relative.
     */
    @SuppressLint("NewApi")
    public void scalePadding(View view) {
        int paddingLeft = scaleByFlags(view.getPaddingLeft(), SCALE_PADDING_LEFT);
        int paddingTop = scaleByFlags(view.getPaddingTop(), SCALE_PADDING_TOP);
        int paddingRight = scaleByFlags(view.getPaddingRight(), SCALE_PADDING_RIGHT);
        int paddingBottom = scaleByFlags(view.getPaddingBottom(), SCALE_PADDING_BOTTOM);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        else {
            if (view.isPaddingRelative())
                view.setPaddingRelative(
                    scaleByFlags(view.getPaddingStart(), SCALE_PADDING_LEFT), 
                    paddingTop, 
                    scaleByFlags(view.getPaddingEnd(), SCALE_PADDING_RIGHT), 
                    paddingBottom);
            else
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }
    
    /**
     * getTextSize is in pixels, so the scaled value is set with COMPLEX_UNIT_PX to avoid a second
     * density conversion.
     */
    public void scaleTextSize(TextView view) {
        float originalTextSize = view.getTextSize();
        view.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, scaleFloatByFlags(originalTextSize, SCALE_TEXT_SIZE));
    }
    
    /**
     * Replacing both references lets the scale methods pick the source size for the new
     * orientation.
     */
    public void updateMetrics(DisplayMetrics dm, Configuration config) {
        // Without a source device (see create) the scaler stays off, as the scale methods expect.
        if (displayMetrics == null) return;
        this.displayMetrics = dm;
        this.configuration = config;
    }
    
    /**
     * Starts from the app-wide source array and lets a view's dsSourceDeviceDef point to another
     * one; an empty array counts as no source device. The array needs at least four entries. The
     * flag masks come from dsScaleByWidth and dsScaleByHeight.
     */
    public static DimenScaler create(Context ctx, View view, AttributeSet attrs) {
        DimenScaler dimenScaler = new DimenScaler();        
        Resources resources = ctx.getResources();
        
        int[] resDefValue = resources.getIntArray(ArrayResourceIds.dsSourceDeviceDef);
        if (resDefValue.length == 0) resDefValue = null;
        
        if (attrs != null) {
            TypedArray arr = ctx.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.View, 0, 0);
            
            int defId = arr.getResourceId(StyleableIds.View_dsSourceDeviceDef, 0);
            if (defId != 0) {
                int[] tmp = resources.getIntArray(defId);
                resDefValue = tmp.length == 0 ? null : tmp;
            }
            
            // by default every flag is scaled by width
            dimenScaler.scaleByWidthFlags = arr.getInteger(
                StyleableIds.View_dsScaleByWidth,
                0xFFFFFF
                );
            
            dimenScaler.scaleByHeightFlags =  arr.getInteger(
                StyleableIds.View_dsScaleByHeight,
                0
                );
            
            arr.recycle();
        }   
        
        // Returning here leaves the metrics null, so every scale method returns its input.
        if (resDefValue == null) return dimenScaler;
        
        dimenScaler.displayMetrics = resources.getDisplayMetrics();
        dimenScaler.configuration = resources.getConfiguration();        

        dimenScaler.srcDevWidthPort  = resDefValue[0];
        dimenScaler.srcDevHeightPort = resDefValue[1];
        dimenScaler.srcDevWidthLand  = resDefValue[2];
        dimenScaler.srcDevHeightLand = resDefValue[3];
        
        return dimenScaler;
    }
    
    @Override
    public String toString() {
        return "DimenScaler{" + 
                "mSrcDevWidthPort=" + srcDevWidthPort +
                ", mSrcDevHeightPort=" + srcDevHeightPort +
                ", mSrcDevWidthLand=" + srcDevWidthLand +
                ", mSrcDevHeightLand=" + srcDevHeightLand +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }
}
