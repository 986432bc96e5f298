package app.feed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class CategoryConfig.
 */
public class CategoryConfig {
	
	/** The json. */
	private JSONObject json;

	/**
	 * Checks if is navigable.
	 *
	 * @return true, if is navigable
	 */
	public boolean isNavigable() {
		// A web view URL makes the category navigable whatever its keys are.
		if (hasWebViewUrl()) return true;
		JSONObject firstFeed = getFirstFeed();
		return !getCategoryKey().equals("entdecken") && !getCategoryKey().equals("gallery") && (firstFeed == null || !firstFeed.optString("key").equals("entdecken"));
	}

	/**
	 * Checks if is display feeds in menu.
	 *
	 * @return true, if is display feeds in menu
	 */
	public boolean isDisplayFeedsInMenu() {
		return json.optBoolean("displayFeedsInMenu");
	}

	/**
	 * Gets the advert zone.
	 *
	 * @return the advert zone
	 */
	public String getAdvertZone() {
		return json.optString("advertZone");
	}

	/**
	 * Gets the push channel ids.
	 *
	 * @return the push channel ids
	 */
	public List<String> getPushChannelIds() {
		// An empty list when the feeds key is absent or not an array.
		List<String> list = new ArrayList<String>();
		if (getFeedsOrNull() == null) return list;

		JSONArray feeds = getFeedsOrNull();
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);
			String pushChannelId = feed.optString("pushChannelId");
			// Feeds with no pushChannelId read as empty and are skipped, so the list can be
			// shorter than the feed array.
			if (pushChannelId.length() > 0) {
				list.add(pushChannelId);
			}
		}
		return list;
	}

	/**
	 * Gets the json object.
	 *
	 * @return the json object
	 */
	public JSONObject getJsonObject() {
		return json;
	}

	/**
	 * Gets the category key.
	 *
	 * @return the category key
	 */
	public String getCategoryKey() {
		return json.optString("categoryKey");
	}

	/**
	 * Gets the default feed id.
	 *
	 * @return the default feed id
	 */
	public String getDefaultFeedId() {
		// Uses the category's own id when feeds show in the menu or there is not exactly one feed.
		// Otherwise it uses the single feed's id.
		return isDisplayFeedsInMenu() || !hasSingleFeed() ? getId() : getFeeds().optJSONObject(0).optString("id");
	}

	/**
	 * Gets the first feed.
	 *
	 * @return the first feed
	 */
	public JSONObject getFirstFeed() {
		// Null when there are no feeds, since getFeeds substitutes an empty array.
		return getFeeds().optJSONObject(0);
	}

	/**
	 * Gets the feed by id.
	 *
	 * @param id the id
	 * @return the feed by id
	 */
	public JSONObject getFeedById(String id) {
		JSONArray feeds = getFeeds();
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);
			if (feed.optString("id").equals(id)) {
				return feed;
			}
		}
		// No feed carries this id.
		return null;
	}

	/**
	 * Gets the feed url.
	 *
	 * @return the feed url
	 */
	public String getFeedUrl() {
		return json.optString("feedUrl");
	}

	/**
	 * Gets the feeds.
	 *
	 * @return the feeds
	 */
	public JSONArray getFeeds() {
		JSONArray feeds = json.optJSONArray("feeds");
		// Never null: a missing or non-array value gives a fresh empty array, and changes to it
		// are not stored in json.
		return feeds == null ? new JSONArray() : feeds;
	}

	/**
	 * Gets the feeds or null.
	 *
	 * @return the feeds or null
	 */
	public JSONArray getFeedsOrNull() {
		return json.optJSONArray("feeds");
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return json.optString("id");
	}

	/**
	 * Gets the ivw code.
	 *
	 * @return the ivw code
	 */
	public String getIvwCode() {
		return json.optString("ivwCode");
	}

	/**
	 * Gets the json data.
	 *
	 * @return the json data
	 */
	public JSONObject getJsonData() {
		return json;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return json.optString("title");
	}

	/**
	 * Gets the web view url.
	 *
	 * @return the web view url
	 */
	public String getWebViewUrl() {
		return json.optString("webViewUrl");
	}

	/**
	 * Contains push channel.
	 *
	 * @param channelId the channel id
	 * @return true, if successful
	 */
	public boolean containsPushChannel(String channelId) {
		for (String pushChannel : getPushChannelIds()) {
			if (pushChannel.equals(channelId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Instantiates a new category config.
	 *
	 * @param json the json
	 */
	public CategoryConfig(final JSONObject json) {
		this.json = json;
	}

	/**
	 * Leaves json unset, so every method that reads a key throws NullPointerException.
	 */
	public CategoryConfig() {
	}

	/**
	 * Checks for single feed.
	 *
	 * @return true, if successful
	 */
	public boolean hasSingleFeed() {
		// An absent feeds array counts as zero feeds.
		return getFeeds().length() == 1;
	}

	/**
	 * Checks for web view url.
	 *
	 * @return true, if successful
	 */
	public boolean hasWebViewUrl() {
		// An absent webViewUrl reads as empty, so only a non-empty value counts.
		return !getWebViewUrl().isEmpty();
	}

	/**
	 * A hidden category gets no tab and no feed is loaded for it.
	 */
	public boolean isHidden() {
		return json.optBoolean("hidden");
	}

	/**
	 * True when the category's articles come from its single feed entry (the default feed id is
	 * that feed's id), false when the category itself is the feed.
	 */
	public boolean isCustomFeed() {
		return !getDefaultFeedId().equals(getId());
	}

	/**
	 * Feed entries that can be picked in addition to the category's own feed.
	 */
	public boolean hasSubFeeds() {
		return !isCustomFeed() && getFeeds().length() > 0;
	}
}
