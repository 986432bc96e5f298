package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.TileConfig;
import com.obnomex.pdf.TileListener;

import render.BitmapRenderer;
import app.res.IntegerRes;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Factory for Tile (Bitmap) objects for Documents.
 * Handles single-page Thumbnails and Tiled Large PdfPage Image creation and rendering on
 * background threads.
 */
public class TileManager {


	public static final String logTag = "d";
	protected int maxTextureSize;
	protected File documentFile;

	//*Cache of page thumbnails
	protected ThumbnailCache pageStore;
	//*Memory cache of generated Tile Bitmaps
	protected LruCache<Long, Tile> tileCache;
	protected DiskTileLoader diskLoader;
	protected TileRenderer renderer;
	protected Tile activeTile;

	protected int largeTileSize; //Max memory for Large Tile Renders (bytes)
	protected int[] recentPages = new int[]{-1, -1};
	protected int recentSlot = 0;
	protected int bytesPerPixel = 4; // ARGB_8888
	protected DisplayMetrics displayMetrics = null;
	protected ArrayList<Tile> pendingTiles = new ArrayList<Tile>();
	int[] glTextureSizeOut = new int[1]; // Buffer to share in texture size query

	public TileManager(final File fileName, final int cacheSize, final int tileSize) {
		// The large tile budget may be at most half the cache budget, e.g. a 20 MB cache allows up
		// to 10 MB.
		if (tileSize > (cacheSize >> 1)) {
			Log.e(logTag, "LargeTileSize too big: " + tileSize);
			throw new IllegalArgumentException("LargeTileSize too big: " + tileSize);
		}
		Display display = PdfReaderActivity.get().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics = new DisplayMetrics());
		final int tw = displayMetrics.widthPixels;
		final int th = displayMetrics.heightPixels;
		final int max = Math.min(tw, th);
		// The sub-tile edge is the smaller display side, capped at 1024 px.
		TileConfig.compoundTileSize = Math.min(TileConfig.compoundTileSize = max, 1024);
		new StringBuilder().append("Large Compund Tile Size: ").append(TileConfig.compoundTileSize);

		largeTileSize = tileSize;
		documentFile = fileName;
		pageStore = ThumbnailCache.create(fileName);
		tileCache = new LruCache<Long, Tile>(cacheSize) {
			@Override
			protected int sizeOf(final Long key, final Tile value) {
				// Entries are weighed by their bitmap memory in bytes, so cacheSize is a byte
				// budget.
				return value.getMemorySize();
			}

			@Override
			protected void entryRemoved(final boolean evicted, final Long key, final Tile oldValue, final Tile newValue) {
				// An outgoing tile that is not visible is cancelled, which releases its bitmaps;
				// visible tiles keep theirs.
				if (oldValue != newValue && oldValue.isVisible() == false)
					oldValue.cancel();
			}
		};

		//Shared Rendering Thread (Post Actual Rendering)
		renderer = new TileRenderer();

