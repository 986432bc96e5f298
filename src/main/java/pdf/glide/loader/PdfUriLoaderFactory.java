package pdf.glide.loader;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * Gives Glide a fresh PdfUriLoader for each build call, leaving the multi-factory unused. Teardown
 * has nothing to release, because the loaders hold no resources themselves.
 */
public class PdfUriLoaderFactory implements ModelLoaderFactory<String, PdfServiceBitmapInputStream> {

    @Override
    public ModelLoader<String, PdfServiceBitmapInputStream> build(MultiModelLoaderFactory multiFactory) {
        return new PdfUriLoader();
    }

    @Override
    public void teardown() {

    }
}
