package pdf.glide.loader;

import y1.ModelLoader;
import y1.ModelLoaderFactory;
import y1.MultiModelLoaderFactory;

import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * Stateless, so each build gives a new loader and there is nothing to tear down.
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