		//Shared file-based tile loader
		diskLoader = new DiskTileLoader();
	}

	/**
	 * Scales raw page dimensions down to a memory limit and the maximum tile size, keeping the aspect ratio.
	 *
	 * @param rawWd Raw page width
	 * @param rawHt Raw page height
	 * @param byteLimit Maximum memory footprint in bytes
	 *
	 * @return Tile dimensions in pixels.
	 */
	private Point fitDimensions(double rawWd, double rawHt, final int byteLimit) {
		if (rawWd * rawHt * bytesPerPixel > byteLimit) {
			// This width makes width * height * bytesPerPixel equal byteLimit while keeping the
			// aspect ratio. Example: 4000x3000 with a 12,000,000-byte limit gives fitWd =
			// sqrt(4,000,000) = 2000, so 2000x1500.
			final double fitWd = Math.sqrt((byteLimit * rawWd) / (bytesPerPixel * rawHt));
			rawHt = rawHt * fitWd / rawWd;
			rawWd = fitWd;
		}
		// Scale preserving ar and force max wd
		if (rawWd >= rawHt && rawWd > getMaxTileSize()) {
			rawHt = rawHt * getMaxTileSize() / rawWd;
			rawWd = getMaxTileSize();
		}
		// Scale preserving ar and force max ht
		if (rawHt > rawWd && rawHt > getMaxTileSize()) {
			rawWd = rawWd * getMaxTileSize() / rawHt;
			rawHt = getMaxTileSize();
		}
		return new Point((int)(Math.round(rawWd)), (int)(Math.round(rawHt)));
	}

	private int getPageCount() {
		PdfPage[] pgs = PdfReaderActivity.get().getAllPdfRawPages();
		return pgs.length;
	}

	private PdfPage getRawPage(final int rawPageIdx) {
		try {
			return PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
		} catch (Throwable t) {
			return null;
		}
	}

	private boolean exceedsLimits(final int width, final int height) {
		return width * height * bytesPerPixel > largeTileSize
				|| width > getMaxTileSize() || height > getMaxTileSize();
	}

	/**
	 * Compute a Scale Factor to allocate enough pixels for a
	 * Tile to be rendered without exceeding the Cache memory.
	 * 
	 * @param l Page width in PdfPage points
	 * @param s Page height in PdfPage points
	 * @param sf Desired scale factor.
	 * 
	 * @return Scale factor to apply to both sides of the page to fit within the limit.
	 */
	public float computeScale(final float l, final float s, final float sf) {
		// The result is sqrt(budget * l / (4 * s)) / l, where the budget is doubled for landscape
		// pages. Example: budget 8,000,000 bytes, l=600, s=800 gives sqrt(1,500,000)/600 ≈ 2.04,
		// i.e. about 1225x1633 px, or 8 MB. The result is never above sf.
		return Math.min((float)Math.sqrt((l > s ? largeTileSize << 1 : largeTileSize) * l / (bytesPerPixel * s)) / l, sf);
	}
	
	public void release() {
		if (renderer != null)
			renderer.shutdown();
		if (diskLoader != null)
			diskLoader.shutdown();
		renderer = null;
		diskLoader = null;

		try {
			if (tileCache != null)
				tileCache.evictAll();
		} catch (Throwable notReady) {}
		tileCache = null;
	}

	/**
	 * Drops queued requests and cached tiles, e.g. after the page list was rebuilt.
	 */
	public void reset() {
		synchronized (this) {
			pendingTiles.clear();
		}
		if (tileCache != null)
			tileCache.evictAll();
	}

	protected Long fileTileKey(final String path, final long index, final long wd, final long ht) {
		return ((long) (31 * path.hashCode() + (int) index) << 32) | ((wd & 0xFFFF) << 16) | (ht & 0xFFFF);
	}

	/**
	 * @return Max X/Y size allowed for Tiles rendered via this Manager.
	 */
	public int getMaxTileSize() {
		// Only a successful GL query leaves a value above 1 here. The display-based fallback is
		// recomputed on each call.
		if (maxTextureSize > 1) // Cached once queried
			return maxTextureSize;

		int minLimit;
		Display display = PdfReaderActivity.get().getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics = new DisplayMetrics());
		PdfReaderActivity.get().getResources().getInteger(IntegerRes.pdfMaxZoomPageWidth);
		int Max_TileRsln = 3072;
		
		float xDpi = displayMetrics.xdpi;
		int maxRsln = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		// Start at 1.5x the larger display side, e.g. 1920 gives 2880. Above 3072 the cap is 3072
		// when both sides are smaller, e.g. 2560x1600 gives 3072. Otherwise the cap is the larger
		// side plus 1/16, e.g. 3200 gives 3400.
		minLimit = (maxRsln + (maxRsln >> 1));
		if (minLimit > Max_TileRsln) {
			if ((Max_TileRsln > displayMetrics.widthPixels) && (Max_TileRsln > displayMetrics.heightPixels))
				minLimit = Max_TileRsln;
			else {
				minLimit = (Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
				minLimit = (int) (minLimit + (minLimit >> 4));
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			//Attempt abstracted query for maxTextureSize
			try {
				GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glTextureSizeOut, 0);
				// A value below 1 is not cached, so every later call queries again and falls back
				// to the display-based limit.
				if((maxTextureSize = glTextureSizeOut[0]) < 1)
					return minLimit;
				// Cap driver-reported sizes above 2048 to the display-based limit
				if(maxTextureSize > minLimit && maxTextureSize > 2048)
					maxTextureSize = minLimit;
				return maxTextureSize;
			} catch (Throwable t) {
				Log.e(logTag, "Failed to get GL_MAX_TEXTURE_SIZE", t);
			}
		}
		return minLimit;
	}

	//==================================================================================================================
	//================================[ Rendering Operations ]==========================================================
	/**
	 * Gets the TILE highest priority pending Page rendering, removes it from the collection
	 * and returns it for processing. First matching entry wins for ties.
	 *
	 * @return Highest priority Tile or null if none are available.
	 */
	synchronized//
	protected Tile pollHighestPriority() {
		if (pendingTiles.isEmpty())
			return null;

		// A full scan is needed because setPriority can raise or lower a queued tile after
		// insertion, so the list may no longer be sorted. A strict ">" keeps the earliest of equal
		// priorities.
		int max_idx = 0, max_prio = pendingTiles.get(0).getPriority();
		for (int idx = 0, prio; idx < pendingTiles.size(); idx++) {
			prio = pendingTiles.get(idx).getPriority();
			if (prio > max_prio) {
				max_idx = idx;
				max_prio = prio;
			}
		}
		Tile t = pendingTiles.remove(max_idx);
		return t;
	}

	/**
	 * Cache key of a page tile. Fit-page tiles share their key with zoomed fit-page tiles,
	 * hot large tiles with large tiles.
	 */
	protected Long tileKey(final long index, final long quality, final long wd, final long ht) {
		long qual = quality;
		// A request with or without zoom, and a LargeTile created at PRIO_LARGE, map to the same
		// key the lookups use. Later priority changes never alter the key.
		if (qual == Tile.PRIO_FIT_PAGE)
			qual = Tile.PRIO_FS_ZOOM;
		else if (qual == Tile.PRIO_LARGE)
			qual = Tile.PRIO_FS;
		// Each field takes 16 bits: index in bits 0-15, height in 16-31, width in 32-47, quality
		// from 48 up. An index or size of 65536 or more spills into the next field. Example: index
		// 3, quality 2, 1200x1600 gives (2<<48)|(1200<<32)|(1600<<16)|3.
		return index | ((qual << 48) | (wd << 32) | (ht << 16));
	}

	protected boolean isRecentPage(final int rawPage) {
		return recentPages[0] == rawPage || recentPages[1] == rawPage;
	}

	//==================================[ TileRequest Operations ]==========================================================

	public void requeueTile(final Tile tile) {
		// Views stop drawing the old content until the tile has rendered again.
		tile.ready.set(false); // invalidate view
		enqueueTile(tile);
		renderer.wakeUp();
	}

	protected synchronized void enqueueTile(final Tile tile) {
		// Steal/require Priority of pending tiles, listeners for this canonical request
		Tile existing = null;
		for (int idx = 0; idx < pendingTiles.size(); idx++) {
			// A request with the same key replaces the queued one and takes over its listeners, so
			// nobody waiting on the older request is dropped.
			if (pendingTiles.get(idx).getKey().equals(tile.getKey())) {
				existing = pendingTiles.remove(idx);
				break;
			}
		}
		if (existing != null) { // Priority updates stolen from Task request
			tile.addListeners(existing.getListeners());
		}

		//Push to queue latest request in priority order
		for (int idx = 0; idx < pendingTiles.size(); idx++) {
			// The new tile goes in front of the first entry with equal or lower priority. This
			// keeps the list in descending order, with the newest first among equals.
			if (tile.getPriority() >= pendingTiles.get(idx).getPriority()) {
				pendingTiles.add(idx, tile);
				renderer.wakeUp();
				return;
			}
		}
		pendingTiles.add(tile);
		renderer.wakeUp();
	}

	public Tile requestFitPage(final int rawPage, final boolean hires, final boolean zoom, int reqW, final int reqH, final PageRenderListener listener) {
		try {
			Tile tile = tileCache.get(tileKey(rawPage, zoom ? Tile.PRIO_FS_ZOOM : Tile.PRIO_FIT_PAGE, reqW, reqH));
			// Without a listener this is only a cache lookup. Otherwise null is returned and the
			// result arrives through the listener.
			if (listener == null || tile != null)
				return tile;

			if (hires)
				markRecentPage(rawPage);

			tile = new Tile(zoom ? Tile.PRIO_FS_ZOOM : Tile.PRIO_FIT_PAGE, rawPage, reqW, reqH, null, false, listener);
			enqueueTile(tile);
		} catch (Throwable t) {
			Log.e(logTag, "requestFitPageTile", t);
		}
		return null;
	}

	//==================================[ Tile & Task Operations ]==========================================================

	public synchronized void requestAllThumbs() {
		// Pages go in from last to first. Equal priorities are inserted in front, so page 0 ends
		// up at the head of either queue.
		for (int idx = getPageCount() - 1; idx >= 0; idx--) {
			requestThumbnail(idx, null);
		}
	}

	public Tile requestThumbnail(final int rawPageIdx, final PageRenderListener listener) {
		try {
			final PdfPage p = getRawPage(rawPageIdx);
			if (p == null)
				return null;
			final int wd, ht;
			// Width depends on page orientation; the height is the same for both.
			if (p.isPortrait()) {
				wd = PdfReaderActivity.get().getPdfPageThumbWidth();
			} else {
				wd = PdfReaderActivity.get().getPdfDoublePageThumbWidth();
			}
			ht = PdfReaderActivity.get().getPdfPageThumbHeight();

			Tile tile = tileCache.get(tileKey(rawPageIdx, Tile.PRIO_THUMB_LO, wd, ht));
			if (tile != null) {
				if (!tile.isReady())
					tile.addListener(listener);
				return tile;
			}
			tile = new Tile(Tile.PRIO_THUMB_LO, rawPageIdx, wd, ht, null, true, listener);
			// A stored thumb loads on the disk thread and reaches the caller through the listener.
			// If loading fails, the tile moves on to the render queue.
			if (pageStore.isCached(rawPageIdx)) {
				diskLoader.enqueue(tile);
				return null;
			} else {
				enqueueTile(tile);
			}
		} catch (Throwable t) {
			Log.e(logTag, "requestThumbTile", t);
		}
		return null;
	}

	public Tile requestFileTile(final File path, int rawPageIdx, final int reqW, final int reqH, final PageRenderListener listener) {
		Tile tile = tileCache.get(fileTileKey(path.getAbsolutePath(), rawPageIdx, reqW, reqH));
		if (listener != null && tile == null) {
			tile = new Tile(Tile.PRIO_FILE, rawPageIdx, reqW, reqH, path, listener);
			diskLoader.enqueue(tile);
			return null;
		}
		return tile;
	}

	public Tile requestLargeTile(final int rawPageIdx, final boolean hires, final boolean zoom, final int reqW, final int reqH, final Rect rect, final PageRenderListener listener) {
		try {
			//Check for invalid or still-populating canonical req
			Tile tile = tileCache.get(tileKey(rawPageIdx, Tile.PRIO_FS, reqW, reqH));
			if (listener == null || tile != null)
				return tile;

			if (hires)
				markRecentPage(rawPageIdx);
			enqueueTile(new LargeTile(Tile.PRIO_LARGE, rawPageIdx, reqW, reqH, rect, false, listener));
		} catch (Throwable t) {
			Log.e(logTag, "requestLargePageTile", t);
		}
		return null;
	}

	protected void markRecentPage(final int rawPageIdx) {
		if (recentPages[0] != rawPageIdx && recentPages[1] != rawPageIdx) {
			// The two slots alternate, and a page already held does not rotate them. Example:
			// marking 5, 7, 9 gives [5,-1], [5,7], [9,7].
			recentPages[recentSlot] = rawPageIdx;
			recentSlot = recentSlot ^ 1;
		}
	}

	/**
	 * PdfPage Tile (Thumb or Fullsize) that renders itself into a Bitmap on a background thread.
	 */
	public class Tile extends com.obnomex.pdf.PdfPage {

		public static final int PRIO_THUMB_LO	= 0;
		public static final int PRIO_FIT_PAGE	= 1;
		public static final int PRIO_FS        	= 2;
		public static final int PRIO_LARGE		= 3;
		
		public static final int PRIO_FS_ZOOM	= 5;
		
		public static final int PRIO_FILE		= 6;

		protected int quality = 80; //JPEG quality factor
		protected int priority = PRIO_THUMB_LO;

		protected File tileFile;
		protected Long key;
		protected Bitmap.CompressFormat compressFormat;
		protected AtomicBoolean cancelled = new AtomicBoolean(false);
		
		protected AtomicBoolean ready = new AtomicBoolean(false);
		protected AtomicBoolean hasBitmap = new AtomicBoolean(false);
		
		protected WeakReference<TileListener> listenerRef;

		protected Tile(int rawPageIdx, PageRenderListener listener, boolean thumb) {
			super(rawPageIdx, listener, thumb);
		}

		protected Tile(int renderPriority, int rawPageIdx, int reqW, int reqH, File match, PageRenderListener listener) {
			super(rawPageIdx, listener, true);
			key = fileTileKey(match.getAbsolutePath(), rawPageIdx, reqW, reqH);
			priority = renderPriority;
			pageWidth = reqW;
			pageHeight = reqH;
			tileFile = match;
		}

		/** 
		 * Page tile. When the page exceeds the memory or texture limits, either a region of
		 * interest (roi, in full page dimensions) is cropped, or the whole page is scaled down.
		 */
		protected Tile(int priority, int rawPageIdx, int reqW, int reqH, Rect roi, boolean thumb, PageRenderListener listener) {
			super(rawPageIdx, listener, thumb);
			this.priority = priority;
			pageWidth = reqW;
			pageHeight = reqH;

			Point fit;
			if (exceedsLimits(reqW, reqH)) {
				if (roi != null) {
					// Region 16x the roi size, shrunk to the memory limit and the max tile size
					double wd = roi.width() * 16;
					double ht = roi.height() * 16;
					if ((wd*ht*bytesPerPixel) > largeTileSize) { // Size estimate
						final double fitWd = Math.sqrt((largeTileSize * wd) / (bytesPerPixel * ht));
						ht = ht * fitWd / wd;
						wd = fitWd;
					}

					if (wd > getMaxTileSize())
						wd = getMaxTileSize();
					if (ht > getMaxTileSize())
						ht = getMaxTileSize();
					int iWd = (int)(Math.round(wd));
					if (iWd > reqW)
						iWd = reqW;
					int iHt = (int)(Math.round(ht));
					if (iHt > reqH)
						iHt = reqH;
					renderRect.set(0, 0, iWd, iHt);
					setViewport(roi);
				} else {
					// Scale the full page down to fit the limits
					fit = fitDimensions(reqW, reqH, largeTileSize);
					pageWidth = fit.x;
					pageHeight = fit.y;
					renderRect.set(0, 0, pageWidth, pageHeight);
				}
			} else { // Fits, render the full page
				renderRect.set(0, 0, reqW, reqH);
			}

			// The key uses the requested size, not the fitted one, so lookups with reqW/reqH find
			// this tile.
			key = tileKey(rawPageIdx, priority, reqW, reqH);
		}

		/**
		 * Renders the tile and saves it to the tile file.
		 * 
		 * @return 0 on success, -2 if no bitmap could be allocated, -3 on failure
		 */
		private int saveToFile() {
			boolean success = false;
			FileOutputStream fosThumb = null;
			try {
				if (!allocateBitmap())
					return -2;
				rawPage.getDocument().render(
						/*int pageIdx*/pageIndex,
						/*Bitmap destBmp*/bitmap,
						/*int fullPageWidth*/pageWidth,
						/*int fullPageHeight*/pageHeight,
						/*int clipLeft*/renderRect.left,
						/*int clipTop*/    renderRect.top,
						/*int clipWidth*/  renderRect.width(),
						/*int clipHeight*/ renderRect.height());
				bounds.set(0, 0, renderRect.width(), renderRect.height());
				fosThumb = new FileOutputStream(tileFile);
				success = bitmap.compress(compressFormat != null ? compressFormat : Bitmap.CompressFormat.JPEG, quality, fosThumb);
				TileListener listener = listenerRef != null ? listenerRef.get() : null;
				if(listener != null) {
					listener.onTileSaved(tileFile, bitmap.getWidth(), bitmap.getHeight());
				}
				return success ? 0 : -3;
			} catch (Throwable fnft) {
				return -3;
			}  finally {
				recycleBitmap();
				try {
					fosThumb.close();
				} catch (Throwable t) {}
			}

		}

		@Override
		public Bitmap getBitmap() {
			// A bitmap is handed out only when ready, so a half-rendered one is never drawn.
			return isReady() ? super.getBitmap() : null;
		}

		protected boolean allocateBitmap() {
			if(bitmap == null || bitmap.isRecycled()
					|| bitmap.getWidth() != renderRect.width() || bitmap.getHeight() != renderRect.height()) {
				try {
					bitmap = getBitmapPool().get(
							/*wd*/ renderRect.width(),
							/*ht*/ renderRect.height(),
							Bitmap.Config.ARGB_8888);

					hasBitmap.set(bitmap != null);
					return bitmap != null;

				} catch (OutOfMemoryError oom) {
					Log.e(logTag, "NO MEMORY FOR TILE: [" + pageIndex + "," + renderRect.width() + "," + renderRect.height() + "]");
					hasBitmap.set(false);
					return false;
				}
			}

			hasBitmap.set(true);
			return true;
		}

		public boolean isRegionReady(final Rect vp) {
			return ready.get();
		}

		/**
		 * This is synchronized like renderTile, so cancel waits for a running render. The
		 * cancelled flag, set beforehand, stops a LargeTile at its next sub-tile.
		 */
		protected synchronized void recycleBitmap() {
			ready.set(false);

			if (bitmap != null) {
				getBitmapPool().put(bitmap);
			}
			bitmap = null;
		}

		public void cancel() {
			cancelled.set(true);
			recycleBitmap();
		}

		public boolean draw(final Canvas canvas, final Rect targetRect, final Paint paint) {
			Bitmap bmp = getBitmap();
			if (bmp == null)
				return false;
			canvas.drawBitmap(bmp, bounds, targetRect, paint);
			return true;
		}

		final BitmapPool getBitmapPool() {
			return Glide.get(App.getInstance()).getBitmapPool();
		}

		protected Long getKey() {
			return key;
		}

		protected int getMemorySize() {
			if (bitmap != null)
				return (bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel);
			if (renderRect == null)
				return 0;
			return (renderRect.width() * renderRect.height() * 4);
		}

		public int getPriority() {
			return priority;
		}

		public boolean isReady() {
			return ready.get();
		}

		protected boolean loadFromCache() {
			if (visible && pageStore.isCached(pageIndex)) {
				bitmap = pageStore.load(pageIndex);
				if (bitmap == null)
					return false;
				// For PDF documents a thumb of another size is still used as a complete render.
				if(bitmap.getWidth() != pageWidth || bitmap.getHeight() != pageHeight) {
					BitmapRenderer doc = getRawPage(pageIndex).getDocument();
					if(doc != null && ! (doc instanceof PdfDocument)) {
						// Size mismatch on a non-PDF document: drop the cached thumb and render instead
						bitmap.recycle();
						ready.set(false);
					} else {
						bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						ready.set(true);
						final Collection<PageRenderListener> listeners = getListeners();
						if (listeners.size() > 0) {
							tileCache.put(key, Tile.this);
							for (PageRenderListener listener : listeners)
								if (listener != null)
									listener.onRendered(Tile.this, true);
						}
						return true;
					}
				} else {
					bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					ready.set(true);
					final Collection<PageRenderListener> listeners = getListeners();
					if (listeners.size() > 0) {
						tileCache.put(key, Tile.this);
						for (PageRenderListener listener : listeners)
							if (listener != null)
								listener.onRendered(Tile.this, (renderRect.width() == pageWidth) && (renderRect.height() == pageHeight));
					}
					return true;
				}
			}
			return false;
		}

		protected boolean loadFromFile() {
			bitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
			if (bitmap != null) {
				bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				ready.set(true);
				final Collection<PageRenderListener> listeners = getListeners();
				if (listeners.size() > 0) {
					tileCache.put(key, Tile.this);
					for (PageRenderListener listener : listeners)
						if (listener != null)
							listener.onRendered(Tile.this, true);
				}
				return true;
			} else {
				ready.set(false);
			}
			return false;
		}

		@Override
		public String toString() {
			return "Tile [mPrio=" + priority + ", mIsThumb=" + visible + ", mRawPageIdx=" + pageIndex + ", mPageWidth=" + pageWidth + ", mPageHeight=" + pageHeight + "]";
		}

		protected synchronized int renderTile() {

			if (cancelled.get())
				return -1;

			if (tileFile != null) { // Render to file instead
				return saveToFile();
			}

			ready.set(false); // invalidate view
			try {
				Collection<PageRenderListener> listeners = getListeners();
				// With no listener and no visible flag nobody needs the result, so -1 skips the
				// work.
				if (listeners.size() == 0 && !visible) {
					return -1;
				}

				if (listeners.size() > 0) {
					activeTile = this;
					// Cache the tile before rendering so a repeated request finds it while it is
					// not yet ready and attaches its listener instead of queueing again.
					tileCache.put(key, Tile.this);
				}

				if (allocateBitmap() == false) {
					return -2;
				}

				if (isRecentPage(pageIndex))
					rawPage.getDocument().gotoPage(pageIndex);

				rawPage.getDocument().render(
						/*int pageIdx*/    pageIndex,
						/*Bitmap destBmp*/ bitmap,
						/*int fullPageW*/  pageWidth,
						/*int fullPageHt*/ pageHeight,
						/*int roiLeft*/    renderRect.left,
						/*int roiTop*/     renderRect.top,
						/*int roiWd*/      renderRect.width(),
						/*int roiHt*/      renderRect.height());

				bounds.set(0, 0, renderRect.width(), renderRect.height());
				ready.set(true);
				for (PageRenderListener listener : getListeners())
					if (listener != null)
						listener.onRendered(Tile.this, (renderRect.width() == pageWidth) && (renderRect.height() == pageHeight));

				// Visible tiles are stored in pageStore. With no listener left, the bitmap is
				// released at once, since only the stored copy is needed.
				if (visible) {
					pageStore.save(pageIndex, bitmap);
					if (getListeners().size() == 0) {
						recycleBitmap();
					}
				}
			} catch (Throwable ioob) {
				// Dropping the key lets the next request queue a fresh render.
				tileCache.remove(key);
				return -3;
			}

			return 0;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		/**
		 * Centers the render rectangle on the given region, kept inside the page.
		 */
		public void setViewport(final Rect roi) {
			ready.set(false); // invalidate view
			renderRect.offset(roi.centerX() - renderRect.centerX(), roi.centerY() - renderRect.centerY()); // Center in tile
			// The left and top shifts come before the right and bottom ones, so a rect larger than
			// the page ends up aligned to the right or bottom edge. Example: page width 1000, rect
			// width 800, roi centre 900 gives 500..1300, then 200..1000.
			if (renderRect.left < 0) renderRect.offset(-renderRect.left, 0);
			if (renderRect.right > pageWidth) renderRect.offset(pageWidth - renderRect.right, 0);
			if (renderRect.top < 0) renderRect.offset(0, -renderRect.top);
			if (renderRect.bottom > pageHeight) renderRect.offset(0, pageHeight - renderRect.bottom);
		}
	}

	/**
	 * Thread worker to load serialized Tile content for premature return to painting view.
	 */
	class DiskTileLoader extends Thread {

		protected ArrayList<Tile> queue = new ArrayList<Tile>();
		AtomicBoolean running = new AtomicBoolean(true);

		public DiskTileLoader() {
			super();
			start();
		}

		private synchronized void awaitWork() {
			try {
				if (queue.isEmpty() && running.get())
					wait();
			} catch (Throwable doh) {}
		}

		protected synchronized Tile poll() {
			if (queue.isEmpty())
				return null;
			// The head is the highest priority because enqueue keeps the queue sorted like
			// pendingTiles.
			Tile t = queue.remove(0);
			return t;
		}

		public synchronized void wakeUp() {
			notify();
		}

		protected synchronized void enqueue(final Tile tile) {
			// Reprioritize requests with new listeners attached
			Tile ex = null;
			for (int idx = 0; idx < queue.size(); idx++) {
				if (queue.get(idx).getKey().equals(tile.getKey())) {
					ex = queue.remove(idx);
					break;
				}
			}
			if (ex != null) { // Priority updates stolen from Task request
				tile.addListeners(ex.getListeners());
			}

			//Push to queue latest request in priority order
			for (int jdx = 0; jdx < queue.size(); jdx++) {
				if (tile.getPriority() >= queue.get(jdx).getPriority()) {
					queue.add(jdx, tile);
					wakeUp();
					return;
				}
			}
			queue.add(tile);
			wakeUp();
		}

		public void shutdown() {
			running.set(false);
			wakeUp();
		}

		@Override
		public void run() {
			while (running.get()) {
				try {
					Tile tile = poll();
					if (tile == null)
						awaitWork();
					else {
						final long startTm = System.currentTimeMillis();
						// Not loadable: render it instead
						if (tile.priority == Tile.PRIO_FILE ? !tile.loadFromFile() : !tile.loadFromCache())
							enqueueTile(tile);
					}
				} catch (Throwable doh) {
				}
			}
		}
	}

	/**
	 * Thread worker to process enqueued Tile requests serially.
	 */
	class TileRenderer extends Thread {
		AtomicBoolean running = new AtomicBoolean(true);

		private boolean signalled;

		public TileRenderer() {
			super();
			start();
		}

		private synchronized void awaitWork() {
			try {
				if (!signalled)
					wait();
			} catch (Throwable doh) {}
			signalled = false;
		}

		//Called after Scheduling a request
		public synchronized void wakeUp() {
			signalled = true;
			notify();
		}

		public void shutdown() {
			running.set(false);
			wakeUp();
		}

		@Override
		public void run() {
			while (running.get()) {
				try {
					Tile tile = pollHighestPriority();
					int[] visPage = PdfReaderActivity.get().getCurrRawPageIdx();
					if (tile == null)
						awaitWork();
					else {
						// A PRIO_FS tile, which includes a large tile after its viewport pass, is
						// cancelled when its page is none of the visible raw pages. renderTile
						// then returns -1 at once. visPage may hold one or two entries.
						if (tile.getPriority() == Tile.PRIO_FS
								&& tile.getPageIndex() != visPage[0]
								&& (visPage.length <= 1 || tile.getPageIndex() != visPage[1])) {
							// Discard large tile render of a page that is no longer visible
							new StringBuilder().append(logTag).append("-RT");
							new StringBuilder().append("Discarding LargeTile render for rawPage: ").append(tile.getPageIndex());
							tile.cancel();
							tileCache.remove(tile.getKey());
						}
						final long startTm = System.currentTimeMillis();
						int retCode = tile.renderTile();
						// Only a return of 1 is requeued; -1, -2 and -3 drop the request.
						if (retCode == 1) { // "Not done", fast spin thru for next req between slices
							enqueueTile(tile);
						}
						if (running.get() == false) { // Faster shutdown
							tile.recycleBitmap();
						}
					}
				} catch (Throwable doh) {}
			}
		}
	}

	/**
	 * Large page tile split into a grid of sub-tile bitmaps, rendered around the viewport.
	 */
	public class LargeTile extends Tile {
		protected int totalBytes = 0;
		protected Rect[][] tileRects;
		protected boolean[][] tileNeeded;
		protected boolean[][] tileRendered;
		protected Bitmap[][] tileBitmaps;
		protected Rect srcRect = new Rect();
		protected Rect viewport = new Rect();

		protected LargeTile(int priority, int rawPageIdx, int reqW, int reqH, Rect roi, boolean thumb, PageRenderListener listener) {
			// This uses the plain Tile constructor, so the fitting and roi logic of the page-tile
			// constructor is skipped.
			super(rawPageIdx, listener, thumb);
			this.priority = priority;
			pageWidth = reqW;
			pageHeight = reqH;
			// Split the page into a grid of sub-tiles of at most compoundTileSize pixels per side

			int tileSize = TileConfig.compoundTileSize;
			// rowWd is the number of columns and colHt the number of rows; the arrays are indexed
			// [row][col]. reqW and reqH must be positive. Example: reqW 2500 with size 1024 gives
			// 3 columns of 833, 833 and 834 px.
			int rowWd = (reqW / tileSize) + (reqW % tileSize > 0 ? 1 : 0);
			int colHt = (reqH / tileSize) + (reqH % tileSize > 0 ? 1 : 0);
			tileRects = new Rect[colHt][rowWd];
			tileNeeded = new boolean[colHt][rowWd];
			tileRendered = new boolean[colHt][rowWd];
			tileBitmaps = new Bitmap[colHt][rowWd];
			int wd = reqW / rowWd;
			int ht = reqH / colHt;
			int wdLast = reqW - (wd * (rowWd - 1));
			int htLast = reqH - (ht * (colHt - 1));
			Rect tmp = null;
			for (int row = 0; row < colHt; row++) {
				for (int col = 0; col < rowWd; col++) {
					tmp = new Rect((col * wd), (row * ht), (col * wd) + wd, (row * ht) + ht);
					if (col == rowWd - 1)
						tmp.right = tmp.left + wdLast;
					if (row == colHt - 1)
						tmp.bottom = tmp.top + htLast;
					tileRects[row][col] = tmp;
					tileRendered[row][col] = false;
					// The sum equals reqW * reqH * bytesPerPixel, since the sub-tiles cover the
					// page exactly.
					totalBytes += tmp.width() * tmp.height() * bytesPerPixel;
				}
			}
			setViewport(roi);
			key = tileKey(rawPageIdx, priority, reqW, reqH);

		}

		@Override
		protected boolean allocateBitmap() {
			try {
				// First sweep, free up unused, then allocate
				for (int jdx = 0; jdx < tileBitmaps.length; jdx++) {
					for (int idx = 0; idx < tileBitmaps[jdx].length; idx++)
						if (tileBitmaps[jdx][idx] != null && tileNeeded[jdx][idx] == false) {
							getBitmapPool().put(tileBitmaps[jdx][idx]);
							tileBitmaps[jdx][idx] = null;
						}
				}
				for (int jdx = 0; jdx < tileBitmaps.length; jdx++) {
					for (int idx = 0; idx < tileBitmaps[jdx].length; idx++)
						if (tileNeeded[jdx][idx] && tileBitmaps[jdx][idx] == null) {
							tileBitmaps[jdx][idx] = getBitmapPool().get(tileRects[jdx][idx].width(), tileRects[jdx][idx].height(), Bitmap.Config.ARGB_8888);
						}
				}
				hasBitmap.set(true);
				return true;
			} catch (OutOfMemoryError oom) {
				Log.e(logTag, "NO MEMORY FOR TILE: [" + pageIndex + "," + renderRect.width() + "," + renderRect.height() + "]");
				hasBitmap.set(false);
				return false;
			}
		}

		/**
		 * Checks whether all sub-tiles overlapping the given viewport are rendered.
		 * A changed viewport re-prioritizes the tile.
		 * 
		 * @param vp Viewport/ROI for current window
		 *  
		 * @return TRUE if the tile is ready or every overlapping sub-tile is rendered, FALSE otherwise
		 */
		@Override
		public boolean isRegionReady(final Rect vp) {
			if (ready.get())
				return true;
			// A new viewport makes the tile hot again so pollHighestPriority picks it first. The
			// needed sub-tiles themselves change only in setViewport.
			if (!vp.equals(viewport)) {
				viewport.set(vp);
				setPriority(PRIO_LARGE);
			}
			for (int jdx = 0; jdx < tileRects.length; jdx++) {
				int idx = 0;
				for (idx = 0; idx < tileRects[jdx].length; idx++) {
					if (!Rect.intersects(tileRects[jdx][idx], vp))
						continue;
					if (tileRendered[jdx][idx] == false)
						return false;
				}
			}
			return true;
		}

		@Override
		protected synchronized void recycleBitmap() {
			ready.set(false); // invalidate view
			if (tileBitmaps == null)
				return;
			for (int jdx = 0; jdx < tileBitmaps.length; jdx++) {
				for (int idx = 0; idx < tileBitmaps[jdx].length; idx++) {
					if (tileBitmaps[jdx][idx] != null) {
						getBitmapPool().put(tileBitmaps[jdx][idx]);
						tileBitmaps[jdx][idx] = null;
					}
				}
			}
		}

		@Override
		public boolean draw(final Canvas canvas, final Rect targetRect, final Paint paint) {
			for (int jdx = 0; jdx < tileRects.length; jdx++) {
				for (int idx = 0; idx < tileRects[jdx].length; idx++) {
					if (tileBitmaps[jdx][idx] == null || !tileRendered[jdx][idx]) // No Bitmap / not rendered
						continue;
					Rect dst = tileRects[jdx][idx];
					srcRect.set(0, 0, tileBitmaps[jdx][idx].getWidth(), tileBitmaps[jdx][idx].getHeight());
					canvas.drawBitmap(tileBitmaps[jdx][idx], srcRect, dst, paint);
				}
			}
			// This returns true even when no sub-tile has been drawn yet.
			return true;
		}

		@Override
		protected int getMemorySize() {
			// A large tile counts at most largeTileSize toward the cache size, whatever its grid
			// covers.
			return totalBytes > largeTileSize ? largeTileSize : totalBytes;
		}

		@Override
		protected synchronized int renderTile() {
			if (cancelled.get())
				return -1;
			try {
				// The key may have left the cache while this tile sat in the queue. Put it back
				// while someone is listening so later lookups find it.
				if (getListeners().size() > 0 && tileCache.get(key) == null) { // Re-add when evicted from the cache
					activeTile = this;
					tileCache.put(key, this);
				}

				// setViewport clears hasBitmap, so the sub-tile bitmaps are reallocated only after
				// the viewport has changed.
				if (!hasBitmap.get() && allocateBitmap() == false)
					return -2;

				if (isRecentPage(pageIndex))
					rawPage.getDocument().gotoPage(pageIndex);
				Rect schedule = new Rect(); // Viewport being processed
				// Render the sub-tiles in the viewport first, then the rest; restart if the viewport changed
				while (true) {
					schedule.set(viewport);
		
					for (int rowCount = 0; rowCount < tileBitmaps.length; rowCount++) {
						for (int columnCount = 0; columnCount < tileBitmaps[rowCount].length; columnCount++) {
							if (cancelled.get())
								break;
							Rect tileRect = tileRects[rowCount][columnCount];
							if (tileBitmaps[rowCount][columnCount] == null || tileRendered[rowCount][columnCount] || !Rect.intersects(schedule, tileRect))
								continue;
							rawPage.getDocument().render(
									/*int pageIdx*/    pageIndex,
									/*Bitmap destBmp*/ tileBitmaps[rowCount][columnCount],
									/*int fullPageW*/  pageWidth,
									/*int fullPageHt*/ pageHeight,
									/*int ofsX*/       tileRect.left,
									/*int ofsY*/       tileRect.top,
									/*int roiWd*/      tileRect.width(),
									/*int roiHt*/      tileRect.height());
							// setViewport is not synchronized and clears hasBitmap. If that
							// happened during this render, return 1 so the renderer requeues the
							// tile, and the next call reallocates the grid for the new viewport.
							if (hasBitmap.get() == false)
								return 1; // Bitmaps invalidated meanwhile
							tileRendered[rowCount][columnCount] = true;
							final Collection<PageRenderListener> listeners = getListeners();
							for (PageRenderListener l : listeners) {
								if (l != null)
									l.onRendered(this, (renderRect.width() == pageWidth) && (renderRect.height() == pageHeight));
							}
						}
					}

					// Viewport done: drop the priority and let other requests run first
					if (getPriority() == Tile.PRIO_LARGE) {
						setPriority(PRIO_FS);
						return 1;
					}

					for (int rowCount = 0; rowCount < tileBitmaps.length; rowCount++) {
						for (int columnCount = 0; columnCount < tileBitmaps[rowCount].length; columnCount++) {
							// A viewport change stops the background pass, and the outer loop then
							// restarts with the new viewport.
							if (cancelled.get() || schedule.equals(viewport) == false)
								break;
							if (tileBitmaps[rowCount][columnCount] == null || tileRendered[rowCount][columnCount])
								continue;
							Rect tileRect = tileRects[rowCount][columnCount];
							rawPage.getDocument().render(
									/*int pageIdx*/    pageIndex,
									/*Bitmap destBmp*/ tileBitmaps[rowCount][columnCount],
									/*int fullPageW*/  pageWidth,
									/*int fullPageHt*/ pageHeight,
									/*int ofsX*/       tileRect.left,
									/*int ofsY*/       tileRect.top,
									/*int roiWd*/      tileRect.width(),
									/*int roiHt*/      tileRect.height());
							if (hasBitmap.get() == false)
								return 1; // Bitmaps invalidated meanwhile
							tileRendered[rowCount][columnCount] = true;
						}
					}
					if (schedule.equals(viewport))
						break;
				}

				// Entire viewport done
				ready.set(true);
				final Collection<PageRenderListener> listeners = getListeners();

				for (PageRenderListener l : listeners) {
					if (l != null)
						l.onRendered(this, (renderRect.width() == pageWidth) && (renderRect.height() == pageHeight));
				}
				ready.set(true);
			} catch (Throwable ook) {
				Log.e(logTag, "CompoundTile Render Error", ook);
				return -3;
			}

			return 0;
		}

		/**
		 * (Re)Configure which sub-tiles are requested/fulfilled for render and paint ops.
		 * 
		 * Sub-tiles overlapping the viewport are needed; neighbouring rows and columns are added
		 * while the memory budget allows.
		 * 
		 * @param viewport
		 */
		@Override
		public void setViewport(final Rect viewport) {
			hasBitmap.set(false);
			// Changing the viewport makes the tile hot again
			setPriority(PRIO_LARGE);
			this.viewport.set(viewport);
			ready.set(false); // invalidate view until all necessary sub-tiles have been re-rendered
			// Landscape pages get twice the budget, as in computeScale. Sub-tiles overlapping the
			// viewport are always marked needed, even beyond the budget; the budget limits only
			// the added neighbours.
			int tileBudget = (pageWidth > pageHeight) ? (largeTileSize << 1) : largeTileSize;
			int startCol = 0, endCol = tileRects[0].length - 1;
			int startRow = 0, endRow = tileRects.length - 1;
			int startY = Integer.MAX_VALUE, endX = Integer.MIN_VALUE;
			int startX = Integer.MAX_VALUE, endY = Integer.MIN_VALUE;
			for (int jdx = 0; jdx < tileRects.length; jdx++) {
				for (int idx = 0; idx < tileRects[jdx].length; idx++) {
					Rect tile = tileRects[jdx][idx];
					if (!Rect.intersects(tile, viewport)) {
						tileNeeded[jdx][idx] = false;
						// Sub-tiles outside the viewport lose their rendered state, so neighbours
						// added below are drawn again.
						tileRendered[jdx][idx] = false;
						continue;
					}
					tileNeeded[jdx][idx] = true;
					tileBudget -= (tile.width() * tile.height() * bytesPerPixel);
					if (tile.left < startX) {
						startX = tile.left;
						startCol = idx;
					}
					if (tile.top < startY) {
						startY = tile.top;
						startRow = jdx;
					}
					if (tile.right > endX) {
						endX = tile.right;
						endCol = idx;
					}
					if (tile.bottom > endY) {
						endY = tile.bottom;
						endRow = jdx;
					}
				}
			}
			// Allocate outer square neighbors in priority order until budget is maxed
			int flags = 0; // edge reached: bit 0=down, 1=up, 2=right, 3=left
			// Growth stops once less than one full sub-tile of budget remains, e.g. 1024*1024*4 =
			// 4,194,304 bytes, or once all four grid edges are reached (flags == 0xF). Each pass
			// tries down, up, right, then left.
			int minBudget = TileConfig.compoundTileSize * TileConfig.compoundTileSize * bytesPerPixel;
			while (tileBudget > minBudget && flags != 0xF) {
				if (endRow < tileRects.length - 1) {
					endRow++;
					for (int idx = startCol; idx <= endCol; idx++) {
						Rect tile = tileRects[endRow][idx];
						tileNeeded[endRow][idx] = true;
						tileBudget -= (tile.width() * tile.height() * bytesPerPixel);
					}
				} else
					flags |= 1 << 0;

				if (tileBudget < minBudget)
					break;
				if (startRow > 0) {
					startRow--;
					for (int idx = startCol; idx <= endCol; idx++) {
						Rect tile = tileRects[startRow][idx];
						tileNeeded[startRow][idx] = true;
						tileBudget -= (tile.width() * tile.height() * bytesPerPixel);
					}
				} else
					flags |= 1 << 1;

				if (tileBudget < minBudget)
					break;
				if (endCol < tileRects[0].length - 1) {
					endCol++;
					for (int idx = startRow; idx <= endRow; idx++) {
						Rect tile = tileRects[idx][endCol];
						tileNeeded[idx][endCol] = true;
						tileBudget -= (tile.width() * tile.height() * bytesPerPixel);
					}
				} else
					flags |= 1 << 2;

				if (tileBudget < minBudget)
					break;
				if (startCol > 0) {
					startCol--;
					for (int idx = startRow; idx <= endRow; idx++) {
						Rect tile = tileRects[idx][startCol];
						tileNeeded[idx][startCol] = true;
						tileBudget -= (tile.width() * tile.height() * bytesPerPixel);
					}
				} else
					flags |= 1 << 3;
			}

			// renderRect and bounds become the bounding box of the needed sub-tiles. If nothing
			// intersects the viewport, the default indices make it span the whole grid.
			renderRect.set(tileRects[startRow][startCol].left, tileRects[startRow][startCol].top, tileRects[endRow][endCol].right, tileRects[endRow][endCol].bottom);
			bounds.set(renderRect);
		}
	}
}
