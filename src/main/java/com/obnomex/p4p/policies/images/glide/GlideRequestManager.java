package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.j_2;

import h2.h_2;
import h2.m_2;

import k2.f_2;

public class GlideRequestManager extends j_2 {

    public GlideRequestManager(com.bumptech.glide.c_2 glide, h_2 lifecycle, m_2 treeNode,
                               Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The casts in l(), m(), r() and loadModel below hold only if super creates its builders
     * through this method.
     */
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> k(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(p, this, resourceClass, q);
    }
    @Override
    public GlideRequestBuilder<Bitmap> l() {
        return (GlideRequestBuilder<Bitmap>)super.l();
    }
    @Override
    public GlideRequestBuilder<Drawable> m() {
        return (GlideRequestBuilder<Drawable>)super.m();
    }
    @Override
    public GlideRequestBuilder<Drawable> r(Integer drawable) {
        return (GlideRequestBuilder<Drawable>)super.r(drawable);
    }
    /**
     * This is not an override; it exposes super.s(String) under a readable name with the narrowed
     * return type.
     */
    public GlideRequestBuilder<Drawable> loadModel(String model) {
        return (GlideRequestBuilder<Drawable>)super.s(model);
    }

    // Wraps foreign options so the stored options are always ImageRequestOptions
    @Override
    protected void x(f_2 requestOptions) {
        // instanceof is false for null, so a null argument takes the wrapping branch.
        if (requestOptions instanceof ImageRequestOptions) {
            super.x(requestOptions);
        } else {
            super.x(new ImageRequestOptions().a(requestOptions));
        }
    }

}
