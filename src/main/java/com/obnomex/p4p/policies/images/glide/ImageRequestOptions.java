package com.obnomex.p4p.policies.images.glide;

import android.graphics.Bitmap;

import b2.l_2;

import com.bumptech.glide.g_2;

import k2.f_2;

/**
 * Every override only calls super and casts the result back to ImageRequestOptions, so chained
 * calls keep this type. A cast throws ClassCastException if super ever returns an instance of
 * another class.
 */
public final class ImageRequestOptions extends f_2{

    @Override
    public ImageRequestOptions d0(r1.f_2<Bitmap> transformation) {
        return (ImageRequestOptions)super.d0(transformation);
    }

    @Override
    public ImageRequestOptions f0(boolean bitmapTransformation) {
        return (ImageRequestOptions)super.f0(bitmapTransformation);
    }

    @Override
    public ImageRequestOptions a(k2.a_2<?> requestOptions) {
        return (ImageRequestOptions)super.a(requestOptions);
    }

    @Override
    public ImageRequestOptions b() {
        return (ImageRequestOptions)super.b();
    }

    /**
     * This cast succeeds only while super.clone() keeps the runtime class of this object.
     */
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions)super.clone();
    }

    @Override
    public ImageRequestOptions d(Class<?> decodeClass) {
        return (ImageRequestOptions)super.d(decodeClass);
    }

    @Override
    public ImageRequestOptions e(u1.a_2 strategy) {
        return (ImageRequestOptions)super.e(strategy);
    }

    @Override
    public ImageRequestOptions g(l_2 strategy) {
        return (ImageRequestOptions)super.g(strategy);
    }

    @Override
    public ImageRequestOptions K() {
        return (ImageRequestOptions)super.K();
    }

    @Override
    public ImageRequestOptions L() {
        return (ImageRequestOptions)super.L();
    }

    @Override
    public ImageRequestOptions M() {
        return (ImageRequestOptions)super.M();
    }

    @Override
    public ImageRequestOptions N() {
        return (ImageRequestOptions)super.N();
    }

    @Override
    public ImageRequestOptions Q(int overrideWidth, int overrideHeight) {
        return (ImageRequestOptions)super.Q(overrideWidth, overrideHeight);
    }

    @Override
    public ImageRequestOptions R(g_2 priority) {
        return (ImageRequestOptions)super.R(priority);
    }

    @Override
    public <Y> ImageRequestOptions W(r1.c_2<Y> option, Y value) {
        return (ImageRequestOptions)super.W(option, value);
    }

    @Override
    public ImageRequestOptions X(r1.b_2 signature) {
        return (ImageRequestOptions)super.X(signature);
    }

    @Override
    public ImageRequestOptions Y(float sizeMultiplier) {
        return (ImageRequestOptions)super.Y(sizeMultiplier);
    }

    @Override
    public ImageRequestOptions Z(boolean skipMemoryCache) {
        return (ImageRequestOptions)super.Z(skipMemoryCache);
    }
}
