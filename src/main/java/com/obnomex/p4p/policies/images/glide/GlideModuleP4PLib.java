/*
 * Sets up the app's Glide instance. registerComponents adds a two-step chain: String models load
 * into PdfServiceBitmapInputStream, and those streams are decoded into Bitmaps that reuse Glide's
 * bitmap pool. applyOptions picks a disk cache in the DirNames "gthumbs" directory,
 * external-preferred or internal according to the app's file storage policy, and sets how much
 * memory Glide may use.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DirNames;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import pdf.glide.loader.PdfBitmapDecoder;
import pdf.glide.loader.PdfUriLoaderFactory;

@GlideModule
public class GlideModuleP4PLib extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this loader after the String loaders that Glide already registers, so they
        // are tried in that order.
        registry.append(String.class, PdfServiceBitmapInputStream.class, new PdfUriLoaderFactory());
        registry.append(PdfServiceBitmapInputStream.class, Bitmap.class, new PdfBitmapDecoder(glide.getBitmapPool()));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder){
        // 100 MB disk cache for thumbnails
        if (!App.getInstance().getFileStoragePolicy().isInternalStorage()){
            // 104857600 bytes is 100 × 1024 × 1024, the 100 MB cap that both branches use.
            builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, DirNames.get("gthumbs"), 104857600L));
        }else{
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DirNames.get("gthumbs"), 104857600L));
        }
        // A multiplier of 0.7 lets Glide's memory caches grow to 70% of the app's memory class.
        builder.setMemorySizeCalculator(new MemorySizeCalculator.Builder(context).setMaxSizeMultiplier(0.7F).build());
    }
}
