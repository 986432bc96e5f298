package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import b2.l_2;

import com.bumptech.glide.g_2;
import com.bumptech.glide.i_2;
import com.bumptech.glide.j_2;

import k2.e_2;

/**
 * Every override delegates to super and casts back to GlideRequestBuilder<TranscodeType>, so
 * chained calls keep this type. The generic part of each cast is unchecked. Only the raw class is
 * verified at runtime, so a mismatched TranscodeType fails later where the result is used, not
 * here.
 */
public class GlideRequestBuilder<TranscodeType> extends i_2<TranscodeType> {

    /**
     * Package-private, so builders are created only from this package, as GlideRequestManager.k
     * does.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, j_2 requestManager,
                                   Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(k2.a_2<?> requestOptions) {
        return (GlideRequestBuilder<TranscodeType>)super.a(requestOptions);
    }
    /**
     * The cast succeeds only while super.clone() keeps the runtime class of this builder.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> d(Class<?> decodeClass) {
        return (GlideRequestBuilder<TranscodeType>)super.d(decodeClass);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> e(u1.a_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.e(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> g(l_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.g(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> u0(Integer o) {
        return (GlideRequestBuilder<TranscodeType>)super.u0(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> v0(Object o) {
        return (GlideRequestBuilder<TranscodeType>)super.v0(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> w0(String o) {
        return (GlideRequestBuilder<TranscodeType>)super.w0(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> L() {
        return (GlideRequestBuilder<TranscodeType>)super.L();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> M() {
        return (GlideRequestBuilder<TranscodeType>)super.M();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> N() {
        return (GlideRequestBuilder<TranscodeType>)super.N();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> Q(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>)super.Q(overrideWidth, overrideHeight);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> R(g_2 priority) {
        return (GlideRequestBuilder<TranscodeType>)super.R(priority);
    }
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> W(r1.c_2<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>)super.W(option, value);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> X(r1.b_2 signature) {
        return (GlideRequestBuilder<TranscodeType>)super.X(signature);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> Y(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>)super.Y(sizeMultiplier);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> Z(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>)super.Z(skipMemoryCache);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> d0(r1.f_2<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.d0(transformation);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> f0(boolean bitmapTransformation) {
        return (GlideRequestBuilder<TranscodeType>)super.f0(bitmapTransformation);
    }
    /**
     * The listener type is tied to TranscodeType, so a listener written for another result type
     * does not compile here.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> g0(e_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)super.g0(requestListener);
    }
}
