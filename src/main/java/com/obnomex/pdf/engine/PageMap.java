/*
 * Reads a document directory's PagesMap.json into one PageInfo per entry, and builds that same
 * JSON from the sizes of PdfPage objects. The constructor creates a cache subfolder, then parses
 * entries keyed "1" to "n". Each PageInfo resolves its own per-page PDF and PNG file from its page
 * number. tryEnable on a PageInfo writes into the outer pageEnabled array and lastEnabledIndex,
 * which getEnabledFlags exposes.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.LicenceTextLoader;

import java.io.File;

import org.json.JSONObject;

public class PageMap {

	protected PageInfo[]pages;
	protected File documentDir;
	protected File cacheDir;
	protected int pageTotal=0;
	/**
	 * One flag per entry, false until that entry's tryEnable succeeds; getEnabledFlags hands out
	 * this array itself.
	 */
	protected boolean[] pageEnabled;
	protected int lastEnabledIndex;


	/**
	 * Scans for the JSON PageNumber rather than the array index, and returns null when no entry
	 * has that number.
	 */
	public PageInfo findPageByNumber(int pageNumber){
		for(int i=0;i<pages.length;i++){
			if(pages[i].pageNumber==pageNumber)
				return pages[i];
		}
		return null;
	}
	
	
	public PageMap(File dir)throws Exception {
		super();
		
		this.documentDir=dir;   
		cacheDir=new File(documentDir,"cache/");
		if(!cacheDir.exists())
			cacheDir.mkdir();
		
		this.parsePages(dir.getName(), LicenceTextLoader.readText(new File(dir, "PagesMap.json")));
	}

	/**
	 * Example: a portrait page then a landscape one give RealPageNumber 1, then 2 with
	 * SecondPageNumber 3, so a following page starts at 4. Any failure returns null instead of a
	 * partial object.
	 */
	public static JSONObject buildPagesJson(PdfPage[] p){
		JSONObject json=null;
		int realPageNumber=1;
		try{

			json = new JSONObject();
			for(int i = 0; i < p.length; i++){
				boolean doublePage = p[i].baseWidth > p[i].baseHeight;
				JSONObject pageInfo = new JSONObject();
				pageInfo.put("PageNumber", i + 1);
				pageInfo.put("RealPageNumber", realPageNumber++);
				pageInfo.put("DoublePage", doublePage);
				// Written as "{{0, 0}, {W,H}}", the form that PageInfo's constructor strips back
				// to four integers.
				pageInfo.put("Box", "{{0, 0}, {" + p[i].baseWidth + "," + p[i].baseHeight +"}}");
				if(doublePage)
					pageInfo.put("SecondPageNumber", realPageNumber++);
				json.put(Integer.toString(i + 1), pageInfo);
			}
		}catch(Throwable t){
			t.printStackTrace();
			json = null;
		}
		return json;
	}
	
	private void parsePages(String documentName,String json) throws Exception {
		JSONObject root=new JSONObject(json);
		// Entries must be keyed "1" up to the entry count with no gaps; a missing key makes
		// getJSONObject throw, and the constructor fails.
		pageTotal=root.length();
		pageEnabled=new boolean[pageTotal];
		pages=new PageInfo[pageTotal];
		for(int i=0;i<pageTotal;i++) {
			pages[i]=new PageInfo(i, documentName, root.getJSONObject(Integer.toString(i+1)));
		}
	}
	
	public class PageInfo{
		
		protected int index;
		protected int pageNumber;
		protected boolean doublePage;
		protected Rect box;
		protected int realPages[];
		
		protected String namePrefix;
		protected File pdfFile;
		protected File pngFile;
		
		protected boolean ready=false;
		
		public PageInfo(int index,String namePrefix,JSONObject page) throws Exception {
			this.namePrefix=namePrefix;
			this.index=index;
			this.pageNumber=page.getInt("PageNumber");
			
			this.pdfFile = new File(documentDir, String.format("%1$s.%2$s.pdf",namePrefix,pageNumber));
			this.pngFile = new File(documentDir, String.format("Page_%1$s.png",pageNumber));
			
			// A double page spans two consecutive real pages, which matches the SecondPageNumber
			// that buildPagesJson writes.
			int realPage=page.getInt("RealPageNumber");
			realPages=new int[(doublePage=page.getBoolean("DoublePage"))?2:1];
				if(doublePage){
					realPages[0]=realPage;
					realPages[1]=realPage+1;
				}
				else{
					realPages[0] = realPage;
				}
			
			// Spaces and braces are removed, so "{{0, 0}, {600,800}}" becomes "0,0,600,800", read
			// as left, top, right, bottom.
			String boxString=page.getString("Box")
					.replace(" ", "")
					.replace("{", "")
					.replace("}", "");
			String[] boxDims=boxString.split(",");
			box=new Rect(Integer.parseInt(boxDims[0]),
				Integer.parseInt(boxDims[1]),
				Integer.parseInt(boxDims[2]),
				Integer.parseInt(boxDims[3]));
		}
		
		public Rect getBox() {
			return box;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}

		public int getDisplayNumber(){
			return pageNumber;
		}

		public boolean isReady() {
			return ready;
		}
		
		/**
		 * Without the PDF, ready keeps its previous value. With a PNG present, readiness depends
		 * on moving it into the cache as "<pageNumber-1>.thumb" (page 3 gives 2.thumb); once it is
		 * moved, a later call finds no PNG and becomes ready.
		 */
		public boolean tryEnable() {
			if(pdfFile.exists() ){
				if(this.pngFile.exists())
					ready=this.pngFile.renameTo(new File(cacheDir,String.format("%1$s.thumb", (pageNumber-1))));
				else
					ready=true;
			}
			pageEnabled[index] = ready;
			if(ready){
				lastEnabledIndex = index;
			}
			return ready;
		}
	}


	public PageInfo getPage(int pageIndex){
		return pages[pageIndex];
	}
	
	public int getPageCount() {
		return pageTotal;
	}
	
	public boolean[] getEnabledFlags() {
		return pageEnabled;
	}
}
