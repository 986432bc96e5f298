/*
 * Holds one cloud-synced bookmark: a page, cutout, article or media item, with its timestamps,
 * platform and optional cloud key-value and file records. setType maps the textual type to an
 * ItemType. toJSONObject serializes the fields under cb-prefixed keys. writeContentToFile saves
 * attached content, a Bitmap as PNG and anything else as UTF-8 text. The constructor is protected,
 * so instances come from this package or subclasses.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKeyValue;

import types.ItemTypes;
import app.brivetor.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements ItemTypes {
	
	/* Orders bookmarks by timestamp, newest first */
	public static Comparator<CloudBookmark> getTimestampComparator() {
		return new Comparator<CloudBookmark>() {
			@Override
			public int compare(CloudBookmark lhs, CloudBookmark rhs) {
				// Example: lhs 100 and rhs 200 give res 100, so the result is 1 and lhs sorts
				// after the newer rhs; the long difference is reduced to its sign instead of being
				// cast to int.
				long res = rhs.timestamp - lhs.timestamp;
				if( res > 0 )
					return 1;
				else if( res < 0 )
					return -1;
				else
					return 0;
			}
		};
	}

	/**
	 * Either a Bitmap or any object whose toString is written as text; it is set to null after a
	 * Bitmap is saved.
	 */
	protected Object content;
	protected String platform;
	protected int pdfId;
	protected int pdfGroupId;
	protected String articleId;
	protected int rawPageNo;
	protected String type;
	protected ItemType bookmarkType;
	protected long timestamp;
	protected Date releaseDate;
	protected boolean requirePdf;
	protected Issue downloadTask;
	protected CloudKeyValue cloudKv;
	protected CloudFile cloudFile;
	
	protected CloudBookmark() {
	}
	
	@Override
	public int getPdfId() {
		return this.pdfId;
	}
	
	public void remove() {
		CloudBookmarkManager.get().removeBookmark(this);
	}

	public String getArticleId() {
		return this.articleId;
	}
	
	public CloudFile getCloudFile() {
		return this.cloudFile;
	}

	public CloudKeyValue getCloudKeyValue() {
		return this.cloudKv;
	}
	
	public Issue getIssue() {
		return this.downloadTask;
	}

	public ItemType getBookmarkType() {
		return this.bookmarkType;
	}

	/**
	 * Counts as downloaded only when the issue's storage state equals 3; with no download task the
	 * answer is false.
	 */
	public boolean isIssueDownloaded() {
		if( this.downloadTask == null )
			return false;

		return this.downloadTask.getStorage().getState() == 3;
	}

	public boolean writeContentToFile(String filePath) {
		if( this.content == null )
			return false;

		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(filePath);
			fileOutputStream = new FileOutputStream(file);
			if( this.content instanceof Bitmap ){
				// When compress returns false the method returns false and keeps the bitmap; on
				// success the reference is dropped, so a later call finds no content and returns
				// false.
				if( !((Bitmap) this.content).compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream) )
					return false;
				this.content = null;
			} else {
				OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "utf-8");
				writer.write(this.content.toString());
				// The flush is needed because only the underlying file stream is closed in
				// finally, so text still buffered in the writer would otherwise be lost.
				writer.flush();
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			if( fileOutputStream != null ){
				try {
					fileOutputStream.close();
				} catch (Throwable t) { 
				}
			}
		}
	}
	
	public void setContent(Object content) {
		this.content = content;
	}
	
	/**
	 * Matching ignores case; an unrecognised string keeps the previous bookmarkType, and a null
	 * type throws.
	 */
	void setType(String type) {
		this.type = type;
		if (this.type.equalsIgnoreCase("bookmark")) {
			this.bookmarkType = ItemType.BOOKMARK;

		} else if (this.type.equalsIgnoreCase("cut_out")) {
			this.bookmarkType = ItemType.CUTOUT;

		} else if (this.type.equalsIgnoreCase("text_cut")) {
			this.bookmarkType = ItemType.TEXTCUT;

		} else if (this.type.equalsIgnoreCase("text_article")) {
			this.bookmarkType = ItemType.TEXT_ARTICLE;

		} else if (this.type.equalsIgnoreCase("av_bookmark")) {
			this.bookmarkType = ItemType.AV_BOOKMARK;

		} else if (this.type.equalsIgnoreCase("epub_bookmark")) {
			this.bookmarkType = ItemType.EPUB_BOOKMARK;
		}
	}

	public JSONObject toJSONObject() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("cbType", this.type);
			json.put("cbPdfId", this.pdfId);
			json.put("cbArticleId", this.articleId);
			json.put("cbPdfGroupId", this.pdfGroupId);
			json.put("cbRawPageNo", this.rawPageNo);
			json.put("cbRequirePdf", this.requirePdf);
			json.put("cbTimestamp", this.timestamp);
			// Any failure while building, such as a null releaseDate, returns an empty object
			// rather than a partly filled one.
			json.put("cbReleaseDate", this.releaseDate.getTime());
			json.put("cbPlatform", this.platform);

			if( this.cloudKv != null )
				json.put("cbCloudKV", this.cloudKv.toJSONObject());

			if( this.cloudFile != null )
				json.put("cbCloudFile", this.cloudFile.toJSONObject());

		} catch (Throwable t) {
			t.printStackTrace();
			return new JSONObject();
		}
		return json;
	}
}
