/*
 * Extends Glide's RequestBuilder and re-declares the chained setters so that each one returns
 * GlideRequestBuilder, which keeps the subtype across a chain of calls. Every override delegates
 * to super and casts the result. The casts hold because RequestBuilder's setters return the same
 * builder or a clone of it, and a clone keeps its runtime class. If super ever returned another
 * class, the cast would throw ClassCastException.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * TranscodeType is the resource type delivered to targets, such as Bitmap or Drawable, and is
 * fixed by transcodeClass at construction.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so builders are created only from this package, as GlideRequestManager.as
     * does.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager,
                                   Class<TranscodeType> transcodeClass, Context context) {
        // Passing the RequestManager ties every request built here to that manager's lifecycle and
        // default options.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder, and values set in requestOptions overwrite
        // the builder's own.
        return (GlideRequestBuilder<TranscodeType>)super.apply(requestOptions);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Gives an independent copy, so later setters on the copy leave the original builder
        // unchanged.
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
        // Sets the class Glide decodes into, which can differ from TranscodeType when a transcoder
        // converts between the two.
        return (GlideRequestBuilder<TranscodeType>)super.decode(decodeClass);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.downsample(strategy);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer o) {
        // Loads an Android resource id as the model.
        return (GlideRequestBuilder<TranscodeType>)super.load(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object o) {
        // Accepts any model type; Glide picks the loader from the model's runtime class.
        return (GlideRequestBuilder<TranscodeType>)super.load(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> load(String o) {
        // String models can reach the PdfUriLoaderFactory that GlideModuleP4PLib registers, as
        // well as Glide's built-in String loaders.
        return (GlideRequestBuilder<TranscodeType>)super.load(o);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }
    @Override
    public GlideRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Fixes the size in pixels to load, so Glide does not wait for the target's measured size.
        return (GlideRequestBuilder<TranscodeType>)super.override(overrideWidth, overrideHeight);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // The type parameter Y makes the compiler require a value of the option's own type.
        return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> signature(Key signature) {
        return (GlideRequestBuilder<TranscodeType>)super.signature(signature);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size, for example 0.5 with a 200×100 target loads a 100×50 image;
        // Glide accepts values from 0 to 1.
        return (GlideRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // True keeps this request out of the memory cache, so it goes to the disk cache or the
        // source instead.
        return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(skipMemoryCache);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean bitmapTransformation) {
        return (GlideRequestBuilder<TranscodeType>)super.useAnimationPool(bitmapTransformation);
    }
    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Replaces any listener set earlier on this builder, rather than adding to it.
        return (GlideRequestBuilder<TranscodeType>)super.listener(requestListener);
    }
}
