/*
 * Makes a ProgressBar whose padding a DimenScaler scales once at construction. Its measure specs
 * and margins are scaled on each measure pass. The scaler's metrics and orientation are refreshed
 * on configuration change.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obnomex.util.DimenScaler;

/**
 * Dimension scaling ProgressBar.
 */
public class DSProgressBar extends ProgressBar { 
    
    /**
     * Dimension scaling helper
     */
    protected DimenScaler dimenScaler;      

    /**
     * Padding is scaled from the values super applied; calling scalePadding again would scale them
     * twice.
     */
    public DSProgressBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        dimenScaler = DimenScaler.create(ctx, this, attrs);
        dimenScaler.scalePadding(this);
        
    }
    
    /**
     * Later measure passes use the orientation's source size, which is updated here.
     */
    @Override 
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dimenScaler.updateMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }
    
    
    /**
     * Margins come from the stored originals on each pass, so repeated measuring does not compound
     * them.
     */
    @Override 
    protected void onMeasure(int wSpec, int hSpec) {
        wSpec = dimenScaler.adjustWidthSpec(this, wSpec);
        hSpec = dimenScaler.adjustHeightSpec(this, hSpec);        
        dimenScaler.scaleMargins(this);
        super.onMeasure(wSpec, hSpec);
    }    

    /**
     * Same as the two-argument constructor, but with a default style.
     */
    public DSProgressBar(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        dimenScaler = DimenScaler.create(ctx, this, attrs);
        dimenScaler.scalePadding(this);
    }
}
