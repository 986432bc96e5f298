package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a tile has been written to its file.
 */
public interface TileListener {

    void onTileSaved(File file, int width, int height);
}
