package app.imageloader;

import com.bumptech.glide.load.ResourceDecoder;

import java.io.File;

import r1.d_2;

import u1.c_2;

public class FileModelLoaderFactory implements ResourceDecoder<File, File> {

    @Override
    public c_2<File> decode(File model, int width, int height, d_2 options) {
        return new FileWrapper(model);
    }

    @Override
    public boolean handles(File sourceFile, d_2 options) {
        return true;
    }

}
