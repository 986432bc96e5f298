/*
 * Hosts one PDF page's PdfView and serves as its delegate and render listener. The view only
 * exists after onCreateView, so every method that touches it checks for null first. Most queries
 * forward to the PdfReaderActivity singleton and swallow exceptions, returning a fallback such as
 * false, null, or portrait. The page index and page come from the base class and are fixed in the
 * index constructor. Media is cached in pdfMedia once it has been fetched.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;

import app.res.ItemIds;
import app.res.ViewIds;
import media.PdfMedia;
import pages.PageDelegate;
import pages.PageFragmentBase;

import java.util.List;

/** Fragment shown on each page in Pdf Reader */
public class PdfPageFragment extends PageFragmentBase implements PageDelegate, PageRenderListener {

	/**
	 * Null until onCreateView runs, which is why the invalidate methods and isTileManagerReady
	 * check it before use.
	 */
	PdfView pageView;
	
	@Override
	public boolean isTileManagerReady() {
		// Without a view this reports not ready and cancelCut is never called.
		return pageView != null && pageView.cancelCut();
	}
	
	@Override
	public void invalidateForPage(PageFragmentBase current) {
		if(pageView!=null) {
			// Only pages after the current one are flagged for reset; with current at page 3, page
			// 5 passes true and page 2 passes false.
			pageView.setShouldReset(pageIndex>current.pageIndex);
			pageView.postInvalidate();
		}
	}
	
	@Override
	public void invalidateDelayedForPage(PageFragmentBase current) {
		if(pageView!=null) {
			// current is null on the adapter's first page, which already has its view when the
			// activity was re-created with its fragments.
			pageView.setShouldReset(current!=null&&pageIndex>current.pageIndex);
			pageView.postInvalidate();
			// Two redraws are queued: one now and a second one 1000 ms later.
			pageView.postInvalidateDelayed(1000);
		}
	}
	
	//ask view to refresh after a delay
	@Override
	public void invalidateDelayed(int dt) {
		if(pageView!=null) {
			pageView.postInvalidateDelayed(dt);
		}
	}
	
	public PdfView getPageView() {
		return pageView;
	}
	
	/**
	 * Filled by the index constructor or lazily by getMediaForPage; stays null while no activity
	 * exists.
	 */
	PdfMedia pdfMedia;

	@Override
	public boolean dispatchMediaClick(List<PdfMedia.AnnotationItem> mediaItems) {
		// Any exception from the activity is swallowed and the method falls through to false.
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().onPdfMediaClick(mediaItems);
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public PdfViewPage getCurrentPage() {
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().getCurrentViewPage();
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public PdfViewPage getVisiblePage() {
		PdfViewPage page = null;
		if (PdfReaderActivity.get() != null) {
			// Custom pages are filtered out, so callers get null for them, just as when there is
			// no activity.
			page = PdfReaderActivity.get().getViewPage(pageIndex);
		}
		if (page != null && !page.isCustomPage()) {
			return page;
		}
		return null;
	}

	@Override
	public boolean isCurrentPage() {
		try {
			if (PdfReaderActivity.get() != null) {
				// Compares page references, not their contents.
				return PdfReaderActivity.get().getCurrentViewPage() == page;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	@Override
	public boolean isPortraitOrientation() {
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().isPortrait();
			} 
		} catch (Exception e) {
		}
		// Falls back to portrait when there is no activity or the call throws.
		return true;
	}

	@Override
	public boolean isOverlayVisible() {
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().isOverlayShown();
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void hideOverlay() {
		try {
			if (PdfReaderActivity.get() != null) {
				PdfReaderActivity.get().hideOverlay(true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The returned page is not used here.
		getVisiblePage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootV = inflater.inflate(ItemIds.pdf_page_fragment, container, false);

		// The delegate is set at once so the view can call back into this fragment from its first
		// draw.
		this.pageView = rootV.findViewById(ViewIds.pdfView);
		this.pageView.setDelegate(this);


		//if page after current, or current page, clear after view if invisible, since no need to show it
		if (getCurrentPage() != null && getVisiblePage() != null) {
			// Reset is requested when the current page lies before this one or when this fragment
			// is the current page; both lookups must be non-null.
			pageView.setShouldReset(getCurrentPage().isBefore(getVisiblePage()) || isCurrentPage());
		}

		return rootV;
	}

	@Override
	public boolean dispatchMediaGesture(List<PdfMedia.AnnotationItem> mediaItems, String gestureName) {
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().onPdfMediaGestureEvent(mediaItems, gestureName);
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void showOverlay() {
		try {
			if (PdfReaderActivity.get() != null) {
				PdfReaderActivity.get().showOverlay(true);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public TileManager getTileManager() {
		try {
			if (PdfReaderActivity.get() != null) {
				return PdfReaderActivity.get().getTileManager();
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/** return if pdf browser wants to zoom to 50%
	 */
	@Override
	public boolean is50PercentZoom() {
		try {
			if (PdfReaderActivity.get() != null) {
				// The 50% zoom setting is kept separately for each orientation.
				if(PdfReaderActivity.get().isPortrait())  {
					return PdfReaderActivity.get().getPdfPortrait50Zoom();
				} else {
					return PdfReaderActivity.get().getPdfLandscape50Zoom();
				}
			}

		} catch (Exception e) {
		}
		return false;
	}


	@Override
	public List<PdfMedia.AnnotationItem> getMediaForPage(int pageIndex) {
		if (pdfMedia == null && PdfReaderActivity.get() != null) {
			pdfMedia = PdfReaderActivity.get().getPdfMedia();
		}
		if (pdfMedia == null) {
			return null;
		}
		return pdfMedia.getMediaForPage(pageIndex);
	}

	public PdfPageFragment() {
	}

	/**
	 * The index is stored before getVisiblePage runs because that lookup reads pageIndex.
	 */
	public PdfPageFragment(int index) {
		this.pageIndex = index;

		if (PdfReaderActivity.get() != null) {
			pdfMedia = PdfReaderActivity.get().getPdfMedia();
		}
		page = getVisiblePage();
	}

	@Override
	public void onRendered(TileManager.Tile t, boolean got4all) {
	}

}
