/*
 * Shows the visible page of a PageDelegate inside a FrameLayout, pans and zooms it with touch
 * gestures, and lets the user select a rectangular or freehand region to capture as a bitmap.
 * Touches go through onTouchEvent to a GestureDetector and a ScaleGestureDetector. Their callbacks
 * move pageBounds, the page's on-screen rectangle, and change baseZoom and scaleFactor. The
 * effective zoom is their product, and scaleFactor is folded into baseZoom when a pinch or
 * auto-zoom ends. onDraw lays the page out, advances any auto-zoom or fling animation, then draws
 * the page, the gallery rects and the cut overlay. cutMode redirects most gestures to editing
 * cutRect or cutPath, and captureBitmap renders that region.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.WindowInsetsCompat;

import app.res.BoolRes;
import app.res.DimenRes;
import res.DrawableRes;
import app.res.IntegerRes;
import app.interactive.InteractiveObject;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import pages.PageDelegate;
import com.obnomex.pdf.interactive.android.CrosswordEditController;
import media.PdfMedia;
import crossword.CrosswordGrid;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------
public final class PdfView extends FrameLayout
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener,
        PageRenderListener {

    //------------------------------------------------------------------------------
    private static   Paint  highlightPaint   = new Paint();
    /**
     * Static, so it is shared by every instance; drawCutRect decodes it on first use.
     */
    private static   Bitmap cutRectCornerBitmap;
    /**
     * The rectangle-mode icon, decoded lazily in drawCutOverlay and shared by every instance.
     */
    private static   Bitmap rectCutBitmap;
    /**
     * The freehand-mode icon, decoded lazily in drawCutOverlay and shared by every instance.
     */
    private static   Bitmap freeCutBitmap;
    /**
     * Half-transparent black fill (alpha 128) that dims everything outside the cut selection.
     */
    private static   Paint  maskPaint;
    /**
     * Gray 2 px stroke that outlines the rectangular cut.
     */
    private static   Paint  borderPaint;
    /**
     * Scratch path reused on every freehand frame to hold an inverted copy of cutPath, so onDraw
     * allocates no new Path.
     */
    private static   Path   clipPathScratch  = new Path();
    /**
     * Copy of the cutRect last sent to the cut menu controller; notifyCutMenu compares against it
     * to skip repeat notifications.
     */
    private          RectF  lastCutRect;
    /**
     * Cut selection in view coordinates. It is null until rectangle mode's first draw places it or
     * a freehand path is closed in endTouch. captureBitmap sizes its bitmap from it.
     */
    private          RectF  cutRect;
    /**
     * Gallery rects in list order. addGalleryRect appends overlays and prepends the rest, so the
     * reverse loops in the gallery handlers reach overlays first.
     */
    ArrayList<GalleryRect> rects            = new ArrayList<GalleryRect>();
    /**
     * Average of xdpi and ydpi divided by 160; for example 320 dpi on both axes gives 2. It scales
     * the pixel thresholds below.
     */
    private          float  density          = 1;
    /**
     * Absolute zoom that a double tap goes to. layoutPage recomputes it in page units from
     * doubleTapZoomWidth.
     */
    private          float  doubleTapZoom    = 2f;
    /**
     * Upper limit on the total zoom, recomputed by layoutPage; clampZoom turns it into a limit on
     * scaleFactor.
     */
    private          float  maxZoomCap       = 3f;
    /**
     * Resource integer times xdpi, in pixels. layoutPage converts it with vp.toPageUnits into
     * doubleTapZoom.
     */
    private          float  doubleTapZoomWidth;
    /**
     * Resource integer times xdpi, in pixels. layoutPage converts it with vp.toPageUnits into
     * maxZoomCap.
     */
    private          float  maxZoomWidth;
    private          boolean optimalDoubleTapZoom = false;
    private          boolean portraitFitWidthOnly =  false;
    private          boolean overlayToggleEnabled = true;
    /**
     * Running sum of horizontal scroll distance, held within ±scrollThreshold by
     * accumulateScrollX.
     */
    private          float  scrollAccumX     = 0;
    /**
     * Running sum of vertical scroll distance, held within ±scrollThreshold by accumulateScrollY.
     */
    private          float  scrollAccumY     = 0;
    private          PageDelegate delegate   = null;
    /**
     * On-screen rectangle of the zoomed page. Its left and top are the translation used when
     * drawing the page and when mapping touches into page coordinates. Empty means layoutPage must
     * lay the page out again.
     */
    private          RectF  pageBounds       = new RectF();
    /**
     * Read by layoutPage: when the page is wider than the zoomed canvas, true keeps the previous
     * left edge and false aligns the page's right edge.
     */
    private          boolean shouldReset     = true;
    /**
     * Edges that pageBounds was pinned against by the last clampToBounds; onDoubleTap and onScroll
     * read them.
     */
    private          BoundHits boundHits     = new BoundHits();
    /**
     * Page bounds at zoom 1, as laid out by the visible page. Zoom changes rebuild pageBounds by
     * multiplying this rectangle.
     */
    private          RectF  pageRectUnscaled = new RectF();

    static {
        // The shared paints are set up once per class load: the yellow stroke draws an open
        // freehand path, and the mask and border paints draw the cut overlay.
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(4);
        highlightPaint.setColor(Color.YELLOW);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(128);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.GRAY);
    }

    /**
     * Set to (0, 0, measured width, measured height) in layoutPage. Emptying it through
     * setShouldReset forces a new layout.
     */
    private          Rect   canvasRect       = new Rect();
    /**
     * 0 is normal viewing, 1 is a rectangular cut and 2 is a freehand cut, as the switch
     * statements below use it.
     */
    private          int     cutMode          = 0;
    private          boolean scaling         = false;
    private          boolean scrolling       = false;
    private          boolean flinging        = false;
    private          boolean autoZooming     = false;
    /**
     * Set to 1 in onScaleEnd. The post-decrement in onScroll then drops exactly one scroll event
     * after a pinch.
     */
    private          int     scaleEndSkip    = 0;
    /**
     * prevFocus and focus hold the pinch focus of the previous and the current onScale call. 0
     * means "not set yet", and onScale treats it as the first sample.
     */
    private          float   prevFocusX      = 0;
    private          float   prevFocusY      = 0;
    private          float   focusX          = 0;
    private          float   focusY          = 0;
    /**
     * Committed zoom, at least 1 once it is folded in through getCurrScaledZoom.
     */
    private          float   baseZoom        = 1;
    /**
     * In-progress multiplier relative to baseZoom, used during a pinch or an auto-zoom; it is 1
     * when the zoom is settled.
     */
    private          float   scaleFactor     = 1;
    /**
     * Absolute zoom that the running auto-zoom ends at; onDraw divides it by baseZoom to get a
     * factor.
     */
    private          float   targetZoom      = 1;
    private          long    autoZoomStartTime = 0;
    /**
     * Pointer count of the previous event; onTouchEvent uses it to detect a two-finger tap when
     * the last finger lifts.
     */
    private          int     lastPointerCount = 0;
    /**
     * Set when a pinch changed the zoom by more than 5 percent, so that the lift which ends the
     * pinch is not taken as a two-finger tap.
     */
    private          boolean zoomPending     = false;
    /**
     * 10 dp-like pixels (10 × density). Scroll movement is swallowed until the accumulated
     * distance reaches it.
     */
    private          float   scrollThreshold;
    private          GestureDetector gestureDetector;
    private          ScaleGestureDetector scaleDetector;
    private          Interpolator zoomInterpolator;
    private          Rect   cutRectInt       = new Rect();
    /**
     * Auto-zoom pivot in view coordinates; applyZoom keeps the page point under it fixed.
     */
    private          float   pivotX;
    private          float   pivotY;
    private          Scroller scroller;
    /**
     * 40 × density pixels. In onScroll it caps each event's scroll distance in both axes.
     */
    private          float   flingThreshold;
    /**
     * Hit zone of the cut icon at the top right. It starts as a degenerate rect so contains() is
     * false until drawCutOverlay sizes it.
     */
    private          RectF   cutMenuHitRect  = new RectF(-1, -1, -1, -1);
    /**
     * Icon rect centered on the origin; drawCutOverlay translates the canvas to place it.
     */
    private          RectF   cancelRect;
    private          Rect   bitmapSrcRect    = new Rect();
    private          Path   cutPath          = new Path();
    /**
     * The four handle rects are touch targets centered on the cut rectangle's corners.
     * clampCutRect rebuilds them after every change.
     */
    private          RectF   topLeftHandle;
    private          RectF   topRightHandle;
    private          RectF   bottomLeftHandle;
    private          RectF   bottomRightHandle;
    /**
     * Handle being dragged in the current gesture, compared by identity; null when no handle is
     * held.
     */
    private          RectF   activeHandle;
    /**
     * True once a drag moves the whole cut rectangle, which stops handles from being grabbed until
     * endTouch clears it.
     */
    private          boolean cutDragging     = false;
    /**
     * True after endTouch closes the freehand path; further scrolls then leave the path alone.
     */
    private          boolean cutClosed       = false;
    /**
     * Receives cutPath shifted into page coordinates in captureBitmap.
     */
    private          Path   clipPath         = new Path();
    /**
     * Makes onScale fire handleZoomTap only once per pinch.
     */
    private          boolean scaleStarted    = false;
    private          CrosswordEditController interactiveController;

    /**
     * Delegates with defStyle 0.
     */
    public PdfView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //------------------------------------------------------------------------------
    public PdfView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor it returns before reading resources or creating detectors, so
        // fields keep their defaults.
        if (isInEditMode()) return;
        // Two times the average dpi divided by 320, so 160 dpi on both axes gives 1.
        density = (getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().ydpi) / 320.0f;
        scrollThreshold = 10f * density;
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        setDrawingCacheEnabled(false);
        scroller = new Scroller(getContext());
        flingThreshold = 40f * density;
        // The page width in inches from the resource, converted to pixels with xdpi. layoutPage
        // later converts it to page units.
        maxZoomWidth = getResources().getInteger(IntegerRes.pdfMaxZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
        doubleTapZoomWidth = getResources().getInteger(IntegerRes.pdfDoubleTapZoomPageWidth) * getResources().getDisplayMetrics().xdpi;
        zoomInterpolator = new DecelerateInterpolator(2f);
        optimalDoubleTapZoom = getResources().getInteger(IntegerRes.pdfOptimalDoubleTapZoom) > 0;
        // If reading the setting from the activity throws for any reason, the boolean resource is
        // used instead.
        try {
            portraitFitWidthOnly = PdfReaderActivity.get().getPdfPortraitFitWidthOnly();
        } catch (Throwable e) {
            portraitFitWidthOnly = getResources().getBoolean(BoolRes.pdfPortraitFitPageWidthOnly);
        }
        // When false, long presses, single taps and two-finger taps leave the delegate's overlay
        // unchanged.
        overlayToggleEnabled = getResources().getBoolean(BoolRes.pdfOverlayToggleEnabled);
        // The controller receives this view and is later given the page index in setDelegate and
        // the scroll offset on every draw.
        interactiveController = new CrosswordEditController(this);
    }

    //------------------------------------------------------------------------------
    private void drawCutOverlay(final Canvas canvas, final boolean rectMode) {
        // The bitmaps are decoded on first use and kept in static fields, so later instances reuse
        // them.
        if (rectCutBitmap == null)
            rectCutBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.btn_pdf_rectcut_rr);
        if (freeCutBitmap == null)
            freeCutBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.btn_pdf_freecut_rr);
        // Sized once from the canvas width at the first draw. The hit zone is a square of 3.4
        // half-widths at the top right; for example, a 40 px icon width gives a 68 px square.
        if (cancelRect == null) {
            final int half = getResources().getDimensionPixelSize(DimenRes.pdfOverlayCutModeCancelRectWidth) >> 1;
            cancelRect = new RectF(-half, -half, half, half);
            cutMenuHitRect = new RectF(canvas.getWidth() - (half * 3.4f), 0, canvas.getWidth(), half * 3.4f);
        }
        canvas.save();
        // Centers the icon 0.8 of its width in from the right edge and 0.8 of its height down from
        // the top.
        canvas.translate(canvas.getWidth() - cancelRect.width() * .8f, cancelRect.height() * .8f);
        final long farg = System.currentTimeMillis() % 1000;
        // Pulse: the scale rises from 1.0 toward 1.2 and restarts every second; at 500 ms past the
        // second it is 1.1.
        final float scaleFactor = farg * 0.2f / 1000 + 1;
        canvas.scale(scaleFactor, scaleFactor);
        final Bitmap bitmap = rectMode ? rectCutBitmap : freeCutBitmap;
        bitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, bitmapSrcRect, cancelRect, null);
        canvas.restore();
        // Keeps redrawing about every 10 ms while cut mode is drawn, so the pulse animates.
        postInvalidateDelayed(10);
    }

    private float getCurrScaledZoom() {
        // The floor of 1 means a pinch that shrinks the page below its fitted size draws at zoom 1
        // and is committed as 1.
        float ret = baseZoom * scaleFactor;
        if (ret < 1.0f) ret = 1.0f;
        return ret;
    }

    //------------------------------------------------------------------------------
    private void drawCutRect(final Canvas canvas) {
        // The first rect is a square half the canvas width wide, centered horizontally and
        // vertically. For a 1080×1920 canvas it is 540 px, from (270, 690) to (810, 1230).
        if (cutRect == null) {
            final int halfCanvasWidth = canvas.getWidth() >> 1;
            cutRect = new RectF(0, 0, halfCanvasWidth, halfCanvasWidth);
            int w2 = halfCanvasWidth >> 1;
            cutRect.offsetTo(w2, canvas.getHeight() / 2 - w2);
            // Each handle is a square one corner-width wide, centered on its corner.
            final int tlHalf = getResources().getDimensionPixelSize(DimenRes.pdfOverlayCutModeRectCornerWidth) >> 1;
            topLeftHandle = new RectF(cutRect.left - tlHalf, cutRect.top - tlHalf, cutRect.left + tlHalf, cutRect.top + tlHalf);
            topRightHandle = new RectF(cutRect.right - tlHalf, cutRect.top - tlHalf, cutRect.right + tlHalf, cutRect.top + tlHalf);
            bottomLeftHandle = new RectF(cutRect.left - tlHalf, cutRect.bottom - tlHalf, cutRect.left + tlHalf, cutRect.bottom + tlHalf);
            bottomRightHandle = new RectF(cutRect.right - tlHalf, cutRect.bottom - tlHalf, cutRect.right + tlHalf, cutRect.bottom + tlHalf);
            // Reports the new rect to the cut menu controller as soon as it exists.
            notifyCutMenu();
        }
        if (cutRectCornerBitmap == null)
            cutRectCornerBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.pdf_cut_rect_corner);

        canvas.save();
        // Clips to the laid-out canvas so the mask stops at the view's measured area.
        canvas.clipRect(canvasRect);
        // Truncates to ints for drawOutsideMask and the later clip in freehand mode.
        cutRectInt.set((int) cutRect.left, (int) cutRect.top, (int) cutRect.right, (int) cutRect.bottom);
        drawOutsideMask(canvas, cutRectInt, maskPaint);
        canvas.drawRect(cutRect, borderPaint);

        // Each corner bitmap is centered on its corner by offsetting half its size.
        final int bhalfWidth = cutRectCornerBitmap.getWidth() >> 1;
        final int bhalfHeight = cutRectCornerBitmap.getHeight() >> 1;
        canvas.drawBitmap(cutRectCornerBitmap, cutRect.left - bhalfWidth, cutRect.top - bhalfHeight, null);
        canvas.drawBitmap(cutRectCornerBitmap, cutRect.right - bhalfWidth, cutRect.top - bhalfHeight, null);
        canvas.drawBitmap(cutRectCornerBitmap, cutRect.right - bhalfWidth, cutRect.bottom - bhalfHeight, null);
        canvas.drawBitmap(cutRectCornerBitmap, cutRect.left - bhalfWidth, cutRect.bottom - bhalfHeight, null);
        canvas.restore();
    }

    //------------------------------------------------------------------------------
    private void drawOutsideMask(final Canvas canvas, final Rect insideRect, final Paint maskPaint) {
        // Paints four bands: full-width above and below, then left and right only between top and
        // bottom. No pixel is dimmed twice and the inside stays clear.
        canvas.save();
        canvas.drawRect(0, 0, canvas.getWidth(), insideRect.top, maskPaint);
        canvas.drawRect(0, insideRect.bottom, canvas.getWidth(), canvas.getHeight(), maskPaint);
        canvas.drawRect(0, insideRect.top, insideRect.left, insideRect.bottom, maskPaint);
        canvas.drawRect(insideRect.right, insideRect.top, canvas.getWidth(), insideRect.bottom, maskPaint);
        canvas.restore();
    }

    //------------------------------------------------------------------------------
    private float clampZoom(final float in) {
        // Converts the absolute cap into a cap on scaleFactor; with maxZoomCap 3 and baseZoom 1.5
        // the factor stops at 2. There is no lower bound here; getCurrScaledZoom applies the floor
        // of 1.
        final float zoomCap = maxZoomCap / baseZoom;
        if (in > zoomCap)
            return zoomCap;
        return in;

    }

    private void notifyCutMenu() {
        // Sends only when the rect changed since the last send. The rect is offset by the view's
        // screen position because the controller receives screen coordinates.
        if (cutRect != null) {
            if (lastCutRect == null || !lastCutRect.equals(cutRect)) {
                final int[] coords = new int[2];
                getLocationOnScreen(coords);
                final RectF rectCopy = new RectF(cutRect);
                rectCopy.offset(coords[0], coords[1]);
                PdfReaderActivity.get().getPdfCutMenuController().setCutRect(rectCopy);
                lastCutRect = new RectF(cutRect);
            }
        }
    }

    //------------------------------------------------------------------------------
    public final boolean handleGalleryScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Walks from the end so overlays, appended last, are asked first. An overlay consumes the
        // scroll even when it does not handle it, so rects below it never see it.
        for (int i = rects.size() - 1; i >= 0; --i) {
            final GalleryRect rect = rects.get(i);
            if (rect.onScroll(-pageBounds.left, -pageBounds.top, e1, e2, distanceX, distanceY))
                return true;
            else if (rect.isOverlay())
                return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------
    public final boolean handleSingleTap(final MotionEvent e) {
        // Converts the tap into page coordinates by removing the page offset.
        float x = e.getX() - pageBounds.left;
        float y = e.getY() - pageBounds.top;
        //Remove an open overlay first
        for (final GalleryRect rect : rects) {
            if (rect.isOverlay()) {
                rects.remove(rect);
                GalleryRect.setCurrent(null);
                postInvalidate();
                return true;
            }
        }
        final PdfViewPage vp = delegate.getVisiblePage();
        if (vp == null)
            return false;
        // Form fields win over media items, and only the first field found is used.
        final List<InteractiveObject> ios = vp.getFormFields(delegate, x, y);
        if (!ios.isEmpty()){
            final InteractiveObject ie = ios.get(0);
            // A crossword is selected if needed, and a tap on an editable cell opens the keyboard
            // for that cell.
            if (ie.getType() == InteractiveObject.ObjectType.CROSSWORD) {
                if (!ie.isSelected())
                    ie.select();
                final CrosswordGrid.Cell cell = ((CrosswordGrid) ie).cellAt(x, y);
                if (cell != null && cell.getType() == CrosswordGrid.CellType.EDITABLE) {
                    interactiveController.activateKeyboardForCell(cell, true, null);
                    postInvalidate();
                }
            }
            // Any form field consumes the tap, even one that is not a crossword.
            return true;
        }
        x =  e.getX() - pageBounds.left;
        y =  e.getY() - pageBounds.top;
        // Media items are looked up at the same page point; the first one decides what happens.
        final List<PdfMedia.AnnotationItem> items = vp.getItemsAt(delegate, x, y);
        if (items.isEmpty())
            return false;
        final PdfMedia.AnnotationItem item = items.get(0);
        // Images and buttons other than links open as overlay gallery rects; every other item goes
        // to the delegate, which decides the return value.
        if (item instanceof PdfMedia.Image) {
            final GalleryRect rect = new GalleryRect(true, item);
            addGalleryRect(rect);
            postInvalidate();
            return true;
        } else if (item instanceof PdfMedia.Button &&
                !(item instanceof PdfMedia.Link)) {
            final GalleryRect rect = new GalleryRect(true, item);
            addGalleryRect(rect);
            postInvalidate();
            return true;
        }
        return delegate.dispatchMediaClick(items);
    }

    //------------------------------------------------------------------------------
    public final boolean handleZoomTap(final float x, final float y) {
        // x and y must already be page coordinates; onScale passes the pinch focus relative to
        // pageBounds.
        final List<PdfMedia.AnnotationItem> items = delegate.getVisiblePage().getItemsAt(delegate, x, y);
        // Any item at the point receives the "zoom" gesture, and the delegate's answer is
        // returned.
        if (items.size() > 0)
            return delegate.dispatchMediaGesture(items, "zoom");
        return false;
    }

    //------------------------------------------------------------------------------
    public final boolean startAutoZoom(final float targetZoom, final float pivotX, final float pivotY) {
        // A request is ignored while another auto-zoom runs. onDraw then animates toward
        // targetZoom over 600 ms about the pivot.
        if (autoZooming)
            return false;
        autoZooming = true;
        this.targetZoom = targetZoom;
        autoZoomStartTime = System.currentTimeMillis();
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        postInvalidate();
        return true;
    }

    //------------------------------------------------------------------------------
    public final void addGalleryRect(final GalleryRect rect) {
        // Duplicates are skipped by contains(). An overlay is appended and becomes the current
        // rect; other rects are inserted at the front.
        if (!rects.contains(rect)) {
            if (rect.isOverlay()) {
                rects.add(rect);
                GalleryRect.setCurrent(rect);
            } else
                rects.add(0, rect);
        }
    }

    //------------------------------------------------------------------------------
    protected final void clampToBounds(final RectF bounds, final BoundHits hits) {
        // A dimension that fits is centered. One that is larger has any gap at an edge (with 1 px
        // tolerance) closed by shifting the rect. The hits are recomputed from scratch each call.
        hits.reset();
        if (bounds.width() <= canvasRect.width()) {
            // The hit flags depend on the shift: a centering shift within ±1 px sets both. For
            // example, a page centered at 400 on a canvas centered at 540 shifts by 140, setting
            // only right.
            int xOffs = canvasRect.centerX() - (int)Math.floor(bounds.centerX());
            bounds.offset(xOffs, 0);
            hits.left = xOffs <= 1;
            hits.right = xOffs >= -1;
        } else {
            // For example, on a 1080 px canvas a page spanning 20..2180 is shifted left by 20 and
            // left is set.
            if (bounds.left >= canvasRect.left - 1) {
                bounds.offset(canvasRect.left - bounds.left, 0);
                hits.left = true;
            }
            if (bounds.right <= canvasRect.right + 1) {
                bounds.offset(canvasRect.right - bounds.right, 0);
                hits.right = true;
            }
        }
        // The vertical axis follows the same rules, setting top and bottom.
        if (bounds.height() <= canvasRect.height()) {
            int yOffs = canvasRect.centerY() - (int)Math.floor(bounds.centerY());
            bounds.offset(0, yOffs);
            hits.top = yOffs <= 1;
            hits.bottom = yOffs >= -1;
        } else {
            if (bounds.top >= canvasRect.top - 1) {
                bounds.offset(0, canvasRect.top - bounds.top);
                hits.top = true;
            }
            if (bounds.bottom <= canvasRect.bottom + 1) {
                bounds.offset(0, canvasRect.bottom - bounds.bottom);
                hits.bottom = true;
            }
        }
    }

    //------------------------------------------------------------------------------
    public final void applyZoom(final float targetZoom, final float actualFocusX, final float actualFocusY) {
        // targetZoom here is a factor relative to baseZoom, not an absolute zoom. The new
        // scaleFactor must be set before newZoom is read.
        final float oldZoom = getCurrScaledZoom();
        scaleFactor = targetZoom;
        final float relFocusX = actualFocusX - pageBounds.left;
        final float relFocusY = actualFocusY - pageBounds.top;
        final float newZoom = getCurrScaledZoom();
        pageBounds.left = pageRectUnscaled.left * newZoom;
        pageBounds.top = pageRectUnscaled.top * newZoom;
        pageBounds.right = pageRectUnscaled.right * newZoom;
        pageBounds.bottom = pageRectUnscaled.bottom * newZoom;
        // Keeps the page point under the focus in place. With left 0, focus 100, old zoom 1 and
        // new zoom 2, the left becomes 100 − 200 = −100, so that point stays at x 100.
        pageBounds.offsetTo(actualFocusX - relFocusX / oldZoom * newZoom, actualFocusY - relFocusY / oldZoom * newZoom);
        clampToBounds(pageBounds, boundHits);
    }

    //------------------------------------------------------------------------------
    public final void clampCutRect() {
        if (canvasRect == null)
            return;
        // Shrinks to the canvas size first, so the shifts below can always bring the rect fully
        // inside.
        if (cutRect.width() > canvasRect.width())
            cutRect.right = cutRect.left + canvasRect.width();
        if (cutRect.height() > canvasRect.height())
            cutRect.bottom = cutRect.top + canvasRect.height();
        if (cutRect.right > canvasRect.right)
            cutRect.offset(canvasRect.right - cutRect.right, 0);
        if (cutRect.top < canvasRect.top)
            cutRect.offset(0, canvasRect.top - cutRect.top);
        if (cutRect.left < canvasRect.left)
            cutRect.offset(canvasRect.left - cutRect.left, 0);
        if (cutRect.bottom > canvasRect.bottom)
            cutRect.offset(0, canvasRect.bottom - cutRect.bottom);
        // Rebuilds all four handles from the clamped rect. This also resets handles that onScroll
        // offset or that RectF.intersect shrank in place.
        final int tlHalf = getResources().getDimensionPixelSize(DimenRes.pdfOverlayCutModeRectCornerWidth) >> 1;
        topLeftHandle.set(cutRect.left - tlHalf, cutRect.top - tlHalf, cutRect.left + tlHalf, cutRect.top + tlHalf);
        topRightHandle.set(cutRect.right - tlHalf, cutRect.top - tlHalf, cutRect.right + tlHalf, cutRect.top + tlHalf);
        bottomLeftHandle.set(cutRect.left - tlHalf, cutRect.bottom - tlHalf, cutRect.left + tlHalf, cutRect.bottom + tlHalf);
        bottomRightHandle.set(cutRect.right - tlHalf, cutRect.bottom - tlHalf, cutRect.right + tlHalf, cutRect.bottom + tlHalf);
    }

    //------------------------------------------------------------------------------
    @Override
    public final void onRendered(final TileManager.Tile tile, final boolean successful) {
        // Any finished tile, successful or not, triggers a redraw; postInvalidate may be called
        // off the UI thread.
        postInvalidate();
    }

    //------------------------------------------------------------------------------
    public final void resetCut() {
        // Leaves cut mode, drops the selection and path, and hides the cut menu.
        cutRect = null;
        cutClosed = false;
        cutPath.reset();
        PdfReaderActivity.get().getPdfCutMenuController().hide(true);
        cutMode = 0;
        postInvalidate();
    }


    //------------------------------------------------------------------------------
    public float getAutoZoomAnimTimeFrac() {
        if (!autoZooming)
            return 0;
        // Elapsed time over 600 ms, capped at 1; for example, 300 ms gives 0.5. It returns 0 when
        // no auto-zoom runs.
        final float autoZoomTimeFrac = (System.currentTimeMillis() - autoZoomStartTime) / 600.f;
        return autoZoomTimeFrac > 1.0f ? 1.0f : autoZoomTimeFrac;
    }

    //------------------------------------------------------------------------------
    public Rect getCanvasRect() {
        return canvasRect;
    }

    //------------------------------------------------------------------------------
    public final PdfPage getRawPage() {
        // Assumes a visible page is present.
        return delegate.getVisiblePage().leftPage;
    }

    //------------------------------------------------------------------------------
    public TileManager getTilaManager() {
        return delegate.getTileManager();
    }

    //------------------------------------------------------------------------------
    public void drawRichMediaRect(final Canvas canvas, final PdfMedia.AnnotationItem rect, final RectF rect1, final float zoom) {
        PdfReaderActivity.get().drawRichMediaRectDecoration(canvas, rect, rect1, zoom);
    }

    //------------------------------------------------------------------------------
    protected float accumulateScrollX(final float x) {
        // Returns 0 until the accumulated distance reaches the threshold, then passes each event's
        // full distance. Because the sum stays saturated, a reversal is swallowed until it travels
        // twice the threshold; with a threshold of 20, that is 40 px back.
        scrollAccumX += x;
        if (scrollAccumX >= scrollThreshold) {
            scrollAccumX = scrollThreshold;
            return x;
        } else if (scrollAccumX <= -scrollThreshold) {
            scrollAccumX = -scrollThreshold;
            return x;
        } else
            return 0;
    }

    //------------------------------------------------------------------------------
    protected float accumulateScrollY(final float y) {
        // Same rule as accumulateScrollX, kept separately for the vertical axis.
        scrollAccumY += y;
        if (scrollAccumY >= scrollThreshold) {
            scrollAccumY = scrollThreshold;
            return y;
        } else if (scrollAccumY <= -scrollThreshold) {
            scrollAccumY = -scrollThreshold;
            return y;
        } else
            return 0;
    }

    //------------------------------------------------------------------------------
    public final List<PdfMedia.AnnotationItem> getAnnotations(final int pageIndex) {
        // Looks up the media items for a page index through the delegate.
        return delegate.getMediaForPage(pageIndex);
    }

    //------------------------------------------------------------------------------
    public boolean isFlinging() {
        return flinging;
    }

    //------------------------------------------------------------------------------
    public boolean isScrolling() {
        return scrolling;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onDoubleTap(final MotionEvent e) {
        // Cut mode swallows double taps. A link gallery rect may take the tap, and a running
        // auto-zoom blocks a new one.
        if (cutMode != 0) return true;
        if (handleGalleryTap(e)) {
            postInvalidate();
            return true;
        }
        if (autoZooming) return true;
        // Toggles between zoom 1 and doubleTapZoom, judged by the committed baseZoom.
        if (baseZoom >= doubleTapZoom) {
            startAutoZoom(1, e.getX(), e.getY());
        } else {
            final BoundHits hits = boundHits;
            float px = e.getX();
            float py = e.getY();
            // Near a pinned edge the pivot snaps to that edge so the zoom grows away from it. On a
            // 1000 px wide canvas, a tap at x 150 with left pinned uses pivot x 0.
            if (hits.left)
                if (px < canvasRect.width()*0.2f)
                    px = 0;
            if (hits.right)
                if (px > canvasRect.width() - canvasRect.width() * 0.2f)
                    px = canvasRect.width();
            if (hits.top)
                if (py < canvasRect.height() * 0.2f)
                    py = 0;
            if (hits.bottom)
                if (py > canvasRect.height() - canvasRect.height() * 0.2f)
                    py = canvasRect.height();
            startAutoZoom(doubleTapZoom, px, py);
            // Items under the tap get the "double_tap" gesture after the zoom starts; its result
            // does not change the return value.
            handleDoubleTapContent(e);
        }
        return true;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onDoubleTapEvent(final MotionEvent e) {
        return false;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onDown(final MotionEvent e) {
        // A new touch stops any fling and claims the touch from the parent. It hides the cut menu
        // unless the touch lands in the cut icon area.
        flinging = false;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (!cutMenuHitRect.contains(e.getX(), e.getY()))
            PdfReaderActivity.get().getPdfCutMenuController().hide(true);
        return false;
    }

    //------------------------------------------------------------------------------
    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a delegate with a visible page is set.
        if (delegate == null)
            return;
        final PdfViewPage vp = delegate.getVisiblePage();
        if (vp == null)
            return;
        // In the layout editor it draws a red crossed placeholder with the class name instead of
        // the page.
        if (isInEditMode()) {
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.RED);
            final RectF rect = new RectF(canvas.getClipBounds());
            canvas.drawRect(rect, paint);
            canvas.drawLine(0, 0, rect.right, rect.bottom, paint);
            canvas.drawLine(rect.right, 0, 0, rect.bottom, paint);
            paint.setColor(Color.YELLOW);
            canvas.drawText(PdfView.class.getName(), rect.left + 10, rect.centerY(), paint);
            return;
        }
        // Puts the current gallery rect back into this view when the delegate reports the current
        // page, and redraws after a second.
        if (delegate.isCurrentPage() && GalleryRect.getCurrent() != null) {
            addGalleryRect(GalleryRect.getCurrent());
            postInvalidateDelayed(1000);
        }
        if (delegate == null)
            return;

        // Layout runs first so canvasRect, pageRectUnscaled and the zoom limits are current before
        // animation steps use them.
        layoutPage(canvas);
        if (autoZooming) {
            // applyZoom takes a factor, so the target is divided by baseZoom.
            // DecelerateInterpolator(2) eases as 1 − (1 − a)^4: with baseZoom 1, target 2 and a
            // 0.5, sf is 1 + 0.9375 = 1.9375.
            final float targetZoomNorm = targetZoom / baseZoom;
            final float a = getAutoZoomAnimTimeFrac();
            float sf = 1.0f + (targetZoomNorm - 1.0f) * zoomInterpolator.getInterpolation(a);
            applyZoom(sf, pivotX, pivotY);
            // At the end the reached zoom is committed into baseZoom and scaleFactor goes back to
            // 1.
            if (a == 1) {
                baseZoom = getCurrScaledZoom();
                scaleFactor = 1;
                autoZooming = false;
            }
            postInvalidateDelayed(10);
        }
        if (flinging) {
            // Moves the page to the scroller's position, clamped, until the scroller reports it is
            // finished.
            scroller.computeScrollOffset();
            pageBounds.offsetTo(scroller.getCurrX(), scroller.getCurrY());
            clampToBounds(pageBounds, boundHits);
            if (scroller.isFinished())
                flinging = false;
            postInvalidateDelayed(10);
        }
        interactiveController.setupCurrentScroll(pageBounds.left, pageBounds.top);
        delegate.getTileManager();
        // The second argument is true only when no pinch or auto-zoom is running and scaleFactor
        // is 1, that is, when the zoom is settled.
        vp.setZoom(getCurrScaledZoom(), !scaling && !autoZooming && (scaleFactor == 1.0f));
        canvas.save();
        // From here the page and non-overlay rects draw in page coordinates.
        canvas.translate(pageBounds.left, pageBounds.top);
        // True while the page is moving or zooming; it is passed to the page draw.
        final boolean isNoTileMode = scrolling || scaling || flinging || autoZooming;
        vp.draw(canvas, this, delegate.isCurrentPage(), isNoTileMode);
        //Draw all but overlay rects
        boolean requestRedraw = false;
        // Non-overlay rects draw inside the page translation and overlays after restore, in view
        // coordinates. Any rect returning true asks for another frame.
        for (final GalleryRect rect : rects)
            if (!rect.isOverlay())
                requestRedraw = rect.draw(canvas, this) || requestRedraw;
        canvas.restore();
        for (final GalleryRect rect : rects)
            if (rect.isOverlay())
                requestRedraw = rect.draw(canvas, this) || requestRedraw;
        if (scaling || requestRedraw)
            postInvalidateDelayed(10);
        //Draw overlays etc. for cut feature
        switch (cutMode) {
            default:
                break;
            // Rectangle mode draws the mask, border and corners, then the pulsing icon.
            case 1: { //Rect
                drawCutRect(canvas);
                drawCutOverlay(canvas, true);
                break;
            }
            case 2: { //Freehand
                if (!cutPath.isEmpty()) {
                    canvas.save();
                    // For a closed path, the area outside its bounding rect is dimmed first. Then
                    // an inverse-filled copy of the path, clipped to that rect, dims the rest
                    // outside the shape. An open path is drawn as a yellow line.
                    if (cutClosed) {
                        canvas.clipRect(canvasRect);
                        cutRectInt.set((int) cutRect.left, (int) cutRect.top, (int) cutRect.right, (int) cutRect.bottom);
                        drawOutsideMask(canvas, cutRectInt, maskPaint);
                        clipPathScratch.set(cutPath);
                        clipPathScratch.setFillType(Path.FillType.INVERSE_WINDING);
                        canvas.clipRect(cutRectInt);
                        canvas.drawPath(clipPathScratch, maskPaint);
                    } else
                        canvas.drawPath(cutPath, highlightPaint);
                    canvas.restore();
                }
                drawCutOverlay(canvas, false);
                break;
            }
        }
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Cut mode swallows flings, and gallery rects may take the fling before the page does.
        if (cutMode != 0) return true;
        if (handleGalleryFling(e1, e2, velocityX, velocityY)) {
            postInvalidate();
            return true;
        }
        flinging = true;
        float xVel = velocityX;
        float yVel = velocityY;
        // Axis lock: if one velocity is more than three times the other, the smaller is zeroed.
        // With vx 3000 and vy 800, 3000 > 2400, so vy becomes 0.
        if (Math.abs(xVel) > Math.abs(yVel * 3.0f))
            yVel = 0;
        if (Math.abs(yVel) > Math.abs(xVel * 3.0f))
            xVel = 0;
        // Starts from the rounded page origin. The limits run from canvas edge minus page size up
        // to 0, and onDraw advances the scroller.
        scroller.fling((int) (pageBounds.left + 0.5f), (int) (pageBounds.top + 0.5f),
                (int) xVel, (int) yVel, (int) (canvasRect.right - pageBounds.width() + 0.5f), 0,
                (int) (canvasRect.bottom - pageBounds.height() + 0.5f), 0);
        postInvalidate();
        return true;
    }

    //------------------------------------------------------------------------------
    @Override
    public final void onLongPress(final MotionEvent e) {
        // The activity may take the long press first; cut mode only redraws. Otherwise the long
        // press toggles the overlay when that is enabled.
        if (PdfReaderActivity.get().pdfViewLongPressOverride(this))
            return;
        if (cutMode != 0) {
            postInvalidate();
            return;
        }
        if (overlayToggleEnabled) {
            if (delegate.isOverlayVisible()) {
                delegate.hideOverlay();
            } else {
                delegate.showOverlay();
            }
        }
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onScale(final ScaleGestureDetector detector) {
        // Returning false lets the detector keep measuring from the last handled event, so
        // getScaleFactor stays relative to the pinch start, matching scaleFactor's meaning.
        if (cutMode != 0) return false;
        if (detector.isInProgress()) {
            prevFocusX = focusX;
            prevFocusY = focusY;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            // The first sample after a reset has prevFocus 0, so no pan is applied for it.
            if (prevFocusX == 0)
                prevFocusX = focusX;
            if (prevFocusY == 0)
                prevFocusY = focusY;
            // Pans by the focus movement first, then zooms about the new focus as applyZoom does.
            pageBounds.offset(focusX - prevFocusX, focusY - prevFocusY);
            final float oldZoom = getCurrScaledZoom();
            scaleFactor = clampZoom(detector.getScaleFactor());
            final float relFocusX = focusX - pageBounds.left;
            final float relFocusY = focusY - pageBounds.top;
            final float newZoom = getCurrScaledZoom();
            pageBounds.left = pageRectUnscaled.left * newZoom;
            pageBounds.top = pageRectUnscaled.top * newZoom;
            pageBounds.right = pageRectUnscaled.right * newZoom;
            pageBounds.bottom = pageRectUnscaled.bottom * newZoom;
            pageBounds.offsetTo(focusX - relFocusX / oldZoom * newZoom, focusY - relFocusY / oldZoom * newZoom);
            clampToBounds(pageBounds, boundHits);
            // The first zoom-in of each pinch sends the "zoom" gesture to items under the focus,
            // in page coordinates.
            if (!scaleStarted && detector.getScaleFactor() > 1.0) {
                handleZoomTap(relFocusX, relFocusY);
                scaleStarted = true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onScaleBegin(final ScaleGestureDetector detector) {
        // Returning false in cut mode stops the pinch from starting.
        if (cutMode != 0) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        scaling = true;
        scaleStarted = false;
        if (detector.isInProgress()) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            prevFocusX = focusX;
            prevFocusY = focusY;
            scaleFactor = detector.getScaleFactor();
        }
        postInvalidate();
        return true;
    }

    //------------------------------------------------------------------------------
    @Override
    public final void onScaleEnd(final ScaleGestureDetector detector) {
        // The flags are cleared and one scroll is skipped even in cut mode; zoom is committed only
        // outside it.
        scaling = false;
        scaleStarted = false;
        scaleEndSkip = 1;
        if (cutMode != 0) return;
        // More than a 5 percent change counts as a real zoom, which suppresses the two-finger tap
        // on the following lift.
        if (Math.abs(1 - scaleFactor) > 0.05f)
            zoomPending = true;
        // Folds the pinch into baseZoom with the floor of 1, and clears the focus so the next
        // pinch starts fresh.
        baseZoom = getCurrScaledZoom();
        scaleFactor = 1;
        prevFocusX = 0;
        prevFocusY = 0;
        focusX = 0;
        focusY = 0;
        postInvalidate();
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // The threshold applies in every mode, so small movements are dropped before cut editing
        // or panning.
        float dx = accumulateScrollX(distanceX);
        float dy = accumulateScrollY(distanceY);
        switch (cutMode) {
            case 0:
                break;
            default:
                return true;
            case 2: { //Free
                if (cutClosed)
                    return true;
                // The freehand path starts at the gesture's down point and gets a line to each new
                // position.
                if (cutPath.isEmpty())
                    cutPath.moveTo(e1.getX(), e1.getY());
                cutPath.lineTo(e2.getX(), e2.getY());
                postInvalidate();
                return true;
            }
            case 1: { //Rect
                getParent().requestDisallowInterceptTouchEvent(true);
                if (cutRect == null) return true;
                // The handle under the down point is grabbed on the first move and kept through
                // activeHandle. Distances are old minus new, hence the subtraction. If the moved
                // handle overlaps another corner handle, that corner's edges also take the delta
                // and dragging continues with that handle. intersect() shrinks the moved handle in
                // place when it returns true; clampCutRect rebuilds all handles.
                if (!cutDragging && (activeHandle == topLeftHandle ||
                        (activeHandle == null && topLeftHandle.contains(e1.getX(), e1.getY())))) {
                    activeHandle = topLeftHandle;
                    cutRect.left -= dx;
                    cutRect.top -= dy;
                    activeHandle.offset(-dx, -dy);
                    if (topLeftHandle.intersect(bottomRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomRightHandle;
                    } else if (topLeftHandle.intersect(topRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.top -= dy;
                        activeHandle = topRightHandle;
                    } else if (topLeftHandle.intersect(bottomLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomLeftHandle;
                    }
                    clampCutRect();
                    postInvalidate();
                    return true;
                }
                if (!cutDragging && (activeHandle == topRightHandle ||
                        (activeHandle == null && topRightHandle.contains(e1.getX(), e1.getY())))) {
                    activeHandle = topRightHandle;
                    cutRect.right -= dx;
                    cutRect.top -= dy;
                    activeHandle.offset(-dx, -dy);
                    if (topRightHandle.intersect(bottomLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomLeftHandle;
                    } else if (topRightHandle.intersect(bottomRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomRightHandle;
                    } else if (topRightHandle.intersect(topLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.top -= dy;
                        activeHandle = topLeftHandle;
                    }
                    clampCutRect();
                    postInvalidate();
                    return true;
                }
                if (!cutDragging && (activeHandle == bottomRightHandle ||
                        (activeHandle == null && bottomRightHandle.contains(e1.getX(), e1.getY())))) {
                    activeHandle = bottomRightHandle;
                    cutRect.right -= dx;
                    cutRect.bottom -= dy;
                    activeHandle.offset(-dx, -dy);
                    if (bottomRightHandle.intersect(topLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.top -= dy;
                        activeHandle = topLeftHandle;
                    } else if (bottomRightHandle.intersect(bottomLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomLeftHandle;
                    } else if (bottomRightHandle.intersect(topRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.top -= dy;
                        activeHandle = topRightHandle;
                    }
                    clampCutRect();
                    postInvalidate();
                    return true;
                }
                if (!cutDragging && (activeHandle == bottomLeftHandle ||
                        (activeHandle == null && bottomLeftHandle.contains(e1.getX(), e1.getY())))) {
                    activeHandle = bottomLeftHandle;
                    cutRect.left -= dx;
                    cutRect.bottom -= dy;
                    activeHandle.offset(-dx, -dy);
                    if (bottomLeftHandle.intersect(topRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.top -= dy;
                        activeHandle = topRightHandle;
                    } else if (bottomLeftHandle.intersect(topLeftHandle)) {
                        cutRect.left -= dx;
                        cutRect.top -= dy;
                        activeHandle = topLeftHandle;
                    } else if (bottomLeftHandle.intersect(bottomRightHandle)) {
                        cutRect.right -= dx;
                        cutRect.bottom -= dy;
                        activeHandle = bottomRightHandle;
                    }
                    clampCutRect();
                    postInvalidate();
                    return true;
                }
                // A drag that starts off every handle moves the whole rect. cutDragging then
                // blocks handle grabbing for the rest of the gesture.
                if (cutRect != null && activeHandle == null) {
                    cutRect.offset(-dx, -dy);
                    cutDragging = true;
                    clampCutRect();
                }
                postInvalidate();
                return true;
            }
        }
        // Scrolling
        if (scaleEndSkip-- > 0) {
            return true;
        }
        // Caps each event's movement at ±flingThreshold; with density 2 that is 80 px.
        if (dx > flingThreshold) dx = flingThreshold;
        if (dx < -flingThreshold) dx = -flingThreshold;
        if (dy > flingThreshold) dy = flingThreshold;
        if (dy < -flingThreshold) dy = -flingThreshold;
        // Gallery rects get the scroll before the page; when one takes it, the touch stays claimed
        // from the parent.
        if (handleGalleryScroll(e1, e2, dx, dy)) {
            getParent().requestDisallowInterceptTouchEvent(true);
            postInvalidate();
            return true;
        }
        scrolling = true;
        pageBounds.offset(-dx, -dy);
        clampToBounds(pageBounds, boundHits);
        // When pinned at a horizontal edge and the finger pushes further past it, the touch is
        // released to the parent and false is returned. For example, with left pinned, dx < 0
        // means the finger moves right.
        if (boundHits.right || boundHits.left) {
            scrolling = false;
            if ((boundHits.left && dx < 0) || (boundHits.right && dx > 0)) {
                getParent().requestDisallowInterceptTouchEvent(false);
                postInvalidate();
                return false;
            }
        } else
            getParent().requestDisallowInterceptTouchEvent(true);
        postInvalidate();
        return false;
    }

    //------------------------------------------------------------------------------
    @Override
    public final void onShowPress(final MotionEvent e) {
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent e) {
        // In rectangle mode a tap on the icon cancels the cut. In freehand mode the first tap
        // clears a closed path and stays in freehand mode, while a tap with no closed path leaves
        // cut mode.
        switch (cutMode) {
            case 0:
                break;
            default:
                return true;
            case 1: { //Rect
                if (cutMenuHitRect.contains(e.getX(), e.getY()))
                    resetCut();
                return true;
            }
            case 2: {
                if (cutMenuHitRect.contains(e.getX(), e.getY())) {
                    if (cutClosed) {
                        cutClosed = false;
                        cutPath.reset();
                        PdfReaderActivity.get().getPdfCutMenuController().hide(true);
                        postInvalidate();
                    } else
                        resetCut();
                }
                return true;
            }
        }
        // Outside cut mode, a visible overlay is hidden first. Otherwise content handles the tap,
        // and if none does, the overlay is shown when enabled.
        if (overlayToggleEnabled && delegate.isOverlayVisible()) {
            delegate.hideOverlay();
        } else {
            if (handleSingleTap(e))
                return true;
            if (overlayToggleEnabled) {
                delegate.showOverlay();
            }
        }
        return true;
    }

    //------------------------------------------------------------------------------
    @Override
    public final boolean onTouchEvent(final MotionEvent ev) {
        // The gesture detector is fed only when no pinch is in progress. Because of the
        // short-circuit, the scale detector sees an event only when the gesture detector did not
        // consume it.
        if ((!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(ev)) ||
                scaleDetector.onTouchEvent(ev)) {
            // When the last pointer lifts, the touch ends. The lift counts as a two-finger tap
            // only if the previous event had two pointers and no pinch zoom is pending; otherwise
            // the pending flag is cleared.
            if (ev.getPointerCount() == 1) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        endTouch();
                        if (lastPointerCount == 2 && !zoomPending) {
                            handleTwoFingerTap();
                        } else
                            zoomPending = false;
                        break;
                }
            }
            lastPointerCount = ev.getPointerCount();
            return true;
        }
        lastPointerCount = ev.getPointerCount();
        return super.onTouchEvent(ev);
    }

    //------------------------------------------------------------------------------
    public final Bitmap captureBitmap() {
        // The bitmap is the size of cutRect. The canvas is shifted so cutRect's corner is the
        // origin and the page is drawn at its screen offset, as a current page and not in no-tile
        // mode. Any failure, such as a missing or zero-size cutRect or a failed allocation, gives
        // null.
        switch (cutMode) {
            default:
                return null;
            case 1: {
                try {
                    final Bitmap bitmap = Bitmap.createBitmap((int) cutRect.width(), (int) cutRect.height(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.translate(-cutRect.left, -cutRect.top);
                    canvas.translate(pageBounds.left, pageBounds.top);
                    delegate.getVisiblePage().draw(canvas, this, true, false);
                    for (final GalleryRect rect : rects)
                        rect.draw(canvas, this);
                    return bitmap;
                } catch (Throwable e) {
                    return null;
                }
            }
            case 2: {
                try {
                    final Bitmap bitmap = Bitmap.createBitmap((int) cutRect.width(), (int) cutRect.height(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.translate(-cutRect.left, -cutRect.top);
                    canvas.translate(pageBounds.left, pageBounds.top);
                    // The canvas already carries the page offset, so the path is shifted into page
                    // coordinates into clipPath; cutPath itself is not changed.
                    cutPath.offset(-pageBounds.left, -pageBounds.top, clipPath);
                    canvas.clipPath(clipPath, Region.Op.INTERSECT);
                    delegate.getVisiblePage().draw(canvas, this, true, false);
                    for (final GalleryRect rect : rects)
                        rect.draw(canvas, this);
                    return bitmap;
                } catch (Throwable e) {
                    return null;
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    class BoundHits {
        /**
         * Edges reported by clampToBounds; every field is false after reset().
         */
        boolean left = false;
        boolean top = false;
        boolean right = false;
        boolean bottom = false;

        void reset() {
            left = false;
            top = false;
            right = false;
            bottom = false;
        }

        @Override
        public String toString() {
            return "BoundHits [left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
        }
    }

    public boolean handleTwoFingerTap() {
        // The activity may take the two-finger tap first. Cut mode swallows it; otherwise it
        // toggles the overlay when enabled, and it always returns true.
        if (PdfReaderActivity.get().pdfView2FingerTapOverride(this))
            return true;
        if (cutMode != 0) return true;
        if (overlayToggleEnabled) {
            if (delegate.isOverlayVisible()) {
                delegate.hideOverlay();
            } else {
                delegate.showOverlay();
            }
        }
        return true;
    }

    protected void endTouch() {
        // Releases the parent, clears the gesture flags and ends gallery rect animations.
        getParent().requestDisallowInterceptTouchEvent(false);
        scaling = false;
        scrolling = false;
        resetGalleryRects();
        switch (cutMode) {
            default:
                break;
            case 1: {
                // In rectangle mode the drag state is cleared, and the final rect is reported and
                // the cut menu shown.
                cutDragging = false;
                activeHandle = null;
                notifyCutMenu();
                PdfReaderActivity.get().getPdfCutMenuController().show(true);
                break;
            }
            case 2: {
                // In freehand mode a drawn path is closed and its exact bounds become cutRect for
                // the mask and the capture.
                if (!cutPath.isEmpty()) {
                    cutPath.close();
                    cutRect = new RectF();
                    cutPath.computeBounds(cutRect, true);
                    cutClosed = true;
                    notifyCutMenu();
                    PdfReaderActivity.get().getPdfCutMenuController().show(true);
                }
                break;
            }
        }
        postInvalidate();
    }

    @Override
    public void scrollTo(final int x, final int y) {
        // Treats x and y as a page point to center in the view. On a 1000 px wide canvas, x 700
        // gives left −200, putting that point at screen x 500.
        scrolling = true;
        final float newX = -x + canvasRect.width() / 2;
        final float newY = -y + canvasRect.height() / 2;
        pageBounds.offsetTo(newX, newY);
        clampToBounds(pageBounds, boundHits);
        postInvalidate();
        postInvalidateDelayed(1000);
    }

    public void setDelegate(final PageDelegate delegate) {
        this.delegate = delegate;
        // The interactive controller gets the page index only when a page is already visible.
        if (this.delegate.getVisiblePage() != null)
            interactiveController.setupPage(this.delegate.getVisiblePage().getRawPageIdx());
    }

    public void setShouldReset(boolean shouldReset) {
        // Emptying both rects makes the next layoutPage lay the page out again from zoom 1.
        this.shouldReset = shouldReset;
        pageBounds.setEmpty();
        canvasRect.setEmpty();
    }

    /**
     * Enters cut mode: 1 cuts a rectangle, 2 a free shape. The rectangle is placed on the next
     * draw.
     */
    public void startCut(final int mode) {
        cutMode = mode;
        cutRect = null;
        postInvalidate();
    }

    public boolean cancelCut() {
        // Returns whether a cut was active before it was cancelled.
        if (cutMode == 1 || cutMode == 2) {
            resetCut();
            return true;
        }
        return false;
    }

    public void layoutPage(final Canvas canvas) {
        final PdfViewPage vp = delegate.getVisiblePage();
        if (vp == null)
            return;
        final int canvasW = getMeasuredWidth();
        final int canvasH = getMeasuredHeight();
        int padH = 0, padV = 0;
        // When the activity resizes for the soft keyboard, the part of the left, right and bottom
        // system insets beyond the stable insets is added to the layout size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() instanceof PdfReaderActivity) {
                final PdfReaderActivity activity = (PdfReaderActivity) getContext();
                if (activity.windowSoftInputAdjustResize()) {
                    final WindowInsetsCompat insets = activity.getCurrentWindowInsets();
                    if (insets != null) {
                        padH +=
                                insets.getSystemWindowInsetLeft() -
                                        insets.getStableInsetLeft();
                        padV +=
                                insets.getSystemWindowInsetBottom() -
                                        insets.getStableInsetBottom();
                        padH +=
                                insets.getSystemWindowInsetRight() -
                                        insets.getStableInsetRight();
                    }
                }
            }
        }
        final boolean portrait = delegate.isPortraitOrientation();
        final boolean singlePage = delegate.is50PercentZoom();
        // Layout runs again only when there is no page rect yet or the measured size changed.
        if (pageBounds.isEmpty() || canvasRect.width() != canvasW || canvasRect.height() != canvasH) {
            float prevPageTop = pageBounds.top;
            float prevPageLeft = pageBounds.left;
            boolean fullWidth = false;
            // A first layout or a width change resets the zoom to 1 and the origin to 0. A
            // height-only change keeps the zoom and the previous position.
            if (pageBounds.isEmpty() || canvasRect.width() != canvasW) {
                fullWidth = true;
                baseZoom = 1;
                scaleFactor = 1;
                prevPageTop = 0;
                prevPageLeft = 0;
            }
            canvasRect.set(0, 0, canvasW, canvasH);
            // Portrait fits the page width first and falls back to fitting the height when the
            // result is taller than the view, unless portraitFitWidthOnly is set. Landscape shows
            // single pages at full width, and spreads fitted to the height first.
            if (portrait) {
                final int overflowHeight = vp.layoutForWidth(canvasW + padH, singlePage);
                if (!portraitFitWidthOnly && overflowHeight > canvasH + padV) {
                    vp.layoutForHeight(canvas.getHeight() + padV);
                }
            } else if (singlePage){
                vp.layoutForWidth(canvasW + padH, true);
            } else {
                final int overflowY = vp.layoutForHeight(canvasH + padV);
                if (overflowY > canvasW + padH) {
                    vp.layoutForWidth(canvasW + padH, false);
                }
            }
            final float zoom = getCurrScaledZoom();
            // Rounds inward, ceiling on left and top and floor on right and bottom, so the integer
            // rect stays inside the scaled page.
            pageBounds.set((float) Math.ceil(vp.getBoundsF().left * zoom + prevPageLeft),
                    (float) Math.ceil(vp.getBoundsF().top * zoom + prevPageTop),
                    (float) Math.floor(vp.getBoundsF().right * zoom + prevPageLeft),
                    (float) Math.floor(vp.getBoundsF().bottom * zoom + prevPageTop));

            // A page wider than the zoomed canvas is placed at the previous left or right-aligned,
            // depending on shouldReset.
            if (pageBounds.width() > canvasRect.width() * zoom) {
                if (shouldReset) {
                    pageBounds.offsetTo(prevPageLeft, pageBounds.top);
                } else {
                    pageBounds.offsetTo(canvasRect.width() * zoom - pageBounds.width(), pageBounds.top);
                }
            }
            final BoundHits tmpHits = new BoundHits();
            // Clamps a copy scaled back by the zoom to decide placement. A full reset takes its
            // clamped position; otherwise a pinned bottom pulls the page down to the canvas bottom
            // or restores the previous top.
            RectF rect = new RectF(pageBounds.left / zoom, pageBounds.top / zoom, pageBounds.right / zoom, pageBounds.bottom / zoom);
            clampToBounds(rect, tmpHits);
            if (fullWidth) {
                pageBounds.offsetTo(rect.left * zoom, rect.top * zoom);
            } else if (tmpHits.bottom) {
                if (pageBounds.bottom < canvasRect.bottom) {
                    pageBounds.offsetTo(pageBounds.left, pageBounds.top + (canvasRect.bottom - pageBounds.bottom));
                } else {
                    pageBounds.offsetTo(pageBounds.left, prevPageTop);
                }
            }
            // The final clamp on the real bounds refreshes boundHits.
            clampToBounds(pageBounds, boundHits);
            pageRectUnscaled.set(vp.getBoundsF());

            // Both zoom limits come from pixel widths converted into page units, optionally
            // refined through the tile manager.
            doubleTapZoom = vp.toPageUnits(doubleTapZoomWidth);
            if (optimalDoubleTapZoom)
                doubleTapZoom = getTilaManager().computeScale(pageRectUnscaled.width(), pageRectUnscaled.height(), doubleTapZoom);
            maxZoomCap = vp.toPageUnits(maxZoomWidth);
        }
    }

    public void resetGalleryRects() {
        // Called from endTouch so every gallery rect finishes its animation when a touch ends.
        for (final GalleryRect rect : rects) {
            rect.endAnimation();
        }
    }

    public boolean handleGalleryTap(final MotionEvent e) {
        for (int i = rects.size() - 1; i >= 0; --i) {
            final GalleryRect rect = rects.get(i);
            // A tap on a link rect opens an overlay rect for that link at the rect's index. An
            // overlay blocks taps from reaching rects below it.
            if (rect.getSource() instanceof PdfMedia.Link && rect.onTap(-pageBounds.left, -pageBounds.top, e)) {
                final PdfMedia.Link link = (PdfMedia.Link) rect.getSource();
                final GalleryRect newRect = new GalleryRect(true, link, rect.getIndex());
                addGalleryRect(newRect);
                postInvalidate();
                return true;
            }
            if (rect.isOverlay())
                return true;
        }
        return false;
    }

    public boolean handleDoubleTapContent(final MotionEvent e) {
        // Converts the tap into page coordinates and sends "double_tap" to any items there.
        final List<PdfMedia.AnnotationItem> items = delegate.getVisiblePage().getItemsAt(delegate, e.getX()-pageBounds.left, e.getY()-pageBounds.top);
        if (items.size() > 0)
            return delegate.dispatchMediaGesture(items, "double_tap");
        return false;
    }

    public boolean handleGalleryFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Asked from the end, like handleGalleryScroll, so overlays get the fling first and block
        // it from rects below.
        for (int i = rects.size() - 1; i >= 0; --i) {
            final GalleryRect rect = rects.get(i);
            if (rect.onFling(-pageBounds.left, -pageBounds.top, e1, e2, velocityX, velocityY))
                return true;
            else if (rect.isOverlay())
                return true;
        }
        return false;
    }
}
