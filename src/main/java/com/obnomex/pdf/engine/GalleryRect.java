/*
 * Lays out and draws the images of a PDF media annotation, either inside the annotation's own
 * rectangle or as a full-canvas overlay with a dimmed backdrop, close button and page dots. The
 * source item supplies the image files and captions. draw() asks the view's tile manager for the
 * current image and its neighbours, fits each image into its horizontal slot, and in overlay mode
 * splits the fitted height between the image and a rendered caption. onScroll moves the scroll
 * offset directly and sets the animating flag. onFling changes the index and target offset. Once
 * endAnimation clears the flag, draw eases the offset toward the target and returns true while
 * more frames are needed. The close and dot bitmaps are static and shared until reset().
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.res.DimenRes;
import res.DrawableRes;
import com.obnomex.p4p.core.App;
import com.obnomex.util.TextBitmapRenderer;
import media.PdfMedia;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
	/**
	 * Shared across all instances; draw uses index 1 for the current image's dot and index 0 for
	 * the others.
	 */
	protected static Bitmap[] dots = null;
	protected static Bitmap closeButton = null;
	/**
	 * Static slot for the gallery currently shown; only the static accessors touch it.
	 */
	private static GalleryRect current = null;
	private File[] files = new File[0];
	private Bitmap[] descBitmaps = null;
	private String[] descriptions = new String[0];
	private String[] otherDescriptions = new String[0];

	public static GalleryRect getCurrent() {
		return current;
	}

	public static Bitmap getCloseButton(PdfMedia.AnnotationItem source) {
		if (closeButton == null)
			closeButton = BitmapFactory.decodeResource(App.getInstance().getResources(),
					DrawableRes.close_x_btn);

		return closeButton;
	}

	public static Bitmap[] getDots(PdfMedia.AnnotationItem source) {
		if (dots == null) {
			dots = new Bitmap[2];
			dots[0] = BitmapFactory.decodeResource(App.getInstance().getResources(),
					DrawableRes.pdf_media_dot_e);
			dots[1] = BitmapFactory.decodeResource(App.getInstance().getResources(),
					DrawableRes.pdf_media_dot_p);
		}

		return dots;
	}

	/**
	 * Drops the shared bitmaps so the next getCloseButton or getDots call decodes them again from
	 * resources.
	 */
	public static void reset() {
		dots = null;
		closeButton = null;
	}

	public static void setCurrent(GalleryRect current) {
		GalleryRect.current = current;
	}

	protected Bitmap[] dotBitmaps;
	protected Bitmap closeBtn;
	private static Paint paint;
	private int closeMargin;
	private int marginTop;
	private RectF scratchRect;
	private boolean overlay;
	private RectF imageRect;

	private RectF descRect;

	private Rect srcRect;

	private int marginBottom;

	private Matrix m = new Matrix();
	private PdfMedia.AnnotationItem source;
	private int index = 0;

	/**
	 * Horizontal scroll position in pixels; image i occupies the slot starting at i * width(), so
	 * an offset of i * width() shows image i aligned to the left edge.
	 */
	private float offset = 0;
	/**
	 * Offset that draw eases toward; set from index by onFling, and by draw on each frame with
	 * several images.
	 */
	private float targetOffset;

	/**
	 * True while a scroll gesture drives offset; it blocks the easing step in draw until
	 * endAnimation is called.
	 */
	private boolean animating;

	/**
	 * Canvas size from the previous draw, used in overlay mode to detect a resize.
	 */
	private int lastWidth;

	private int lastHeight;

	/**
	 * Makes the first draw place offset exactly at the starting index, without easing from 0.
	 */
	private boolean first;

	/**
	 * Caption arrays are sized to the file count, so per-index access matches files. A gallery
	 * with null files, or a source of another type, keeps the empty defaults and descBitmaps stays
	 * null, which draw never touches because it skips empty file lists.
	 */
	public GalleryRect(boolean overlay, PdfMedia.AnnotationItem source) {
		super();

		animating = false;
		first = true;
		this.overlay = overlay;
		this.source = source;
		imageRect = new RectF();
		scratchRect = new RectF();
		descRect = new RectF();
		srcRect = new Rect();
		if (source instanceof PdfMedia.ImageItem) {
			PdfMedia.ImageItem image = (PdfMedia.ImageItem) source;
			files = new File[1];
			descBitmaps = new Bitmap[1];
			descriptions = new String[1];
			otherDescriptions = new String[1];
			files[0] = image.getFile();
		} else if (source instanceof PdfMedia.GalleryItem) {
			PdfMedia.GalleryItem gallery = (PdfMedia.GalleryItem) source;
			File[] _files = gallery.getFiles();

			if (_files != null) {
				files = new File[_files.length];
				descBitmaps = new Bitmap[_files.length];
				System.arraycopy(_files, 0, files, 0, _files.length);

				descriptions = new String[_files.length];
				// Copies at most the file count, so a shorter description list leaves trailing
				// nulls and a longer one is cut off.
				System.arraycopy(gallery.getDescriptions(), 0, descriptions, 0,
						Math.min(gallery.getDescriptions().length, _files.length));

				otherDescriptions = new String[_files.length];
				System.arraycopy(gallery.getOtherDescriptions(), 0, otherDescriptions, 0,
						Math.min(gallery.getOtherDescriptions().length, _files.length));
			}
		}

		// Margins come from the reader activity's resources in pixels; marginTop and marginBottom
		// inset the overlay rectangle.
		closeMargin = (int) com.obnomex.pdf.PdfReaderActivity.get().getResources()
				.getDimensionPixelSize(DimenRes.pdfGalleryCloseBtnMargin);
		marginTop = (int) com.obnomex.pdf.PdfReaderActivity.get().getResources()
				.getDimensionPixelSize(DimenRes.pdfGalleryLandscapeVerticalMarginTop);
		marginBottom = (int) com.obnomex.pdf.PdfReaderActivity
				.get()
				.getResources()
				.getDimensionPixelSize(
						DimenRes.pdfGalleryLandscapeVerticalMarginBottom);
		closeBtn = getCloseButton(source);
		dotBitmaps = getDots(source);
	}

	/**
	 * Fills the arrays through setSource; a startIndex outside the file range is ignored and the
	 * gallery starts at image 0.
	 */
	public GalleryRect(boolean overlay, PdfMedia.AnnotationItem source, int startIndex) {
		super();

		imageRect = new RectF();
		scratchRect = new RectF();
		descRect = new RectF();
		srcRect = new Rect();
		animating = false;
		first = true;
		this.overlay = overlay;
		this.setSource(source);
		if (startIndex >= 0 && startIndex < files.length) {
			index = startIndex;
		}

		closeMargin = (int) com.obnomex.pdf.PdfReaderActivity.get().getResources()
				.getDimensionPixelSize(DimenRes.pdfGalleryCloseBtnMargin);
		marginTop = (int) com.obnomex.pdf.PdfReaderActivity.get().getResources()
				.getDimensionPixelSize(DimenRes.pdfGalleryLandscapeVerticalMarginTop);
		marginBottom = (int) com.obnomex.pdf.PdfReaderActivity
				.get()
				.getResources()
				.getDimensionPixelSize(
						DimenRes.pdfGalleryLandscapeVerticalMarginBottom);
		closeBtn = getCloseButton(source);
		dotBitmaps = getDots(source);
	}

	/**
	 * Renders the caption once per index at the given rect's width and caches it, so later size
	 * changes keep the first width until recycleBitmaps clears the slot. Returns null when the
	 * index has no description.
	 */
	private Bitmap loadDescBitmap(int i, RectF rect) {
		if (descBitmaps[i] == null) {
			if (descriptions[i] != null) {
				TextBitmapRenderer renderer = com.obnomex.pdf.PdfReaderActivity.get()
						.getPhotoDescriptionImageRenderer(source);
				renderer.setFixedWidth((int) rect.width());
				descBitmaps[i] = renderer.renderText(descriptions[i]);
			}
		}
		return descBitmaps[i];
	}

	/**
	 * Each slot is cleared before its bitmap is recycled, so loadDescBitmap will render that
	 * caption again instead of returning a recycled bitmap; any error is swallowed.
	 */
	public void recycleBitmaps() {
		try {
			if (descBitmaps != null) {
				for (int i = 0; i < descBitmaps.length; i++) {
					if (descBitmaps[i] != null) {
						Bitmap toRecycle = descBitmaps[i];
						descBitmaps[i] = null;
						toRecycle.recycle();
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	public boolean draw(Canvas canvas, PdfView view) {
		canvas.save();

		// In overlay mode a resize is detected from the canvas size; the in-page branch replaces
		// this with the annotation rect's size.
		boolean widthChanged = lastWidth != canvas.getWidth()
				|| lastHeight != canvas.getHeight();

		// The overlay takes the whole canvas minus the top and bottom margins, over a black
		// backdrop at alpha 100 of 255.
		if (overlay) {
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			this.set(canvas.getClipBounds());
			top = top + marginTop;
			bottom = bottom - marginBottom;
			canvas.drawARGB(100, 0, 0, 0);
		} else {
			// In-page mode compares the annotation rect with this rect before copying it, then
			// clips drawing to it.
			widthChanged = source.getRect().width() != width()
					|| source.getRect().height() != height();
			this.set(source.getRect());
			canvas.clipRect(this);
		}

		lastWidth = canvas.getWidth();
		lastHeight = canvas.getHeight();

		// Both offsets are set from index on the first frame, so a gallery opened at image 3
		// starts there with no slide.
		if (first) {
			first = false;
			offset = indexOffset();
			targetOffset = indexOffset();
		}

		if (files != null && files.length != 0) {
			if (files.length == 1) {
				// A single image needs no scrolling or dots; a null tile, for example one still
				// loading, draws nothing this frame.
				TileManager.Tile tile = view.getTilaManager().requestFileTile(files[0],
						source.getSourceKey(),
						view.getCanvasRect().width(),
						view.getCanvasRect().height(), view);
				if (tile != null) {
					layoutImage(0, tile.getBitmap());
					Bitmap descBitmap = loadDescBitmap(0, imageRect);
					if (descBitmap != null && overlay) {
						// Replaces the rect from layoutImage so that image and caption share the
						// fitted area; captions appear only in overlay mode.
						layoutImageWithDesc(0, tile.getBitmap(), descBitmap);
						canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
								imageRect, paint);
						srcRect.set(0, 0, descBitmap.getWidth(),
								descBitmap.getHeight());
						canvas.drawBitmap(descBitmap, srcRect, descRect, paint);
					} else
						canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
								imageRect, paint);

					if (overlay) {
						canvas.drawBitmap(closeBtn,
								imageRect.right - closeMargin- closeBtn.getWidth(),
								imageRect.top + closeMargin, paint);
					}

				}
			} else {
				canvas.save();
				// offset can overshoot by up to half a width past either end, so the nearest index
				// is clamped into the file range.
				int currentPage = getIndexAtOffset();
				if (currentPage >= files.length)
					currentPage = files.length - 1;
				if (currentPage < 0)
					currentPage = 0;

				// On a resize the offset snaps to the new target, because the old pixel offset
				// belongs to the old slot width.
				targetOffset = indexOffset();
				if (widthChanged)
					offset = targetOffset;

				// Shifts the canvas so the slot at offset lands on this rect's left edge; the
				// matching restore comes after the current image is drawn.
				canvas.translate(-offset, 0);

				// The neighbours are drawn before the current image so they are visible while a
				// drag is in progress, and the current image ends up on top.
				if (currentPage > 0) {
					TileManager.Tile tile = view.getTilaManager().requestFileTile(
							files[currentPage - 1],
							source.getSourceKey(),
							view.getCanvasRect().width(),
							view.getCanvasRect().height(), view);

					if (tile != null) {
						layoutImage(currentPage - 1, tile.getBitmap());
						Bitmap descBitmap = loadDescBitmap(currentPage - 1,
								imageRect);
						if (descBitmap != null && overlay) {
							layoutImageWithDesc(currentPage - 1,
									tile.getBitmap(), descBitmap);
							canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
									imageRect, paint);
							srcRect.set(0, 0, descBitmap.getWidth(),
									descBitmap.getHeight());
							canvas.drawBitmap(descBitmap, srcRect, descRect,
									paint);
						} else
							canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
									imageRect, paint);

						if (overlay) {
							canvas.drawBitmap(closeBtn, imageRect.right
									- closeMargin - closeBtn.getWidth(),
									imageRect.top + closeMargin, paint);

						}
					}
				}

				if (currentPage < files.length - 1) {
					TileManager.Tile tile = view.getTilaManager().requestFileTile(
							files[currentPage + 1],
							source.getSourceKey(),
							view.getCanvasRect().width(),
							view.getCanvasRect().height(), view);

					if (tile != null) {
						layoutImage(currentPage + 1,
								tile.getBitmap());
						Bitmap descBitmap = loadDescBitmap(currentPage + 1,
								imageRect);
						if (descBitmap != null && overlay) {
							layoutImageWithDesc(currentPage + 1,
									tile.getBitmap(), descBitmap);
							canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
									imageRect, paint);
							srcRect.set(0, 0, descBitmap.getWidth(),
									descBitmap.getHeight());
							canvas.drawBitmap(descBitmap, srcRect, descRect,
									paint);
						} else
							canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
									imageRect, paint);

						if (overlay) {
							canvas.drawBitmap(closeBtn, imageRect.right
									- closeMargin - closeBtn.getWidth(),
									imageRect.top + closeMargin, paint);
						}
					}
				}

				TileManager.Tile tile = view.getTilaManager().requestFileTile(
						files[currentPage],
						source.getSourceKey(),
						view.getCanvasRect().width(),
						view.getCanvasRect().height(), view);
				if (tile != null) {
					layoutImage(currentPage, tile.getBitmap());
					Bitmap descBitmap = loadDescBitmap(currentPage, imageRect);
					if (descBitmap != null && overlay) {
						layoutImageWithDesc(currentPage, tile.getBitmap(),
								descBitmap);
						canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
								imageRect, paint);
						srcRect.set(0, 0, descBitmap.getWidth(),
								descBitmap.getHeight());
						canvas.drawBitmap(descBitmap, srcRect, descRect, paint);
					} else
						canvas.drawBitmap(tile.getBitmap(), tile.getBounds(),
								imageRect, paint);

					if (overlay) {
						canvas.drawBitmap(closeBtn,
								imageRect.right - closeMargin- closeBtn.getWidth(),
								imageRect.top + closeMargin, paint);
					}
				}

				canvas.restore();

				// Dots are spaced by half the bottom margin and centred. For example, 3 files, a
				// 10 px dot, marginBottom 20 and a 300 px width give spacing 10, a total of 30 +
				// 20 = 50, and a first dot at x = 125.
				if (files.length > 1 && overlay) {
					int dotWidth = dotBitmaps[0].getWidth();
					int dotHeight = dotBitmaps[0].getHeight();
					int dotSpacing = marginBottom >> 1;

					// The dots are vertically centred in the middle of the bottom margin, below
					// the inset image area.
					float dotTop = bottom + dotSpacing- (dotHeight >> 1);
					int totalWidth = files.length * dotWidth
							+ ((files.length - 1) * dotSpacing);
					float dotX = (width() - totalWidth) / 2;
					for (int i = 0; i < files.length; i++) {
						int offset = i == currentPage ? 1 : 0;
						canvas.drawBitmap(dotBitmaps[offset], dotX, dotTop,
								paint);
						dotX = dotX + (dotWidth + dotSpacing);
					}
				}
			}
		}

		canvas.restore();

		// The result reflects the offset before this frame's easing step, so the frame that snaps
		// to the target still returns true and asks for one more redraw.
		boolean animating = offset != targetOffset;
		if (!this.animating) {
			// Moves 20% of the remaining distance per frame and snaps once that distance is under
			// 1% of the width. For a 400 px width going from 0 to 400, the offset steps 80, 144,
			// 195 and so on, then snaps when less than 4 px remain.
			float d = (targetOffset - offset);
			offset = (float) (offset + d * 0.2);

			if (Math.abs(d) < width() * 0.01) {
				offset = targetOffset;
			}
		}
		return animating;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof GalleryRect) {
			GalleryRect another = (GalleryRect) o;
			return (source == another.source && overlay == another.overlay);
		} else
			return (false);

	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Rounds offset to the nearest slot using width minus 1 as the divisor. For example, width 401
	 * and offset 650 give 1 with a remainder of 250; since 250 is more than 200, the result is 2.
	 * Negative offsets truncate toward 0.
	 */
	private int getIndexAtOffset() {
		int r = (int) offset;
		int width = ((int) width()) - 1;
		int result = r / width;
		int rest = r % width;
		if (rest > width >> 1)
			result++;
		return (result);
	}

	public PdfMedia.AnnotationItem getSource() {
		return this.source;
	}

	private float indexOffset() {
		return width() * index;
	}

	/**
	 * The scroll limits allow half a slot of overscroll past the last image, and minOffset allows
	 * the same before the first.
	 */
	private float maxOffset() {
		return (width() * (files.length - 1)) + width() * .5f;
	}

	private float minOffset() {
		return width() * -.5f;
	}

	public boolean isOverlay() {
		return this.overlay;
	}

	/**
	 * Aspect-fits the bitmap into this rect, then moves it into slot imageIndex, with a half-pixel
	 * shift. For example, a 400x300 rect and an 800x400 bitmap (wider ratio, 2 against 1.33) give
	 * a 400x200 image with a vertical offset of 50.
	 */
	protected void layoutImage(int imageIndex, Bitmap preview) {
		float bitmapRatio = (float) preview.getWidth()
				/ (float) preview.getHeight();
		float cameraRatio = width() / height();
		if (bitmapRatio > cameraRatio) {
			float length = (float) width() * (float) preview.getHeight();
			length = (float) length / (float) preview.getWidth();
			imageRect.set(left, top, left + width(), top + length);
		} else {
			float length = (float) preview.getWidth() * (float) height();
			length = (float) length / (float) preview.getHeight();
			imageRect.set(left, top, left + length, top + height());
		}

		float voff = (height() - imageRect.height()) / 2;
		float hoff = Math.abs(imageRect.width() - width()) / 2;
		imageRect.offset(hoff + (imageIndex * width()) - .5f, voff - .5f);
	}

	/**
	 * Treats the image plus its caption, scaled to the image's width, as one box and fits that
	 * box. Example: an 800x600 image and a 400x50 caption give a caption height of 100 by integer
	 * arithmetic and an 800x700 box; after fitting, the image keeps the top 600/700 of the height
	 * and descRect gets the rest.
	 */
	protected void layoutImageWithDesc(int imageIndex, Bitmap preview,
	                                   Bitmap descPreview) {
		int descHeight = (int) (preview.getWidth() * descPreview.getHeight() / descPreview
				.getWidth());
		scratchRect.set(0, 0, preview.getWidth(), preview.getHeight()
				+ descHeight);
		float cameraRatio = width() / height();

		float bitmapRatio = scratchRect.width() / scratchRect.height();
		if (bitmapRatio > cameraRatio) {
			float length = (float) width() * (float) scratchRect.height();
			length = (float) length / (float) scratchRect.width();
			imageRect.set(left, top, left + width(), top + length);
		} else {
			float length = (float) scratchRect.width() * (float) height();
			length = (float) length / (float) scratchRect.height();
			imageRect.set(left, top, left + length, top + height());
		}

		float voff = (height() - imageRect.height()) / 2;
		float hoff = Math.abs(imageRect.width() - width()) / 2;
		imageRect.offset(hoff + (imageIndex * width()) - .5f, voff - .5f);
		descRect.set(imageRect);
		descRect.top = imageRect.top + imageRect.height() * preview.getHeight()
				/ (float) (preview.getHeight() + descHeight);
		imageRect.bottom = descRect.top;
	}

	/**
	 * Called when a scroll gesture ends so that draw resumes easing toward targetOffset.
	 */
	public void endAnimation() {
		this.animating = false;
	}

	/**
	 * x and y convert event coordinates into this rect's space; an overlay already uses canvas
	 * coordinates, so they are zeroed.
	 */
	public boolean onTap(float x, float y, MotionEvent e) {
		if (overlay) {
			x = 0;
			y = 0;
		}

		boolean result = contains(e.getX() + x, e.getY() + y);
		return (result);
	}

	/**
	 * A leftward fling (negative velocity) advances one image and a rightward one goes back,
	 * clamped at both ends; draw then eases to the new target. Only where the gesture started is
	 * tested.
	 */
	public boolean onFling(float x, float y, MotionEvent e1, MotionEvent e2,
	                       float velocityX, float velocityY) {
		if (overlay) {
			x = 0;
			y = 0;
		}
		boolean result = contains(e1.getX() + x, e1.getY() + y);
		if (result) {
			if (velocityX < 0) {
				if (index < files.length - 1) {
					index++;
				}
			}
			if (velocityX > 0) {
				if (index > 0)
					index--;
			}
			targetOffset = indexOffset();
		}
		return (result);
	}

	/**
	 * While dragging, offset follows distanceX directly within the overscroll limits, and
	 * animating stops draw from easing against the finger.
	 */
	public boolean onScroll(float x, float y, MotionEvent e1, MotionEvent e2,
	                        float distanceX, float distanceY) {
		if (overlay) {
			x = 0;
			y = 0;
		}
		boolean result = contains(e1.getX() + x, e1.getY() + y);
		if (result) {
			animating = true;
			offset = offset + distanceX;
			if (offset > maxOffset())
				offset = maxOffset();
			if (offset < minOffset())
				offset = minOffset();
		}
		return (result);
	}

	/**
	 * Rebuilds the file and caption arrays in the same way as the first constructor; sources of
	 * other types, or a gallery with null files, leave the previous arrays in place.
	 */
	public void setSource(PdfMedia.AnnotationItem source) {
		this.source = source;
		if (source instanceof PdfMedia.ImageItem) {
			PdfMedia.ImageItem image = (PdfMedia.ImageItem) source;
			files = new File[1];
			descBitmaps = new Bitmap[1];
			descriptions = new String[1];
			otherDescriptions = new String[1];
			files[0] = image.getFile();
		} else if (source instanceof PdfMedia.GalleryItem) {
			PdfMedia.GalleryItem gallery = (PdfMedia.GalleryItem) source;
			File[] _files = gallery.getFiles();

			if (_files != null) {
				files = new File[_files.length];
				descBitmaps = new Bitmap[_files.length];
				System.arraycopy(_files, 0, files, 0, _files.length);

				descriptions = new String[_files.length];
				System.arraycopy(gallery.getDescriptions(), 0, descriptions, 0,
						Math.min(gallery.getDescriptions().length, _files.length));

				otherDescriptions = new String[_files.length];
				System.arraycopy(gallery.getOtherDescriptions(), 0, otherDescriptions, 0,
						Math.min(gallery.getOtherDescriptions().length, _files.length));
			}
		}
	}
}
