/*
 * Stores per-page JPEG thumbnails as "<page>.thumb" files in a "cache" subfolder of the given
 * directory. File objects for pages 1 to 1023 are memoized in an array, and other page numbers get
 * a new File on each call. While save is writing a page, that page sits in the pending list, so
 * isCached reports false and load returns null until the write finishes. On a failed write the
 * partial file is deleted.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailCache {

	protected File dir;
	protected File[] files = new File[1024];
	protected List<Integer> pending = new ArrayList<Integer>();

	/**
	 * Creates the cache subfolder if it is missing; the result of mkdir is not checked.
	 */
	protected ThumbnailCache(File dir) {
		super();

		this.dir = new File(dir, "cache/");
		if (!this.dir.exists())
			this.dir.mkdir();
	}

	/**
	 * Any error thrown while constructing is swallowed and reported as a null cache, so callers
	 * must null-check.
	 */
	public static ThumbnailCache create(File dir) {
		try {
			return new ThumbnailCache(dir);
		} catch (Throwable e) {
			return null;
		}
	}

	private String fileName(int page) {
		return (Integer.toString(page) + ".thumb");
	}

	public boolean delete(int page) {
		return (fileFor(page).delete());
	}

	public File fileFor(int page) {
		File f = null;
		// Only pages 1 to 1023 use the memo array; page 0, negative and larger numbers fall
		// through to a fresh File.
		if (page > 0 && page < 1024)
			f = files[page];
		if (f != null)
			return (f);
		f = new File(dir, fileName(page));
		if (page > 0 && page < 1024)
			files[page] = f;
		return (f);
	}

	public boolean isCached(int page) {
		boolean cached = fileFor(page).exists();
		boolean pending = this.pending.contains(page);

		return (cached && !pending);
	}

	public Bitmap load(int page) {
		if (pending.contains(page))
			return (null);
		String fname = fileFor(page).getAbsolutePath();
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// From Android O on, the bitmap is decoded in the hardware config, which is immutable
			// and lives in graphics memory; prepareToDraw then lets upload work start before the
			// first draw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				o.outConfig = Bitmap.Config.HARDWARE;
			Bitmap result = BitmapFactory.decodeFile(fname, o);
			if (result != null)
				result.prepareToDraw();
			return (result);
		} catch (Throwable t) {
			return (null);
		}
	}

	public void save(int page, Bitmap bitmap) {
		pending.add(page);
		FileOutputStream fos = null;
		boolean ok = false;
		try {
			File f = fileFor(page);
			fos = new FileOutputStream(f);
			// JPEG at quality 80; ok stays false if compress fails or anything throws.
			ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Throwable t) {
		} finally {
			try {
				fos.close();
			} catch (Throwable t) {
				ok = false;
			}
		}
		// A non-null stream means the file was created, so a failed write deletes it rather than
		// leaving a truncated thumbnail.
		if (!ok && fos != null)
			fileFor(page).delete();
		// The cast selects remove(Object); a bare int would call remove(int index) and remove by
		// position.
		pending.remove((Integer) page);
	}

}
