/*
 * Callback that receives a TileManager tile plus a boolean completion flag.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.TileManager;

public interface PageRenderListener {

	public void onRendered(TileManager.Tile tile, boolean complete);
}
