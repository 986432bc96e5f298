/*
 * Presents a document stored as one PDF file per page in a directory as a renderer, with page
 * sizes taken from its PageMap. open must run before page access: it builds one PdfPage per map
 * entry and a four-entry LRU cache of per-page PDFCore renderers. openPage serves those cores,
 * first touching the pages that gotoPage recorded so they stay cached. findPageFile locates each
 * page file, filtered by any flags given to setPagesEnabled.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.File;

import android.util.LruCache;
import render.BitmapRenderer;
import search.TextSearchJob;
import search.TextSearchRequest;

public class PdfDocument implements BitmapRenderer {
	
	private boolean[] pageAvailable;
	private int pageCount;
	private PdfPage[] pages;
	/**
	 * Ring of the last three distinct pages passed to gotoPage; -1 marks an empty slot.
	 */
	private int[]recentPages=new int[]{-1,-1,-1};
	private int recentCursor=0;
	/**
	 * Every core ever created stays here after the LRU cache evicts and closes it, so openPage
	 * reopens the same object.
	 */
	private SparseArray<PDFCore> loadedCores=new SparseArray<PDFCore>();
	
	
	private File file;
	private String path;
	private String pageNameFormat;
	
	public PdfDocument(File dir) throws Exception {
		super();

		this.file=dir;
		this.path =dir.getAbsolutePath();
		// Matches the name PageMap.PageInfo gives a page's PDF: a directory named issue makes page
		// index 0 resolve to issue.1.pdf.
		this.pageNameFormat=this.file.getName()+".%d.pdf";
	}
	
	@Override
	public boolean open() {
		// Any failure, including a missing or malformed PagesMap.json, makes open return false.
		try {
			pageMap=new PageMap(file);
			pageCount=pageMap.getPageCount();
			if(pageCount<=0)
				return false;
			
			pages=new PdfPage[pageCount];
			for(int i=0;i<this.pageCount;i++) {
				PageMap.PageInfo pi=pageMap.getPage(i);
				pages[i]=new PdfPage(this,i,pi.getBox().width(), pi.getBox().height());
			}
			
			// Only capacity evictions close a core here; remove() reports evicted as false, so a
			// core that openPage closes itself after a failed open is not closed twice.
			pageCache=new LruCache<Integer, PDFCore>(4) {
				@Override
				protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
					if(evicted) {
						oldValue.close(false);
					}
				}
			};
			
			return true;
		}catch(Throwable t) {
			
		}
		return false;
	}
	
	
	@Override
	public int getPageCount() {
		return this.pageCount;
	}
	
	@Override
	public void gotoPage(int page) {
		
		boolean found=false;
		// Example: with the ring at {-1,-1,-1} and cursor 0, gotoPage(5) stores 5 in slot 0 and
		// moves the cursor to 1; calling it with 5 again changes nothing.
		for(int i=0;i<recentPages.length;i++) {
			if(recentPages[i]==page) {
				found=true;
			}
		}
		
		// remember the page in the ring of recent pages if it is not there yet
		if(!found) {
			recentPages[recentCursor]=page;
			recentCursor++;
			recentCursor%=recentPages.length;
		}

	}
	
	@Override
	public PdfPage[] getPages() {
		return this.pages;
	}

	
	@Override
	public boolean render(int pageNo, Bitmap dst, int pageWidth,int pageHeight,int patchX, int patchY, int patchWidth, int patchHeight) {
		// Pixels come from the per-page cores that openPage returns, so this entry point always
		// throws.
		throw new IllegalStateException("should not ever get in here..");
	}


	@Override
	public String getPath() {
		return this.path;
	}


	@Override
	public void close(boolean clean) {
		// A clean close leaves the cache, pages and path untouched.
		if(clean)
			return;
		if(pageCache!=null)
			pageCache.evictAll();
		this.pages=null;
		this.path=null;
		this.pageCount=-1;
	}

	@Override
	public File getDirectory() {
		return file;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public PdfPage getPage(int pageIndex) {
		return this.pages==null?null:this.pages[pageIndex];
	}
	
	
	private PageMap pageMap;
	public int getRealPageNumber(int idx) {
		if(idx<0||idx>=pageMap.pageTotal)
			return -1;
		PageMap.PageInfo info=pageMap.getPage(idx);
		return info!=null?info.realPages[0]:-1;
	}
	
	private LruCache<Integer, PDFCore>pageCache;
	
	public synchronized BitmapRenderer openPage(int index){
		
		 // Reading each recent page moves it to the fresh end of the LRU order before the
		 // requested page is added, so it is not the one evicted.
		 for(int i=0;i<recentPages.length;i++) {
				pageCache.get(recentPages[i]);
			}
		 
		 PDFCore core=pageCache.get(index);
		 if(core!=null)
			 return core;
		 core=loadedCores.get(index);
		 
		 if(core==null) {
			 try {
				 File temp=findPageFile(index);
				 if(temp==null)
					 return null;
				 core=new PDFCore(this,temp ,16);
				 loadedCores.put(index, core);
			 }catch(Throwable t) {
				 core=null;
			 }
		 }
		 
		if(core==null)
			return null;
		// The core is cached before open, so a failed open can be undone with remove, which does
		// not trigger the eviction close.
		pageCache.put(index, core);
		if(core.open()) {
			return core;
		}else {
			core.close(false);
			pageCache.remove(index);
			return null;
		}
		
	}
	
	
	public synchronized File findPageFile(int pageIdx) {
		
		 // Until setPagesEnabled is first called, every index counts as available.
		 if(pageAvailable!=null&&!pageAvailable[pageIdx])
			 return null;
		 
		File temp=new File(this.file,String.format(this.pageNameFormat, pageIdx+1));
		if(temp.exists())
			return temp;
		return null;
	}

	 
	/**
	 * The page-by-page download unit of a raw page: its page file's index, or -1 outside the
	 * document.
	 */
	public int getPpdPageIdx(int rawPageIdx) {
		if(pageMap==null||rawPageIdx<0||rawPageIdx>=pageCount)
			return -1;
		return pageMap.getPage(rawPageIdx).getPageNumber()-1;
	}

	/**
	 * True when the page file is there; indices outside the document count as loaded, since
	 * there is nothing to fetch.
	 */
	public boolean isPpdPageLoaded(int ppdPageIdx) {
		if(ppdPageIdx<0||ppdPageIdx>=pageCount)
			return true;
		return findPageFile(ppdPageIdx)!=null;
	}

	public boolean isPageEnabled(int index) {
		if(pageAvailable==null)
			return false;
		if(index<0||index>=pageAvailable.length) {
			return false;
		}
		return pageAvailable[index];
	}
	
	/**
	 * The first call fixes the array length; a later, longer array makes arraycopy throw.
	 */
	public synchronized void setPagesEnabled(boolean[] p) {
		if(pageAvailable==null)
			pageAvailable=new boolean[p.length];
		System.arraycopy(p, 0, pageAvailable, 0, p.length);
	}


	@Override
	public TextSearchJob search(String text, TextSearchRequest req) {
		return null;
	}
	
	@Override
	public boolean hasTextLayer() {
		return false;
	}
}
