/*
 * Keeps reader bookmarks, AV bookmarks, custom key-value bookmarks and the last read page in the
 * cloud store reached through CloudManager. init() builds one static instance through a
 * replaceable BookmarkFactory: a cloud listener in the main process, a service-bound instance
 * elsewhere. Read methods turn the store's key-values and cloud files into CloudBookmark objects
 * through the factory, filter them and sort them by timestamp. Write methods create key-values
 * under formatted keys or mark them deleted. Most methods do nothing, or return an empty result,
 * until CloudManager is initialized, and uiEvent turns cloud manager events into
 * EV_CLOUD_BOOKMARKS_UPDATED.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKeyValue;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudSyncEvent;
import com.obnomex.p4p.core.App;
import types.ItemTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarkManager implements EventListener {
	public final static String TAG = "P4PLib2";

	/**
	 * The first argument is the pdf id and the second the one-based page number, so pdf 12 at
	 * zero-based page index 122 gives the key "bmp_12_123".
	 */
	public final static String BOOKMARK_KEY_FORMAT = "bmp_%1$s_%2$s"; // 12_123
	public final static String BOOKMARK_KEY_PREFFIX = "bmp_";

	/**
	 * The stored value is the one-based page number as a decimal string, written by
	 * setLastReadPage and read back by getLastReadRawPageIdx.
	 */
	public static final String LAST_READ_PAGE_KEY_FORMAT = "lrp_%1$s";
	public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
	public static final String LAST_READ_PDF_KEY = "lrpdf";  //lastreadpdf

	/**
	 * The arguments are pdf id, feature id and description, so pdf 9, feature 5 and description
	 * "x" give "av_9_5_x".
	 */
	public final static String AV_BOOKMARK_KEY_FORMAT = "av_%1$s_%2$s_%3$s";
	public final static String AV_BOOKMARK_KEY_PREFFIX = "av_";

	/**
	 * Used by init() and by every conversion from key-value or file. setFactory only changes the
	 * singleton's kind if init() runs after it.
	 */
	private static BookmarkFactory mFactory = new BookmarkFactory();
	/**
	 * Stays null until init() runs, so get() returns null before that.
	 */
	private static CloudBookmarkManager mSingleton;
	public final static String EV_CLOUD_BOOKMARKS_UPDATED = "evCloudBookmarksUpdated";

	public final static String KEY_REQUIRE_PDF = "cbRequirePdf";
	public final static String KEY_ISSUE_ID = "cbPdfId";
	public final static String KEY_GROUP_ID = "cbPdfGroupId";
	public final static String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
	public final static String KEY_RELEASE_DATE = "cbReleaseDate";
	public final static String KEY_PLATFORM = "cbPlatform";
	public final static String KEY_TIMESTAMP = "cbTimestamp";
	public final static String KEY_TYPE = "cbType";
	public final static String KEY_ARTICLE_ID = "cbArticleId";

	public final static String KEY_CLOUD_FILE = "cbCloudFile";
	public final static String KEY_CLOUDKV = "cbCloudKV";

	/**
	 * These are names of metadata entries on cloud files. getBookmarksForPdf reads "Issueid" and
	 * uiEvent reads "Type".
	 */
	public static final String META_KEY_REQUIRE_PDF = "Requireissue";
	public final static String META_KEY_ISSUE_ID = "Issueid";
	public final static String META_KEY_PAGE_ID = "Pageid";
	public final static String META_KEY_GROUP_ID = "Groupid";
	public final static String META_KEY_PLATFORM = "Platform";
	public final static String META_KEY_ARTICLE_ID = "Articleid";
	public final static String META_KEY_TIMESTAMP = "Timestamp";
	public final static String META_KEY_TYPE = "Type";

	/**
	 * Instances come from the factory methods called in init(), not from outside callers.
	 */
	protected CloudBookmarkManager() {
	}

	public static CloudBookmarkManager get() {
		return mSingleton;
	}

	public static BookmarkFactory getFactory() {
		return mFactory;
	}

	public static void init() {
		App app = App.getInstance();
		// The old instance is shut down before it is replaced, so a service-bound instance
		// releases its connection first.
		if (mSingleton != null) {
			mSingleton.shutdown();
		}
		// The outcome of isMainProcess() decides whether the singleton is a cloud listener or bound
		// to the cloud service.
		if (App.getInstance().isMainProcess()) {
			mSingleton = mFactory.createCloudListener(app);
		} else {
			mSingleton = mFactory.bindCloudService(app);
		}
	}

	public static void setFactory(BookmarkFactory factory) {
		mFactory = factory;
	}

	/**
	 * Fuegt ein Bookmarks der CloudApi und damit der Cloud hinzu.
	 * 
	 * @return true wenn cloudkv oder cloudfile nicht NULL
	 */
	public boolean addBookmark(CloudBookmark bookmark) {
		// A bookmark that carries both a cloud file and a key-value is handed to the store in both
		// forms. The result is false when the store is not ready or the bookmark carries neither.
		if (!CloudManager.isInitialized())
			return false;
		boolean ok = false;
		if (bookmark.getCloudFile() != null) {
			CloudManager.getInstance().addFile(bookmark.getCloudFile());
			ok = true;
		}
		if (bookmark.getCloudKeyValue() != null) {
			CloudManager.getInstance().putKeyValue(bookmark.getCloudKeyValue());
			ok = true;
		}
		return ok;
	}

	protected void fireBookmarksUpdatedEvent() {
		EventPoster.post(EV_CLOUD_BOOKMARKS_UPDATED, this);
	}

	/**
	 * Key-values are scanned first and files second, both through the same filter. With
	 * finishedOnly set, a bookmark is kept only if its issue is downloaded.
	 */
	public List<CloudBookmark> getAllBookmarks(boolean finishedOnly) {
		List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
		if (!CloudManager.isInitialized())
			return bookmarks;
		try {
			CloudBookmark bm = null;
			for (CloudKeyValue kv : CloudManager.getInstance().getKeyValueList()) {
				bm = mFactory.fromKeyValue(kv);
				// Entries the factory cannot turn into a bookmark, or whose issue is missing or has no
				// file name, are left out.
				if (bm != null && bm.getIssue() != null && bm.getIssue().getFileName() != null) {
					if (finishedOnly) {
						if (bm.isIssueDownloaded())
							bookmarks.add(bm);
					} else {
						bookmarks.add(bm);
					}
				}
			}
			for (CloudFile file : CloudManager.getInstance().getFileList()) {
				bm = mFactory.fromCloudFile(file);
				if (bm != null && bm.getIssue() != null && bm.getIssue().getFileName() != null) {
					if (finishedOnly) {
						if (bm.isIssueDownloaded())
							bookmarks.add(bm);
					} else {
						bookmarks.add(bm);
					}
				}
			}

			// Sorting by timestamp mixes key-value and file bookmarks into one order, so the scan
			// order above does not show in the result.
			if (bookmarks.size() > 1)
				Collections.sort(bookmarks, CloudBookmark.getTimestampComparator());
		} catch (Throwable t) {
			// Any failure is printed and the bookmarks collected before it are still returned. The
			// caller gets a partial list rather than an exception.
			t.printStackTrace();
		}
		return bookmarks;
	}

	/**
	 * The key-value store is consulted first. If a key-value with this id exists, its factory
	 * result is returned even when it is null, and no cloud file with the same id is looked up.
	 */
	public CloudBookmark getBookmarkById(String id) {
		if (!CloudManager.isInitialized())
			return null;
		try {
			CloudKeyValue kv = CloudManager.getInstance().getKeyValue(id);
			if (kv != null) {
				return mFactory.fromKeyValue(kv);
			} else {
				CloudFile file = CloudManager.getInstance().getFile(id);
				if (file != null)
					return mFactory.fromCloudFile(file);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Groups the output of getAllBookmarks by pdf id. Because the input is already sorted, each
	 * list keeps timestamp order, and pdfs with no bookmark get no entry.
	 */
	public SparseArray<List<CloudBookmark>> getBookmarksByPdf(boolean finishedOnly) {
		SparseArray<List<CloudBookmark>> ret = new SparseArray<List<CloudBookmark>>();
		List<CloudBookmark> l;
		for (CloudBookmark b : getAllBookmarks(finishedOnly)) {
			l = ret.get(b.getPdfId());
			if (l == null) {
				l = new ArrayList<CloudBookmark>();
				ret.put(b.getPdfId(), l);
			}
			l.add(b);
		}
		return ret;
	}

	/**
	 * Liefert alle Bookmarks einer PDF
	 * 
	 * @param id - die PdfId
	 * @return
	 */
	public List<CloudBookmark> getBookmarksForPdf(int id) {
		List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
		if (!CloudManager.isInitialized())
			return bookmarks;
		try {

			String sKeyPdfPrefix = Integer.toString(id);
			String prefix = BOOKMARK_KEY_PREFFIX + sKeyPdfPrefix + "_";
			CloudBookmark bm;
			for (CloudKeyValue kv : CloudManager.getInstance().getKeyValueList()) {
				// The prefix is "bmp_" followed by the id and a "_" separator. Id 12 gives
				// the prefix "bmp_12_".
				if (kv.getKey().startsWith(prefix)) {
					bm = mFactory.fromKeyValue(kv);
					if (bm != null && bm.getIssue() != null && bm.getIssue().getFileName() != null) {
						bookmarks.add(bm);
					}
				} else if (kv.getKey().startsWith(AV_BOOKMARK_KEY_PREFFIX) && kv.getKey().contains("_" + sKeyPdfPrefix + "_")) {
					bm = mFactory.fromKeyValue(kv);
					if (bm != null && bm.getPdfId() == id && bm.getIssue() != null && bm.getIssue().getFileName() != null) {
						bookmarks.add(bm);
					}
				}
			}
			for (CloudFile file : CloudManager.getInstance().getFileList()) {
				// Files match through their "Issueid" metadata as a string. A file without that
				// entry compares as "-1", so it only matches id -1.
				if (sKeyPdfPrefix.equals(file.getMeta(META_KEY_ISSUE_ID, "-1"))) {
					bm = mFactory.fromCloudFile(file);
					if (bm != null && bm.getIssue() != null && bm.getIssue().getFileName() != null) {
						bookmarks.add(bm);
					}
				}
			}
			if (bookmarks.size() > 1)
				Collections.sort(bookmarks, CloudBookmark.getTimestampComparator());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return bookmarks;
	}

	/**
	 * Liefert alle CustomKV Eintraege, deren Key mit dem angegebenen Praefix beginnt.
	 * 
	 * @param customKVPattern - Praefix des Keys
	 * @return
	 */
	public List<CloudKeyValue> getCustomKVBookmarks(String customKVPattern) {
		List<CloudKeyValue> bookmarks = new ArrayList<CloudKeyValue>();
		if (!CloudManager.isInitialized())
			return bookmarks;
		try {
			for (CloudKeyValue kv : CloudManager.getInstance().getKeyValueList()) {
				// Matching is by plain key prefix. The raw entries are returned without conversion
				// through the factory and without a look at their deleted flag.
				if (kv != null && kv.getKey().startsWith(customKVPattern)) {
					bookmarks.add(kv);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "getCustomKVBookmarks", t);
		}
		return bookmarks;
	}

	/**
	 * Liefert die letzte gelesene Seite (Zaehlung beginnt bei 0). Wird ueber Cloud getrackt.
	 * 
	 * @param issueId - die PdfId
	 * @return -1 wenn nie, 0 bei Fehler, sonst der Seitenindex
	 */
	public int getLastReadRawPageIdx(int issueId) {
		// An uninitialized store gives 0, the same value as a read error, while -1 means no entry
		// exists.
		if (!CloudManager.isInitialized())
			return 0;
		try {
			String key = String.format(LAST_READ_PAGE_KEY_FORMAT, issueId);
			CloudKeyValue cloudKv = CloudManager.getInstance().getKeyValue(key);
			// Letzte Seite nie gesehen.
			if (cloudKv == null)
				return -1;

			// The stored one-based page becomes zero-based, so a value of "5" returns 4. A
			// non-numeric value throws, is logged and gives 0.
			return Integer.parseInt(cloudKv.getValue()) - 1;
		} catch (Throwable t) {
			Log.e(CloudBookmarkManager.TAG, "getLastReadPage", t);
		}
		return 0;
	}

	/**
	 * Prueft, ob ein Artikel-Bookmark fuer die Ausgabe existiert.
	 * 
	 * @param issueId
	 * @param articleId
	 * @return
	 */
	public boolean hasArticleBookmark(int issueId, String articleId) {
		// All bookmarks are scanned, including those whose issue is not downloaded, and a bookmark
		// must match both the pdf id and the article id.
		List<CloudBookmark> all = getAllBookmarks(false);
		if (all == null)
			return false;
		for (int x = 0; x < all.size(); x++) {
			CloudBookmark curBm = all.get(x);
			if (curBm.getBookmarkType() == ItemTypes.ItemType.TEXT_ARTICLE) {
				if (curBm.getPdfId() == issueId && curBm.getArticleId().equals(articleId))
					return true;
			}
		}
		return false;
	}

	/**
	 * Prueft, ob ein AV-Bookmark existiert und nicht geloescht ist.
	 * 
	 * @param pdfId
	 * @param featureId
	 * @param description
	 * @return
	 */
	public boolean hasAvBookmark(int pdfId, int featureId, String description) {
		if (!CloudManager.isInitialized())
			return false;
		boolean hasBookmark = false;
		try {
			// The key is built exactly as in setAvBookmark, so the lookup hits the same entry. An
			// entry marked deleted counts as absent.
			String key = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, featureId, description);
			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(key);
			if (cloudKV != null && !cloudKV.isDeleted())
				hasBookmark = true;
		} catch (Throwable t) {
			Log.e(TAG, "hasAvBookmark", t);
		}

		return hasBookmark;
	}


	/**
	 * Checkt ob eine Raw-seite bookmarked ist.
	 * 
	 * @param pdfId - issueId
	 * @param pageIdxZb - die PageId ZaehlungBeginntBei0
	 * @return
	 */
	public boolean hasBookmark(int pdfId, int pageIdxZb) {
		if (!CloudManager.isInitialized())
			return false;

		// CBManager hat das Bookmark immer 1 basierend. Das "+1" ist nur
		// fuer
		// das CloudKV
		pageIdxZb = pageIdxZb + 1;
		boolean hasBookmark = false;
		try {
			// The index was shifted to one-based above, so page index 0 of pdf 7 is looked up as
			// "bmp_7_1".
			String key = String.format(BOOKMARK_KEY_FORMAT, pdfId, pageIdxZb);
			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(key);
			if (cloudKV != null && !cloudKV.isDeleted())
				hasBookmark = true;
		} catch (Throwable t) {
			Log.e(TAG, "hasBookmark", t);
		}
		return hasBookmark;
	}

	/**
	 * Abfrage ob ein CustomKV bookmark existiert
	 * 
	 * @param customKVBookmarkKey - der vollstaendige Key
	 * @return
	 */
	public boolean hasCustomKVBookmark(String customKVBookmarkKey) {
		if (!CloudManager.isInitialized())
			return false;
		boolean hasBookmark = false;
		try {
			// The caller supplies the whole key, and no prefix or format is added here.
			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(customKVBookmarkKey);
			if (cloudKV != null && !cloudKV.isDeleted())
				hasBookmark = true;
		} catch (Throwable t) {
			Log.e(TAG, "hasCustomKV", t);
		}
		return hasBookmark;
	}

	/**
	 * Loescht alle bookmarks welche eine PdfId haben.
	 * 
	 * @param pdfId
	 */
	public void removeAllForPdf(int pdfId) {
		if (!CloudManager.isInitialized())
			return;
		try {
			// Every bookmark of the pdf is removed through removeBookmark. A failure is swallowed
			// without logging and stops the loop, so later bookmarks stay in place.
			List<CloudBookmark> all = getAllBookmarks(false);
			CloudBookmark cur;
			for (int x = 0; x < all.size(); x++) {
				cur = all.get(x);
				if (cur.getPdfId() == pdfId)
					removeBookmark(cur);
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Key-values are only marked deleted rather than removed, which is why the has* methods check
	 * isDeleted. Cloud files are deleted outright.
	 */
	public void removeBookmark(CloudBookmark bookmark) {
		if (!CloudManager.isInitialized())
			return;
		if (bookmark.cloudKv != null)
			bookmark.cloudKv.markDeleted();
		if (bookmark.cloudFile != null)
			bookmark.cloudFile.delete();
	}

	public boolean setArticleBookmark(int pdfId, int groupId, Date pdfDate, int rawPageidxZb, final String platform,
			String articleId) {
		// The factory must return a bookmark with a cloud file. Its content is written to that
		// file's path before addBookmark hands the bookmark to the store.
		CloudBookmark bookmark = getFactory().createTextArticle(articleId, pdfId, groupId, pdfDate, rawPageidxZb,
				platform);
		bookmark.writeContentToFile(bookmark.getCloudFile().getFile().getAbsolutePath());
		return addBookmark(bookmark);
	}

	/**
	 * nur fuer P4PProvider basedRawPage\Issue
	 *
	 * @param pdfId
	 * @param featureId
	 * @param description
	 */
	public void setAvBookmark(int pdfId, int featureId, String description) {
		if (!CloudManager.isInitialized())
			return;
		try {
			String key = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, featureId, description);
			// The value is the factory's server timestamp as a decimal string, the same value
			// setBookmark stores.
			CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().getServerTimestamp()));
		} catch (Throwable t) {
			Log.e(TAG, "setAvBookmark", t);
		}
	}

	/**
	 * nur fuer P4PProvider basedRawPage\Issue
	 * 
	 * @param pdfId
	 * @param pageidx bookmarkPageIdxZb
	 */
	public void setBookmark(int pdfId, int groupId, Date pdfDate, int pageidx) {
		if (!CloudManager.isInitialized())
			return;
		// CBManager hat das Bookmark immer 1 basierend. Das "+1" ist nur
		// fuer
		// das CloudKV.
		pageidx = pageidx + 1;
		try {
			String key = String.format(BOOKMARK_KEY_FORMAT, pdfId, pageidx);
			// The key matches the one hasBookmark and unsetBookmark build from the same zero-based
			// index.
			CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().getServerTimestamp()));
		} catch (Throwable t) {
			Log.e(TAG, "setBookmark", t);
		}

	}

	/**
	 * Setzt ein CustomKV bookmark.
	 * 
	 * @param cloudKvFULLKey - der vollstaendige Key
	 * @param cloudKvValue - Wert oder null (dann wird der Zeitstempel der Factory als value gesetzt)
	 */
	public void setCustomKVBookmark(String cloudKvFULLKey, String cloudKvValue) {
		if (!CloudManager.isInitialized())
			return;
		try {
			// A null value becomes the factory's server timestamp, so the entry always gets a
			// non-null value.
			if (cloudKvValue == null)
				cloudKvValue = Long.toString(getFactory().getServerTimestamp());

			CloudManager.getInstance().createKeyValue(cloudKvFULLKey, cloudKvValue);
		} catch (Throwable t) {
			Log.e(TAG, "setCustomKVBookmark", t);
		}
	}


	/**
	 * nur fuer rawPage\Issue
	 * 
	 * @param pdfId
	 * @param pageidxZb
	 */
	public void setLastReadPage(int pdfId, int pageidxZb) {
		if (!CloudManager.isInitialized())
			return;
		// Zero-based index 0 is stored as "1", and getLastReadRawPageIdx subtracts the 1 again.
		int pageid = pageidxZb + 1;
		try {
			String key = String.format(LAST_READ_PAGE_KEY_FORMAT, pdfId);
			CloudManager.getInstance().createKeyValue(key, Integer.toString(pageid));
		} catch (Throwable t) {
			Log.e(TAG, "setLastReadPage", t);
		}
	}

	public void shutdown() {
		// Only a service-bound singleton has anything to release. The check looks at the static
		// singleton, not at this instance, and unbind failures are ignored.
		if (mSingleton instanceof ServiceBookmarks) {
			try {
				ServiceBookmarks sb = (ServiceBookmarks) mSingleton;
				App.getInstance().unbindService(sb.mServiceConn);
			} catch (Throwable t) {

			}

		}
	}

	public void synchronize() {
		// This only checks that a CloudManager instance exists, not isInitialized, before asking
		// it to save and sync.
		if (CloudManager.getInstance() != null)
			CloudManager.getInstance().saveAndSync();
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Returns true for every event. Sync events fire the update only when pending, on a full
		// sync or on an error.
		if (event.equals("evCloudManagerInitialized")) {
			fireBookmarksUpdatedEvent();
		} else if (event.equals("evCloudManagerSync")) {
			CloudSyncEvent se = (CloudSyncEvent) data;
			if (se.getStatus() == CloudSyncEvent.STATUS_PENDING || se.isFullSync() || se.isError()) {
				fireBookmarksUpdatedEvent();
			}
		} else if (event.equals("evCloudManagerFileReady")) {
			// A file without "Type" metadata counts as "bookmark", which fires no update; only
			// "cut_out" and "text_cut" files fire one.
			String type = ((CloudFile) data).getMeta(META_KEY_TYPE, "bookmark");
			if (type.equals("cut_out") || type.equals("text_cut")) {
				fireBookmarksUpdatedEvent();
			}
		}
		return true;
	}

	/**
	 * Only the first text-article bookmark that matches both ids is removed, through the
	 * bookmark's own remove().
	 */
	public boolean unsetArticleBookmark(int pdfId, String articleId) {
		List<CloudBookmark> all = getAllBookmarks(false);
		if (all == null)
			return false;
		for (int x = 0; x < all.size(); x++) {
			CloudBookmark curBm = all.get(x);
			if (curBm.getBookmarkType() == ItemTypes.ItemType.TEXT_ARTICLE) {
				if (curBm.getPdfId() == pdfId && curBm.getArticleId().equals(articleId)) {
					curBm.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prueft, ob ein Artikel-Bookmark mit dieser ArticleId existiert.
	 * 
	 * @param articleId
	 */
	public boolean hasArticleBookmark(String articleId) {
		// This matches the article id across all pdfs, unlike the overload that also needs the
		// issue id.
		List<CloudBookmark> all = getAllBookmarks(false);
		if (all == null)
			return false;
		for (int x = 0; x < all.size(); x++) {
			CloudBookmark curBm = all.get(x);
			if (curBm.getBookmarkType() == ItemTypes.ItemType.TEXT_ARTICLE) {
				if (curBm.getArticleId().equals(articleId))
					return true;
			}
		}
		return false;
	}

	/**
	 * Loescht das erste Artikel-Bookmark mit dieser ArticleId.
	 * 
	 * @param articleId
	 */
	public boolean unsetArticleBookmark(String articleId) {
		// The first match in timestamp order is removed and any other bookmark with the same
		// article id stays.
		List<CloudBookmark> all = getAllBookmarks(false);
		if (all == null)
			return false;
		for (int x = 0; x < all.size(); x++) {
			CloudBookmark curBm = all.get(x);
			if (curBm.getBookmarkType() == ItemTypes.ItemType.TEXT_ARTICLE) {
				if (curBm.getArticleId().equals(articleId)) {
					curBm.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A missing entry is a no-op, and an existing one is marked deleted rather than erased.
	 */
	public void unsetAvBookmark(int pdfId, int featureId, String description) {
		if (!CloudManager.isInitialized())
			return;
		try {
			String key = String.format(AV_BOOKMARK_KEY_FORMAT, pdfId, featureId, description);
			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(key);
			if (cloudKV != null)
				cloudKV.markDeleted();
		} catch (Throwable t) {
			Log.e(TAG, "unsetAvBookmark", t);
		}
	}

	/**
	 * The caller passes a zero-based index, which is shifted below to the one-based page used in
	 * the key.
	 */
	public void unsetBookmark(int pdfId, int pageidxZb) {
		if (!CloudManager.isInitialized())
			return;
		// CBManager hat das Bookmark immer 1 basierend. Das "+1" ist nur
		// fuer
		// das CloudKV.
		pageidxZb = pageidxZb + 1;
		try {
			String key = String.format(BOOKMARK_KEY_FORMAT, pdfId, pageidxZb);
			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(key);
			if (cloudKV != null)
				cloudKV.markDeleted();
		} catch (Throwable t) {
			Log.e(TAG, "unsetBookmark", t);
		}
	}

	/**
	 * Loescht ein CustomKV bookmark.
	 * 
	 * @param fullKvName - der vollstaendige Key
	 */
	public void unsetCustomKVBookmark(String fullKvName) {
		// The caller's key is used as given. A missing entry is ignored and an existing one is
		// only marked deleted.
		if (!CloudManager.isInitialized())
			return;
		try {

			CloudKeyValue cloudKV = CloudManager.getInstance().getKeyValue(fullKvName);
			if (cloudKV != null)
				cloudKV.markDeleted();
		} catch (Throwable t) {
			Log.e(TAG, "unsetCustomKVBookmark", t);
		}
	}

}
