package com.obnomex.pdf;

/**
 * Settings of page rendering shared by the reader and its tile manager.
 */
public final class TileConfig {

    /** Edge in pixels of the sub-tiles of a large tile; the tile manager fits it to the display. */
    public static int compoundTileSize = 1024;

    /** Upper bound in MB of the memory of one large tile. */
    public static int maxSingleTileMb = 32;

    /** Flags passed to the PDF engine when a document is opened. */
    public static int pdfFlags = 16;

    private TileConfig() {
    }

    /**
     * Called for media the reader itself cannot show; a reader that shows them handles them
     * before this is reached.
     */
    public static void notifyUnsupported() {
        throw new UnsupportedOperationException("media type not supported by this reader");
    }
}
