package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                               Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The casts in asBitmap(), asDrawable(), load(Integer) and loadModel below hold only if super creates its builders
     * through this method.
     */
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }
    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }
    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>)super.asDrawable();
    }
    @Override
    public GlideRequestBuilder<Drawable> load(Integer drawable) {
        return (GlideRequestBuilder<Drawable>)super.load(drawable);
    }
    /**
     * This is not an override; it exposes super.load(String) under a readable name with the narrowed
     * return type.
     */
    public GlideRequestBuilder<Drawable> loadModel(String model) {
        return (GlideRequestBuilder<Drawable>)super.load(model);
    }

    // Wraps foreign options so the stored options are always ImageRequestOptions
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // instanceof is false for null, so a null argument takes the wrapping branch.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
        }
    }

}
