/*
 * A RequestOptions subclass whose chained setters each delegate to super and cast the result to
 * ImageRequestOptions, so calls chain without losing the type.
 * GlideRequestManager.setRequestOptions wraps any other options in this type, so the options a
 * manager stores are of this class. The casts hold because super returns this instance or a clone
 * of it.
 */
package com.obnomex.p4p.policies.images.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Final, so no subclass can make super return some other options type.
 */
public final class ImageRequestOptions extends RequestOptions{

    @Override
    public ImageRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions)super.transform(transformation);
    }

    @Override
    public ImageRequestOptions useAnimationPool(boolean bitmapTransformation) {
        return (ImageRequestOptions)super.useAnimationPool(bitmapTransformation);
    }

    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options into these, and the fields set in the argument win.
        return (ImageRequestOptions)super.apply(requestOptions);
    }

    @Override
    public ImageRequestOptions autoClone() {
        // After autoClone, each later setter works on a copy, which leaves a shared default
        // instance unchanged.
        return (ImageRequestOptions)super.autoClone();
    }

    @Override
    public ImageRequestOptions clone() {
        // The copy keeps the runtime class ImageRequestOptions, which the cast relies on.
        return (ImageRequestOptions)super.clone();
    }

    @Override
    public ImageRequestOptions decode(Class<?> decodeClass) {
        return (ImageRequestOptions)super.decode(decodeClass);
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestOptions)super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestOptions downsample(DownsampleStrategy strategy) {
        return (ImageRequestOptions)super.downsample(strategy);
    }

    @Override
    public ImageRequestOptions optionalCircleCrop() {
        // The optional transforms are skipped when the decoded resource type has no matching
        // transformation, instead of failing the load.
        return (ImageRequestOptions)super.optionalCircleCrop();
    }

    @Override
    public ImageRequestOptions optionalCenterCrop() {
        return (ImageRequestOptions)super.optionalCenterCrop();
    }

    @Override
    public ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions)super.optionalCenterInside();
    }

    @Override
    public ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions)super.optionalFitCenter();
    }

    @Override
    public ImageRequestOptions override(int overrideWidth, int overrideHeight) {
        // Width and height are in pixels and replace the target's measured size.
        return (ImageRequestOptions)super.override(overrideWidth, overrideHeight);
    }

    @Override
    public ImageRequestOptions priority(Priority priority) {
        return (ImageRequestOptions)super.priority(priority);
    }

    @Override
    public <Y> ImageRequestOptions set(Option<Y> option, Y value) {
        return (ImageRequestOptions)super.set(option, value);
    }

    @Override
    public ImageRequestOptions signature(Key signature) {
        return (ImageRequestOptions)super.signature(signature);
    }

    @Override
    public ImageRequestOptions sizeMultiplier(float sizeMultiplier) {
        // For example, 0.25 with a 400×400 target loads a 100×100 image.
        return (ImageRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions)super.skipMemoryCache(skipMemoryCache);
    }
}
