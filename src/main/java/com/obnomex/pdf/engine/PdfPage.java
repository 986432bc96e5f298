/*
 * Holds one source page's size at the current layout and zoom, and paints it from tiles supplied
 * by the view's TileManager. A PdfViewPage calls fitHeight or fitWidth to size the page, then
 * setZoom to derive the zoomed bounds that draw clips against. draw layers a thumbnail, a fit-page
 * tile or a large zoomed tile depending on zoom and scrolling, then media annotations, gallery
 * regions and the current text-search highlight. The int field width holds the vertical extent and
 * height the horizontal one, which getHeight and getWidth return.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager.Tile;
import media.MediaLoader;
import media.MediaRenderer;
import media.PdfMedia.AnnotationItem;
import media.PdfMedia.GalleryItem;
import media.PdfMedia.GrayItem;
import media.PdfMedia.UnsupportedMediaItem;
import media.PdfMedia.UnsupportedMediaItemAlt;
import render.BitmapRenderer;
import de.inFrankenNews.news.R;
import search.TextSearchResult;
import controllers.TextSearchController;

import java.util.List;

public class PdfPage {
	/**
	 * Shared by every page to fill GrayItem annotation rects.
	 */
	protected static Paint grayPaint;
	static { 
		grayPaint = new Paint();
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Vertical extent in pixels after fitHeight or fitWidth; getHeight returns it.
	 */
	protected int width;
	/**
	 * Horizontal extent in pixels; getWidth returns it.
	 */
	protected int height;
	protected float widthF;
	protected float heightF;
	protected int baseWidth;
	protected int baseHeight;
	/**
	 * PdfViewPage fills this with logical page indices.
	 */
	protected int[] rawPages;
	protected Rect bounds = new Rect();
	protected RectF boundsF = new RectF();
	protected float zoom = 1;
	protected boolean zoomed = false;
	protected Rect zoomedBounds = new Rect();
	protected RectF zoomedBoundsF = new RectF();
	protected int[] logicalPages;
	protected Paint bitmapPaint = new Paint();
	protected Paint plainPaint = new Paint();
	protected Paint markerPaint = new Paint();
	protected Rect clip = new Rect();
	protected int index;
	/**
	 * Null for pages built with a PdfDocument owner; getDocument then opens the page's own core.
	 */
	protected BitmapRenderer document=null;
	protected PdfDocument owner;
	
	public PdfPage(BitmapRenderer doc, int index, int baseWidth, int baseHeight) {
		this.document=doc;
		this.index=index;
		this.baseWidth=baseWidth;
		this.baseHeight=baseHeight;
		plainPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);
	}
	
	/**
	 * bounds uses height as the right edge and width as the bottom, so both rects measure
	 * horizontal by vertical.
	 */
	private void updateRects() {
		boundsF.left=0;
		boundsF.top=0;
		boundsF.right=widthF;
		boundsF.bottom=heightF;
		 
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = height;
		bounds.bottom = width;
	}
	
	public void setRawPages(int[] rp) {
		this.rawPages=rp;
	}
	
	public void setLogicalPages(int[]lp) {
		this.logicalPages=lp;
	}
	
	public void draw(Canvas canvas, PdfView view,boolean scrolling, boolean flinging, boolean preferQuality) {
		TileManager tm=view.getTilaManager();
		if(tm == null)
			return;
		// The thumbnail and fit-page tiles are requested on every draw, before the visibility
		// check, so the manager sees demand even when nothing is painted.
		Tile aThumb=tm.requestThumbnail(index,view);
		Tile aFull =tm.requestFitPage(index, flinging, scrolling, bounds.width(), bounds.height(), view);
		canvas.getClipBounds(clip);
		
		Paint bp=preferQuality?bitmapPaint:plainPaint;
		
		// Shrinks clip to the visible part of the page; later tile requests and coverage checks
		// use this intersection.
		if(!clip.intersect(zoomedBounds)){
			return;
		}
		
		// While zoomed and scrolling, a large tile for the visible region is preferred, with the
		// fit-page or thumbnail tile painted underneath until that region is ready.
		if(scrolling&&zoom>1&&zoomed){
			Tile aLarge=tm.requestLargeTile(index,flinging, scrolling, zoomedBounds.width(), zoomedBounds.height(), clip,view);
			if(aLarge!=null&&aLarge.getBounds().contains(clip)){
				if(!aLarge.isRegionReady(clip)){
					if(aFull!=null&&aFull.getBitmap()!=null){
						aFull.draw(canvas, zoomedBounds, bp);
					}else
					if(aThumb != null && aThumb.getBitmap() != null){
						aThumb.draw(canvas, zoomedBounds, bp);
					}	
				}
				aLarge.draw(canvas, aLarge.getBounds(), bp);
			} else{
				// A large tile that does not cover the clip is retargeted and requeued only once
				// the view is at rest, so scrolling does not keep refilling the queue.
				if(aLarge != null && !view.isScrolling() && !view.isFlinging()){
					aLarge.setViewport(clip);
					tm.requeueTile(aLarge);
				}
				if(aFull!=null&&aFull.getBitmap()!=null){
					aFull.draw(canvas, zoomedBounds, bp);
				}
				else if(aThumb != null && aThumb.getBitmap() != null){
					aThumb.draw(canvas, zoomedBounds, bp);
				}
			}
		}else if(zoom > 1) {
			if(scrolling&&aFull!=null&&aFull.getBitmap()!=null){
				aFull.draw(canvas, zoomedBounds, bp);
			}
			else if(aThumb!=null&&aThumb.getBitmap()!=null)
				aThumb.draw(canvas, zoomedBounds, bp);
		} 
		else if(zoom==1) {
			
			if(aFull!=null&&aFull.getBitmap()!=null)
				{
					// A fit tile of exactly the page size is painted one to one; otherwise a ready
					// large tile covering the clip replaces it, and the stretched fit tile is the
					// fallback.
					if(aFull.getBounds().width()==bounds.width()
							&&aFull.getBounds().height()==bounds.height())
					aFull.draw(canvas, bounds, bp);
					else 
					{
						Tile aLarge=tm.requestLargeTile(index,flinging, scrolling, bounds.width(), bounds.height(), clip,view);
						if(aLarge!=null&&aLarge.isReady()&&aLarge.getBounds().contains(clip)){
							aLarge.draw(canvas, aLarge.getBounds(), bp);
						}
						else {
							if(aLarge!=null&&aLarge.getBitmap()!=null&&!view.isScrolling()&&!view.isFlinging()){
								aLarge.setViewport(clip);
								tm.requeueTile(aLarge);
							}
						aFull.draw(canvas, bounds, bp);
						}
					}
				}
			else if(aThumb!=null&&aThumb.getBitmap()!=null)
				aThumb.draw(canvas, bounds, bp);
		}
		List<AnnotationItem> annRegions = view.getAnnotations(index);
		if(annRegions != null) {
			markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			markerPaint.setAntiAlias(true);
			markerPaint.setStrokeWidth(0);
			markerPaint.setColor(Color.GREEN);
			markerPaint.setAlpha(150);
			for(AnnotationItem ai : annRegions) {
				// Annotation rects are stored unscaled, so each is scaled to the zoomed page size
				// and shifted to its origin.
				RectF ar = ai.getScaledRect(zoomedBoundsF.width(),zoomedBoundsF.height());
				ar.offset(zoomedBoundsF.left, zoomedBoundsF.top);
				ai.updateBounds(ar,clip);
				
				MediaRenderer rm = MediaLoader.getInstance().findRenderer(ai.getMediaId(),true);
				if(ai instanceof GrayItem){
					canvas.drawRect(ar, grayPaint);
				} else {
					// When no renderer exists or it draws nothing, a default image stands in,
					// except for the two unsupported media item types.
					if (rm == null || !rm.draw(canvas, ar, zoom)) {
						if (!(ai instanceof UnsupportedMediaItem) &&
								!(ai instanceof UnsupportedMediaItemAlt)) {
							Bitmap x = MediaLoader.getInstance().loadBitmap(R.drawable.pdf_media_img_default);
							if (x != null)
								canvas.drawBitmap(x, ar.left, ar.top, null);
						}
					}
				}
					
				// Each gallery item is registered with the view once, matched by the identity of
				// its source.
				if(ai instanceof GalleryItem) {
					boolean c=false;
					for(int i=0;i<view.rects.size();i++) {
						if(view.rects.get(i).getSource()==ai) {
							c=true;
							break;
						}
					}
					if(!c)
						view.addGalleryRect(new GalleryRect(false, ai));
				}
				view.drawRichMediaRect(canvas, ai,ar,zoom);
			}
		}
		
		TextSearchController tc = PdfReaderActivity.get().getTextSearch();
		// The highlight is drawn only on the PdfPage instance that the current search result
		// belongs to.
		if(tc != null && tc.getCurrentResult() != null && tc.getCurrentResult().getPage() == this) {
			TextSearchResult cr = tc.getCurrentResult();
			cr.drawHighlight(canvas,zoomedBoundsF.width(),zoomedBoundsF.height(),zoomedBoundsF.left,zoomedBoundsF.top);
		}
	}

	/**
	 * Example: base 600×800 and viewHeight 1000 give width 1000, height 750 and widthF 750; the
	 * returned 750 is the horizontal extent. Unknown base sizes fall back to a 2:3 shape.
	 */
	public int fitHeight(int viewHeight) {

		heightF = width = viewHeight;
		if(baseWidth>0&&baseHeight>0){
			height = viewHeight * baseWidth / baseHeight;
			widthF=(float)viewHeight*(float)(baseWidth)/(float)baseHeight;
		}
		else{
			height=2*viewHeight/3;
			widthF=2*heightF/3;
		}
		updateRects();
		return height;
	}
	
	/**
	 * Example: base 600×800 and viewWidth 750 give height 750 and width 1000, returned as the
	 * vertical extent; unknown base sizes fall back to height being 3/2 of the width.
	 */
	public int fitWidth(int viewWidth) {
		height = viewWidth;
		widthF=viewWidth;
		if(baseWidth>0&&baseHeight>0){
			width = width = viewWidth * baseHeight / baseWidth;
			heightF=(float)((float)viewWidth*(float)baseHeight/(float)(baseWidth));
		}
		else{
			width=3*viewWidth/2;
			heightF=3*widthF/2;
		}
		updateRects();
		return width;
	}
	
	public int getHeight() {
		return width;
	}

	public Rect getBounds() {
		return bounds;
	}

	public RectF getBoundsF(){
		return boundsF;
	}


	public int getWidth() {
		return height;
	}
	
	public float getWidthF() {
		return widthF;
	}

	public int getIndex() {
		return index;
	}


	public int[] getRawPages() {
		return rawPages;
	}
	
	public int[] getLogicalPages() {
		return logicalPages;
	}


	/**
	 * May return null when the page file is absent or its core fails to open.
	 */
	public BitmapRenderer getDocument() {
		return document==null?owner.openPage(index):document;
	}
	
	public Rect getZoomedBounds() {
		return zoomedBounds;
	}

	public RectF getZoomedBoundsF() {
		return zoomedBoundsF;
	}

	/**
	 * True for landscape and square pages, which PdfViewPage shows alone and never pairs.
	 */
	public boolean isSinglePage(){
		return !isPortrait();
	}
	
	public boolean isPortrait()	{
		return baseHeight>baseWidth;
	}

	/**
	 * Zoom at or below 1 is clamped to 1 and copies the unzoomed rects. Example: boundsF
	 * 0,0,750,1000 at zoom 2 gives 0,0,1500,2000, floored into zoomedBounds. The flag stored in
	 * zoomed gates large-tile drawing.
	 */
	public void setZoom(float zoom,boolean flinging) {
		this.zoomed=flinging;
		this.zoom=zoom;
		if(this.zoom<=1){
			this.zoom=1;
			zoomedBounds.set(bounds);
			zoomedBoundsF.set(boundsF);
		}else{

			this.zoomedBoundsF.left=boundsF.left*zoom;
			this.zoomedBoundsF.top=boundsF.top*zoom;
			this.zoomedBoundsF.right=boundsF.right*zoom;
			this.zoomedBoundsF.bottom=boundsF.bottom*zoom;
			this.zoomedBounds.left=(int)Math.floor(zoomedBoundsF.left);
			this.zoomedBounds.top=(int)Math.floor(zoomedBoundsF.top);
			this.zoomedBounds.right=(int)Math.floor(zoomedBoundsF.right);
			this.zoomedBounds.bottom=(int)Math.floor(zoomedBoundsF.bottom);
		}
	}

	public PdfPage(PdfDocument owner, int index, int baseWidth, int baseHeight) {
		this.document=null;
		this.owner=owner;
		this.index=index;
		this.baseWidth=baseWidth;
		this.baseHeight=baseHeight;
		plainPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);
	}
}
