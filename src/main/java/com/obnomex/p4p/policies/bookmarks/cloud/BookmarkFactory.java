/*
 * Turns cloud records into CloudBookmark objects and builds new bookmarks for upload. Key-value
 * entries go through fromKeyValue, which picks createBmpBookmark or createAvBookmark by key
 * prefix. Cloud files, JSON and fresh content (text article or cut-out bitmap) have their own
 * builders. Where an issue id is known, the builders look it up first in the session documents and
 * then in the user issues model. Every builder catches any Throwable, prints it and returns null,
 * so callers must handle null. The factory also creates the bookmark manager, either as an event
 * listener or bound to a service.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.brivetor.Issue;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKeyValue;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.util.DateUtil;
import com.obnomex.util.ParseUtil;

import types.ItemTypes;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BookmarkFactory {

	public BookmarkFactory() {
	}

	/**
	 * Expects keys of the form av_<group>_<issue>_<article>, with the entry's long value as the
	 * timestamp (0 if none). The key's group id is kept unless a matching issue is found.
	 */
	public CloudBookmark createAvBookmark(CloudKeyValue cloudKV) {
		try {
			if (cloudKV.isDeleted()) {
				return null;
			}
			if (!cloudKV.getKey().startsWith("av_")) {
				return null;
			}
			CloudBookmark bm = new CloudBookmark();
			bm.platform = "";
			bm.cloudKv = cloudKV;
			bm.timestamp = cloudKV.getLongValue(0);
			// The limit of 4 keeps underscores inside the article id, e.g. "av_12_345_a_b" gives
			// ["av","12","345","a_b"]; "av_12_345" gives only 3 parts.
			String[] parts = cloudKV.getKey().split("_", 4);
			if (parts.length != 4) {
				// delete incompletely specified av bookmarks
				cloudKV.markDeleted();
				return null;
			}
			// A non-numeric group or issue id throws NumberFormatException, which the catch below
			// turns into null without marking the entry deleted.
			int groupId = Integer.parseInt(parts[1]);
			int issueId = Integer.parseInt(parts[2]);
			String articleId = parts[3];

			bm.pdfGroupId = groupId;
			bm.pdfId = issueId;
			bm.articleId = articleId;
			bm.rawPageNo = -1;

			bm.type = "av_bookmark";
			bm.bookmarkType = ItemTypes.ItemType.AV_BOOKMARK;
			bm.requirePdf = true;
			Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(issueId);
			if (issue == null) issue = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(issueId);
			if (issue != null) {
				// A found issue overrides the group id parsed from the key and supplies the
				// release date.
				bm.downloadTask = issue;
				bm.pdfGroupId = issue.getGroupId();
				bm.releaseDate = issue.getReleaseDate();
			}
			Calendar cal = DateUtil.newGmtCalendar();
			cal.setTime(bm.releaseDate == null ? new Date(0) : bm.releaseDate);
			cal.get(Calendar.YEAR);
			cal.get(Calendar.MONTH);
			cal.get(Calendar.DAY_OF_WEEK);
			cal.get(Calendar.DAY_OF_MONTH);

			return bm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the four listed types are built here; anything else, including a file with no Type meta
	 * (which defaults to "bookmark"), goes to unknownFromCloudFile.
	 */
	public CloudBookmark fromCloudFile(CloudFile cloudFile) {
		try {
			if (cloudFile.isDeleted()) {
				return null;
			}
			String type = cloudFile.getMeta("Type", "bookmark");
			if (type.equals("cut_out") || type.equals("text_cut") || type.equals("text_article")
					|| type.equals("epub_bookmark")) {
				CloudBookmark bm = new CloudBookmark();
				bm.setType(type);
				bm.cloudFile = cloudFile;

				// Missing meta falls back to Timestamp 0, Issueid -1, Pageid 1, Groupid -1,
				// Requireissue true and the current subscription platform.
				bm.timestamp = ParseUtil.parseLong(cloudFile.getMeta("Timestamp", null), 0);
				bm.pdfId = ParseUtil.parseInt(cloudFile.getMeta("Issueid", null), -1);
				bm.articleId = cloudFile.getMeta("Articleid", null);

				// With no Issueid meta the lookup still runs with -1.
				Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(bm.pdfId);
				if (issue == null) issue = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(bm.pdfId);
				if (issue != null) {
					bm.downloadTask = issue;
					bm.releaseDate = issue.getReleaseDate();
				}

				Calendar cal = DateUtil.newGmtCalendar();
				cal.setTime(bm.releaseDate == null ? new Date(0) : bm.releaseDate);
				cal.get(Calendar.YEAR);
				cal.get(Calendar.MONTH);
				cal.get(Calendar.DAY_OF_WEEK);
				cal.get(Calendar.DAY_OF_MONTH);

				bm.rawPageNo = ParseUtil.parseInt(cloudFile.getMeta("Pageid", null), 1);

				bm.pdfGroupId = ParseUtil.parseInt(cloudFile.getMeta("Groupid", "-1"), -1);

				// The meta default is the string "1"; the fallback true applies when the value
				// can't be parsed.
				bm.requirePdf = ParseUtil.parseBoolean(cloudFile.getMeta("Requireissue", "1"), true);

				bm.platform = cloudFile.getMeta("Platform", getPlatform());

				return bm;
			}
			return unknownFromCloudFile(cloudFile);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deleted entries give null. Keys with neither prefix go to unknownFromKeyValue, which returns
	 * null in this class.
	 */
	public CloudBookmark fromKeyValue(CloudKeyValue cloudKV) {
		try {
			if (cloudKV.isDeleted()) {
				return null;
			}
			if (cloudKV.getKey().startsWith("bmp_")) {
				return createBmpBookmark(cloudKV);
			} else if (cloudKV.getKey().startsWith("av_")) {
				return createAvBookmark(cloudKV);
			}
			return unknownFromKeyValue(cloudKV);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * pageId is zero-based and stored one-based, e.g. pageId 0 gives rawPageNo 1 and Pageid "1".
	 * The meta keys match those fromCloudFile reads back, but no Requireissue is written, so a
	 * reload defaults it to true.
	 */
	public CloudBookmark createTextArticle(String content, int issueId, int groupId, Date releaseDate,
			int pageId, String articleId) {
		try {
			CloudBookmark bm = new CloudBookmark();
			bm.type = "text_article";
			bm.bookmarkType = ItemTypes.ItemType.TEXT_ARTICLE;
			bm.pdfGroupId = groupId;
			bm.pdfId = issueId;
			bm.articleId = articleId;
			bm.releaseDate = releaseDate;
			bm.rawPageNo = pageId + 1;
			bm.platform = getPlatform();
			// The timestamp comes from server time, while the CloudFile below gets a string from
			// the local device clock.
			bm.timestamp = getServerTimestamp();
			
			// Fill in cloud file
			JSONObject fileMeta = new JSONObject();
			fileMeta.put("Type", bm.type);
			fileMeta.put("Groupid", Integer.toString(bm.pdfGroupId));
			fileMeta.put("Issueid", Integer.toString(bm.pdfId));
			fileMeta.put("Articleid", bm.articleId);
			fileMeta.put("Pageid", Integer.toString(bm.rawPageNo));
			fileMeta.put("Platform", bm.platform);
			fileMeta.put("Timestamp", Long.toString(bm.timestamp));
			bm.cloudFile = new CloudFile(CloudManager.getInstance(), currentTimestamp(), new Date(), fileMeta, false);
			
			// Unlike the key-value builders, this does not fall back to the user issues model, and
			// it is skipped when the app has no init state.
			if (App.getInstance().getInitState() != null) bm.downloadTask = App.getInstance().getInitState().getSessionInfo().getDocument(bm.pdfId);
			
			bm.setContent(content);
			return bm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same steps as createTextArticle, but without an article id and with a bitmap as content.
	 */
	public CloudBookmark createCutOut(Bitmap bmp, int issueId, int groupId, Date releaseDate, int pageId) {
		try {
			CloudBookmark bm = new CloudBookmark();
			bm.type = "cut_out";
			bm.bookmarkType = ItemTypes.ItemType.CUTOUT;
			bm.pdfGroupId = groupId;
			bm.pdfId = issueId;
			bm.releaseDate = releaseDate;
			bm.rawPageNo = pageId + 1;
			bm.platform = getPlatform();
			bm.timestamp = getServerTimestamp();
			
			// Fill in cloud file
			JSONObject fileMeta = new JSONObject();
			fileMeta.put("Type", bm.type);
			fileMeta.put("Groupid", Integer.toString(bm.pdfGroupId));
			fileMeta.put("Issueid", Integer.toString(bm.pdfId));
			fileMeta.put("Pageid", Integer.toString(bm.rawPageNo));
			fileMeta.put("Platform", bm.platform);
			fileMeta.put("Timestamp", Long.toString(bm.timestamp));
			bm.cloudFile = new CloudFile(CloudManager.getInstance(), currentTimestamp(), new Date(), fileMeta, false);
			
			if (App.getInstance().getInitState() != null) bm.downloadTask = App.getInstance().getInitState().getSessionInfo().getDocument(bm.pdfId);
			
			bm.setContent(bmp);
			return bm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Malformed JSON gives null.
	 */
	public CloudBookmark fromJsonString(String jsonObj) {
		try {
			JSONObject parsed = new JSONObject(jsonObj);
			return fromJsonObject(parsed);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every cb* key read with getX is required; if any is missing, the whole call returns null.
	 * cbArticleId, cbCloudKV and cbCloudFile are optional. cbReleaseDate holds epoch milliseconds.
	 */
	public CloudBookmark fromJsonObject(JSONObject jsonObj) {
		try {
			CloudBookmark bm = new CloudBookmark();
			bm.setType(jsonObj.getString("cbType"));
			bm.pdfId = jsonObj.getInt("cbPdfId");
			bm.articleId = jsonObj.optString("cbArticleId", null);
			bm.pdfGroupId = jsonObj.getInt("cbPdfGroupId");
			bm.rawPageNo = jsonObj.getInt("cbRawPageNo");
			bm.requirePdf = jsonObj.getBoolean("cbRequirePdf");
			bm.timestamp = jsonObj.getLong("cbTimestamp");
			bm.releaseDate = new Date(jsonObj.getLong("cbReleaseDate"));
			bm.platform = jsonObj.getString("cbPlatform");
			
			bm.cloudKv = CloudKeyValue.fromJSON(jsonObj.optJSONObject("cbCloudKV"));
			bm.cloudFile = CloudFile.fromJSON(jsonObj.optJSONObject("cbCloudFile"));
			
			if (App.getInstance().getInitState() != null) bm.downloadTask = App.getInstance().getInitState().getSessionInfo().getDocument(bm.pdfId);
			
			return bm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hook for key prefixes this class doesn't handle; it is public and non-final, so a subclass
	 * can override it.
	 */
	public CloudBookmark unknownFromKeyValue(CloudKeyValue cloudKV) {
		return null;
	}

	public CloudBookmark unknownFromCloudFile(CloudFile cloudFile) {
		return null;
	}

	/**
	 * The returned manager receives the three cloud manager events posted through EventPoster.
	 */
	public CloudBookmarkManager createCloudListener(Context ctx) {
		final CloudBookmarkManager impl = new CloudBookmarkManager();
		EventPoster.register("evCloudManagerInitialized", impl);
		EventPoster.register("evCloudManagerSync", impl);
		EventPoster.register("evCloudManagerFileReady", impl);
		return impl;
	}

	/**
	 * bindService returns at once, so the returned manager has no service until onServiceConnected
	 * runs, and calls made before then return defaults.
	 */
	public CloudBookmarkManager bindCloudService(Context ctx) {
		try {
			ServiceBookmarks impl = new ServiceBookmarks();
			Intent intent = new Intent(ctx, CloudBookmarksService.class);
			ctx.bindService(intent, impl.mServiceConn, Context.BIND_AUTO_CREATE);
			return impl;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects keys of the form bmp_<issue>_<page>, e.g. "bmp_5_12" gives issue 5 and rawPageNo 12.
	 * The page is stored as given, with no +1.
	 */
	public CloudBookmark createBmpBookmark(CloudKeyValue cloudKV) {
		try {
			if (cloudKV.isDeleted()) {
				return null;
			}
			if (!cloudKV.getKey().startsWith("bmp_")) {
				return null;
			}
			CloudBookmark bm = new CloudBookmark();
			bm.platform = "";
			bm.cloudKv = cloudKV;
			bm.timestamp = cloudKV.getLongValue(0);
			// Without a limit, any extra underscore yields more than 3 parts, so the entry is
			// marked deleted.
			String[] parts = cloudKV.getKey().split("_");
			if (parts.length != 3) {
				// delete incompletely specified bookmarks
				cloudKV.markDeleted();
				return null;
			}
			int issueId = Integer.parseInt(parts[1]);
			int pageId = Integer.parseInt(parts[2]);

			bm.pdfId = issueId;
			bm.rawPageNo = pageId;

			bm.type = "bookmark";
			bm.bookmarkType = ItemTypes.ItemType.BOOKMARK;
			bm.requirePdf = true;
			Issue issue = App.getInstance().getInitState().getSessionInfo().getDocument(issueId);
			if (issue == null) issue = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(issueId);
			if (issue != null) {
				bm.downloadTask = issue;
				bm.pdfGroupId = issue.getGroupId();
				bm.releaseDate = issue.getReleaseDate();
			}

			Calendar cal = DateUtil.newGmtCalendar();
			cal.setTime(bm.releaseDate == null ? new Date(0) : bm.releaseDate);
			
			cal.get(Calendar.YEAR);
			cal.get(Calendar.MONTH);
			cal.get(Calendar.DAY_OF_WEEK);
			cal.get(Calendar.DAY_OF_MONTH);

			return bm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getServerTimestamp() {
		return App.getInstance().getServerTimeMillis();
	}

	public String getPlatform() {
		return App.getInstance().getSubscriptionPolicy().getPlatform();
	}

	/**
	 * Uses the local device clock, not server time.
	 */
	public String currentTimestamp() {
		return Long.toString(System.currentTimeMillis());
	}
}
