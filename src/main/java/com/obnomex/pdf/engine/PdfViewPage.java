/*
 * Lays out and draws one view slot: either a single PdfPage or two portrait pages side by side as
 * a spread. Each constructor assigns logical page indices and 1-based numbers and pushes them into
 * the member pages. Callers size the slot with layoutForHeight or layoutForWidth, then call
 * setZoom, which forwards the zoom to the pages before scaling the slot's own rects. draw and the
 * hit tests depend on the zoomed page bounds from that step, and look up interactive objects and
 * media per page index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.pdf.interactive.android.InteractiveObjectManager;
import app.interactive.InteractiveObject;
import media.PdfMedia;
import media.PdfMedia.AnnotationItem;
import pages.PageDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PdfViewPage {
	
	/**
	 * Always set; rightPage is set only by the two-page constructor and marks a spread.
	 */
	protected PdfPage leftPage=null; 
	protected PdfPage rightPage=null;
	protected Rect bounds = new Rect();
	protected RectF boundsF = new RectF();
	protected float zoom = 1;
	protected Rect zoomedBounds = new Rect();
    protected RectF zoomedBoundsF = new RectF();
	
	protected int pageWidth;
	protected int viewHeight;
	
	private boolean customPage =false;
	private int[] logicalPageIdx;
	private int[] logicalPageNo;
	private int[] rawPageIdx;
	
	/**
	 * numPages is the first logical index this slot takes. Example: a landscape page with numPages
	 * 4 takes indices {4,5} and numbers {5,6}; a portrait one takes only 4, numbered 5.
	 */
	public PdfViewPage(PdfPage lp, int numPages) {
		super();
		leftPage=lp;
		if(lp.isPortrait()){
			logicalPageIdx=new int[]{numPages};
			logicalPageNo=new int[]{numPages+1};

			rawPageIdx=new int[]{leftPage.getIndex()};

		}
		else {
			logicalPageIdx = new int[]{numPages, numPages + 1};

			logicalPageNo = new int[]{numPages + 1,numPages + 2};
			
			rawPageIdx=new int[]{leftPage.getIndex()};
		}
		
		leftPage.setLogicalPages(logicalPageNo);
		// The page's raw pages receive the logical indices, not its own index.
		leftPage.setRawPages(logicalPageIdx);
	}
	
	public void draw(Canvas canvas, PdfView view,boolean scrolling,boolean preferQuality) {
		if(rightPage==null) {
			leftPage.draw(canvas,view,scrolling,scrolling,preferQuality);
			InteractiveObjectManager.PageObjects pageObjects = InteractiveObjectManager.getInstance().getPageObjects(leftPage.getIndex());
			if(pageObjects != null) {
				// Objects are repositioned against the page's current zoomed size on every frame,
				// since zoom can change between frames.
				pageObjects.offsetObjects(leftPage.getZoomedBounds().width(), leftPage.getZoomedBounds().height());
				pageObjects.draw(canvas,view,scrolling,scrolling,preferQuality);
			}
		}
		else {
			canvas.save();
			leftPage.draw(canvas,view,scrolling,scrolling,preferQuality);
			InteractiveObjectManager.PageObjects pageObjects = InteractiveObjectManager.getInstance().getPageObjects(leftPage.getIndex());
			if(pageObjects != null) {
				pageObjects.offsetObjects(leftPage.getZoomedBounds().width(), leftPage.getZoomedBounds().height());
				pageObjects.draw(canvas,view,scrolling,scrolling,preferQuality);
			}
			// The right page paints offset by the left page's zoomed width; save and restore keep
			// that shift out of later drawing.
			canvas.translate(leftPage.getZoomedBounds().width(), 0);
			rightPage.draw(canvas,view,scrolling,scrolling,preferQuality);
			pageObjects = InteractiveObjectManager.getInstance().getPageObjects(rightPage.getIndex());
			if(pageObjects != null) {
				pageObjects.offsetObjects(rightPage.getZoomedBounds().width(), rightPage.getZoomedBounds().height());
				pageObjects.draw(canvas,view,scrolling,scrolling,preferQuality);
			}
			canvas.restore();
		}
	}

	public int layoutForHeight(int viewHeight) {
		this.viewHeight = viewHeight;		
		if(this.rightPage==null) {
			pageWidth=leftPage.fitHeight(this.viewHeight);
			bounds.set(leftPage.getBounds());
			boundsF.set(leftPage.getBoundsF());
			boundsF.width();
			boundsF.height();
		}else {
			// A spread is as wide as both fitted pages together; boundsF takes the taller of the
			// two float heights.
			pageWidth = leftPage.fitHeight(this.viewHeight) + rightPage.fitHeight(this.viewHeight);
			bounds.set(0,0, pageWidth,this.viewHeight);
			boundsF.set(0,0, leftPage.getBoundsF().width()+rightPage.getBoundsF().width(),
					Math.max(leftPage.getBoundsF().height(), rightPage.getBoundsF().height()));
			
			
			boundsF.width();
			boundsF.height();
		}
		return pageWidth;
	}

	public int layoutForWidth(int viewWidth,boolean doubleSpread) {
		// A landscape page gets twice the width when a double spread is requested, so it fills the
		// space of two portrait pages.
		if(leftPage.isSinglePage()){
			if(doubleSpread)
				viewWidth+=viewWidth;
		}
		if(this.rightPage==null) {
			pageWidth=viewWidth;
			viewHeight=leftPage.fitWidth(viewWidth);
			boundsF.set(leftPage.getBoundsF());
			bounds.set(leftPage.getBounds());
			boundsF.width();
			boundsF.height();
		}else {
			pageWidth=viewWidth;
			// Shadows the field: each page gets half the slot, so 1200 gives 600 each, while
			// bounds below still uses the full width.
			int pageWidth=viewWidth>>1;
			viewHeight=Math.max(leftPage.fitWidth(pageWidth),rightPage.fitWidth(pageWidth));
			bounds.set(0,0, this.pageWidth,viewHeight)
			;
			boundsF.set(0,0, leftPage.getBoundsF().width()+rightPage.getBoundsF().width(),
					Math.max(leftPage.getBoundsF().height(), rightPage.getBoundsF().height()));
			
			
			boundsF.width();
			boundsF.height();
		}
		return viewHeight;
	}
	
	public RectF getBoundsF(){
		return boundsF;
	}
	
	public int[] getLogicalPageIdx() {
		return logicalPageIdx;
	}
	public int[] getLogicalPageNo() {
		return logicalPageNo;
	}
	/**
	 * Converts the last logical index to its 1-based number.
	 */
	public int getLastLogicalPage() {
		return getLogicalPageIdx()[getLogicalPageIdx().length-1]+1;
	}
	public int[] getRawPageIdx() {
		return rawPageIdx;
	}

	/**
	 * Divides an offset by the left page's unzoomed width, doubling it first for landscape pages.
	 * Example: 300 on a landscape page of widthF 1500 gives 0.4.
	 */
	public float toPageUnits(float offset) {
		float fx = offset;
		if(leftPage.isSinglePage()) {
			fx*=2;
			fx/=leftPage.getWidthF();
		}else {
			fx/=leftPage.getWidthF();
		}
		return fx;
	}

	public List<InteractiveObject> getFormFields(PageDelegate pd, float x, float y) {
		getRawPageIdx();
		
		List<InteractiveObject> fields = new ArrayList<>();
		// Both pages are queried with the same x and y, with no shift for the right page.
		InteractiveObjectManager.PageObjects pageObjects = InteractiveObjectManager.getInstance().getPageObjects(leftPage.getIndex());
		if(pageObjects != null) {
			fields.addAll(pageObjects.findCrosswordAt(x,y)); 
		}
		
		if(rightPage == null)
			return fields;
		
		pageObjects = InteractiveObjectManager.getInstance().getPageObjects(rightPage.getIndex());
		if(pageObjects != null) {
			fields.addAll(pageObjects.findCrosswordAt(x,y)); 
		}
		
		return fields;
	}

	/**
	 * Only media of the second raw index shift x left by the left page's zoomed width; a
	 * single-page slot has one raw index and checks one list.
	 */
	public List<AnnotationItem> getItemsAt(PageDelegate pd, float unscaledSourceX, float y) {
		int[] lps = getRawPageIdx();
		
		List<AnnotationItem> source = new ArrayList<AnnotationItem>();
		
		List<AnnotationItem> annFirst = pd.getMediaForPage(lps[0]);
		if(annFirst != null)
			for(int i = 0; i < annFirst.size(); i++) {
				AnnotationItem ani = annFirst.get(i);
				if(ani.getRect().contains(unscaledSourceX,y))
					source.add(ani);
			}
		
		
		List<AnnotationItem> annSecond = lps.length > 1 ? pd.getMediaForPage(lps[1]): null;
		if(annSecond != null)
			for(int i = 0; i < annSecond.size(); i++) {
				AnnotationItem ani = annSecond.get(i);
				if(ani.getRect().contains(unscaledSourceX - leftPage.getZoomedBoundsF().width(),y))
					source.add(ani);
			}
		
		
		if(source.isEmpty())
			return source;
		
		// Hits are ordered by PdfMedia.ZORDER.
		Collections.sort(source,PdfMedia.ZORDER);
		
		return source;
	}

	/**
	 * True when this slot's last logical index comes before the other slot's first.
	 */
	public boolean isBefore(PdfViewPage oldItem) {
		return this.logicalPageIdx[this.logicalPageIdx.length-1]<oldItem.logicalPageIdx[0];
	}
	
	
	public boolean isCustomPage() {
		return customPage;
	}

	public void setZoom(float zoom,boolean zoomed) {
		this.zoom=zoom;
		if(leftPage!=null)
			leftPage.setZoom(zoom, zoomed);
		if(rightPage!=null)
			rightPage.setZoom(zoom, zoomed);
		// Unlike PdfPage, a zoom below 1 is kept in this.zoom, though the rects are copied
		// unscaled; the int casts below truncate the scaled values.
		if(this.zoom<=1){
			zoomedBounds.set(bounds);
			zoomedBoundsF.set(boundsF);
		}else{
			zoomedBoundsF.left=boundsF.left*this.zoom;
			zoomedBoundsF.top=boundsF.top*this.zoom;
			zoomedBoundsF.right=boundsF.right*this.zoom;
			zoomedBoundsF.bottom=boundsF.bottom*this.zoom;
			zoomedBounds.left=(int)zoomedBoundsF.left;
			zoomedBounds.top=(int)zoomedBoundsF.top;
			zoomedBounds.right=(int)zoomedBoundsF.right;
			zoomedBounds.bottom=(int)zoomedBoundsF.bottom;
		}
	}
	
	public PdfViewPage(PdfPage left, PdfPage right, int logicalIdx) {
		super();
		// Both pages must be portrait; a landscape page already takes two logical pages by itself.
		if(left.isSinglePage()||right.isSinglePage()) {
			throw new IllegalArgumentException();
		}
		
		leftPage=left;
		rightPage=right;
		
		// Example: logicalIdx 6 gives indices {6,7} and numbers {7,8}, and each page receives its
		// one entry.
		logicalPageIdx=new int[]{logicalIdx,logicalIdx+1};
		logicalPageNo=new int[]{logicalIdx+1,logicalIdx+2};
		
		rawPageIdx=new int[]{left.getIndex(),rightPage.getIndex()};
		
		
		
		leftPage.setLogicalPages(new int[]{logicalPageNo[0]});
		rightPage.setLogicalPages(new int[]{logicalPageNo[1]});
		
		leftPage.setRawPages(new int[]{logicalPageIdx[0]});
		rightPage.setRawPages(new int[]{logicalPageIdx[1]});
	}

	@Override
	public String toString() {
		return "PdfViewPage [mIsCustomPage=" + customPage + ", mLogicalPageIdx=" + Arrays.toString(logicalPageIdx)
				+ ", mLogicalPageNo=" + Arrays.toString(logicalPageNo) + ", mRawPageIdx=" + Arrays.toString(rawPageIdx)
				+ "]";
	}

	

}
