/*
 * Makes a FixedViewPager that scales its padding once, when it is created from XML. On every
 * measure it scales its measure specs and margins through a DimenScaler. That scaler's metrics are
 * refreshed on configuration change.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

/**
 * Dimension scaling ViewPager.
 */
public class DSFixedViewPager extends FixedViewPager{

    /**
     * Dimension scaling helper
     */
    protected DimenScaler dimenScaler;
    
    /**
     * Only the XML-inflation constructor is offered, and it scales the padding that super has
     * already applied.
     */
    public DSFixedViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        dimenScaler = DimenScaler.create(ctx, this, attrs);
        dimenScaler.scalePadding(this);
    }
    
    /**
     * Later measure passes use the metrics and orientation read here.
     */
    @Override 
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dimenScaler.updateMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }
    
    
    /**
     * The spec size is scaled only when the layout gives an explicit size, and the mode is kept.
     */
    @Override 
    protected void onMeasure(int wSpec, int hSpec) {
        wSpec = dimenScaler.adjustWidthSpec(this, wSpec);
        hSpec = dimenScaler.adjustHeightSpec(this, hSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(wSpec, hSpec);
    }
}
