package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Registry;
import com.bumptech.glide.d_2;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.StoragePaths;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import pdf.glide.loader.PdfBitmapDecoder;
import pdf.glide.loader.PdfUriLoaderFactory;

import w1.f_2;
import w1.g_2;
import w1.j_2;

public class GlideModuleP4PLib extends i2.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, Registry registry) {
        registry.p(String.class, PdfServiceBitmapInputStream.class, new PdfUriLoaderFactory());
        registry.o(PdfServiceBitmapInputStream.class, Bitmap.class, new PdfBitmapDecoder(glide.f()));
    }

    @Override
    public void b(Context context, d_2 builder){
        // 100 MB disk cache for thumbnails
        if (App.getInstance().getStoragePolicy().useExternalStorage()){
            // 104857600 bytes is 100 * 1024 * 1024, the 100 MB named above. Both branches use the
            // same "gthumbs" directory and size; only the class built differs.
            builder.b(new g_2(context, StoragePaths.cacheDir("gthumbs"), 104857600L));
        }else{
            builder.b(new f_2(context, StoragePaths.cacheDir("gthumbs"), 104857600L));
        }
        builder.c(new j_2.a_2(context).b(0.7F).a());
    }
}
