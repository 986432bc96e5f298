/*
 * Wraps one article's JSON object and reads its fields on demand, with missing strings read as
 * empty. It is parcelled as the JSON text and rebuilt from that text. Publication times are parsed
 * as "yyyy-MM-dd HH:mm:ss"; times less than a day old become German relative text, and older ones
 * a dd.MM.yyyy date.
 */
package com.obnomex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Parcelable {

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON text is written; createFromParcel returns null when that text no longer
		// parses.
		dest.writeString(json.toString());
	}

	public static final Parcelable.Creator<Article> CREATOR = new Creator<Article>() {

		@Override
		public Article createFromParcel(Parcel source) {
			JSONObject json;
			try {
				json = new JSONObject(source.readString());
				return new Article(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	private JSONObject json;
	/**
	 * A single static formatter in the default locale, used by formatTimeAgo for anything a day
	 * old or more.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy");

	public Article(JSONObject json) {
		this.json = json;
	}

	public String getArticleGuid() {
		return json.optString("articleGuid");
	}

	public String getArticleUrl() {
		return json.optString("articleUrl");
	}

	public String formatTimeAgo(Date date, Date now) {
		// Only whole units count and remainders are dropped. For example, 2 h 30 min gives days 0
		// and hours 2, so "vor 2 Stunden"; 45 min gives "vor 45 Minuten"; 26 h gives days 1, so
		// the date is formatted instead.
		long diff = (now.getTime() - date.getTime());
		long days = diff / (1000 * 60 * 60 * 24);
		long hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (diff % (1000 * 60 * 60 * 24) % (1000 * 60 * 60)) / (1000 * 60);

		if (days == 0) {
			if (hours == 0) {
				return "vor " + (minutes > 1 ? minutes + " Minuten" : minutes + " Minute");
			}
			return "vor " + (hours > 1 ? hours + " Stunden" : hours + " Stunde");
		}

		return dateFormat.format(date);
	}

	public Integer getCount() {
		return json.optInt("count");
	}

	public String getHeadline() {
		return json.optString("headline");
	}

	public String getImageUrl() {
		JSONArray jImages = json.optJSONArray("images");
		// Only the first image's URL is used; the result is an empty string when there is no
		// images array or no first object.
		if (jImages != null && jImages.optJSONObject(0) != null) {
			return json.optJSONArray("images").optJSONObject(0).optString("imageUrl");
		}
		return "";
	}

	public String getPlacemark() {
		// Upper-cases using the default locale.
		return json.optString("placemark").toUpperCase();
	}

	public Date getPubDate() {
		try {
			// Builds a new formatter on each call and returns null when the string doesn't parse,
			// including when pubDate is absent.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.GERMANY).parse(getPubDateString());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getPubDateString() {
		return json.optString("pubDate");
	}

	public String getRelativeDate() {
		try {
			// Measures against App's current date rather than the system clock, and falls back to
			// the raw pubDate text when parsing fails.
			return formatTimeAgo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.GERMANY).parse(json.optString("pubDate")), App
							.getInstance().getCurrentDate());
		} catch (ParseException e) {
			e.printStackTrace();
			return json.optString("pubDate");
		}
	}

	public String getTitle() {
		return json.optString("title");
	}

	public boolean isPaid() {
		return json.optBoolean("paid");
	}

}
