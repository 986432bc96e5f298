/*
 * Holds the state of one PDF page: its index, the engine page looked up from the reader activity's
 * raw page array, bounds and render rectangles, a visibility flag and a set of render listeners.
 * Listeners are kept as weak keys, so a listener nobody else references can drop out of the set
 * without being removed. The add methods and getListeners share the instance lock, and
 * getListeners hands out a copied list. getBitmap drops a recycled bitmap before returning it.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * State of a single PDF page and its render listeners.
 */
public class PdfPage {
	/**
	 * Returns the live Rect rather than a copy, so a caller that mutates it changes this page's
	 * render area.
	 */
	public final Rect getRenderRect() {
		return renderRect;
	}

	protected int pageIndex;
	protected Bitmap bitmap;
	protected Rect bounds;
	/**
	 * Only the keys matter and every value is null; weak keys let an otherwise unreferenced
	 * listener be collected.
	 */
	protected WeakHashMap<PageRenderListener, Void> listeners;
	protected Rect renderRect;
	protected boolean visible;
	protected int pageWidth;
	protected int pageHeight;

	protected com.obnomex.pdf.engine.PdfPage rawPage;

	public PdfPage(int pageIndex, PageRenderListener listener, boolean visible) {
		this.pageIndex = pageIndex;
		// pageIndex must be a valid index into the activity's raw page array, or construction
		// fails with an index error.
		this.rawPage = com.obnomex.pdf.PdfReaderActivity.get().getAllPdfRawPages()[pageIndex];

		listeners = new WeakHashMap<PageRenderListener, Void>();
		if (listener != null)
			listeners.put(listener, null);

		this.visible = visible;
		this.bounds = new Rect();
		this.renderRect = new Rect();
	}

	/**
	 * Null listeners are ignored, and a listener already in the set is not added again.
	 */
	public synchronized void addListener(PageRenderListener listener) {
		if (listener != null)
			if (!listeners.keySet().contains(listener))
				listeners.put(listener, null);
	}

	/**
	 * A null collection does nothing; each element goes through addListener, so nulls and
	 * duplicates are skipped, and the nested synchronized call works because the lock is
	 * reentrant.
	 */
	public synchronized void addListeners(Collection<PageRenderListener> pageRenderListeners) {
		if (pageRenderListeners != null) {
			Iterator<PageRenderListener> iterator = pageRenderListeners
					.iterator();
			while (iterator.hasNext()) {
				PageRenderListener listener = iterator.next();
				addListener(listener);
			}
		}
	}

	/**
	 * Returns the page bitmap, or null if none is set or it has been recycled.
	 */
	public Bitmap getBitmap() {
		// Clearing the field lets later calls return null as well, without checking the recycled
		// state again.
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;

		return bitmap;
	}

	public final Rect getBounds() {
		return bounds;
	}

	public final synchronized Collection<PageRenderListener> getListeners() {
		// Copies into a new list so callers can iterate outside the lock while weak entries may
		// disappear from the map.
		Collection<PageRenderListener> listeners = new ArrayList<PageRenderListener>();
		Set<PageRenderListener> set = this.listeners.keySet();
		Iterator<PageRenderListener> iterator = set.iterator();
		while (iterator.hasNext()) {
			PageRenderListener next = iterator.next();
			if (next != null)
				listeners.add(next);
		}
		return listeners;
	}

	/**
	 * The zero-based index of the page
	 */
	public final int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Whether the page is marked visible
	 */
	public final boolean isVisible() {
		return visible;
	}
}
