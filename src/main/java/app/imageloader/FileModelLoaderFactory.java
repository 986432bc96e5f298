/*
 * Glide decoder that wraps the given File unchanged in a FileResource, ignoring the requested
 * width, height and options.
 */
package app.imageloader;

import com.bumptech.glide.load.ResourceDecoder;

import java.io.File;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

public class FileModelLoaderFactory implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(File model, int width, int height, Options options) {
        return new FileResource(model);
    }

    @Override
    public boolean handles(File sourceFile, Options options) {
        // Accepts every file, so Glide can choose this decoder for any File source.
        return true;
    }

}
