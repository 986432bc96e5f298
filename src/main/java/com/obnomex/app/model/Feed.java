/*
 * Feed holds two JSON objects: json2 is the feed description passed in, and the inherited json
 * filled by readData carries the articles. Static helpers manage subscriptions:
 * PREFS_SUBSCRIBED_BY_USER records the user's choice per push channel, and updateSelectedFeedUrls
 * derives from it, for each menu tab category, a feed URL listing the subscribed sub-feeds. That
 * URL goes into PREFS_SELECTED_FEEDS_URLS_NEW, which DrawerFragment compares to decide which feeds
 * to refresh. setSubscribed changes the push subscription itself only when push switches or
 * existing subscriptions allow it.
 */
package com.obnomex.app.model;

import com.obnomex.app.InfApp;
import app.feed.CategoryConfig;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JsonObjectResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feed extends JsonObjectResponse {

    private List<Article> articles;
    private JSONObject json2;

    /**
     * Example: sub-feeds with ids 3 and 7 subscribed in category K give base +
     * "get_feed?feed_key=3,7&category_key=K". With none subscribed, the key is written as null,
     * which removes it. Only categories present in tabIdMap are processed.
     */
    public static void updateSelectedFeedUrls() {

        if (InfApp.getInstance().getNewsCategories() == null) {
            return;
        }

        List<CategoryConfig> list = InfApp.getInstance()
                .getNewsCategories().getCategories();
        String baseUrl = App.getInstance().getInitState().getDataStore().getParameters()
                .optString("RssApiBaseUrl") + "get_feed?feed_key=";

        for (int k = 0; k < list.size(); k++) {
            CategoryConfig category = list.get(k);

            if (!InfApp.tabIdMap.containsKey(category.getId())) {
                continue;
            }
            StringBuilder sb = new StringBuilder(baseUrl);
            JSONArray subFeeds = category.getFeedsOrNull();

            for (int j = 0; subFeeds != null && j < subFeeds.length(); j++) {
                JSONObject subFeed = subFeeds.optJSONObject(j);
                // check if user subscribed feed
                if (isSubscribedByUser(subFeed.optString("pushChannelId"))) {
                    sb.append(subFeed.optString("id")).append(",");
                }
            }
            // A length greater than the base URL means at least one id and a trailing comma were
            // appended.
            if (sb.toString().length() > baseUrl.length()) {
                sb.deleteCharAt(sb.length() - 1)    // Remove last ','
                        .append("&category_key=")
                        .append(category.getCategoryKey());
                App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").edit()
                        .putString(category.getId(), sb.toString()).apply();
            } else {
                App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").edit()
                        .putString(category.getId(), null).apply();
            }
        }
    }

    /**
     * True when the user has subscribed any push channel of the category that owns the given
     * channel.
     */
    private static boolean isCategorySubscribed(String pushChannelId) {

        if (InfApp.getInstance().getNewsCategories() == null) {
            return false;
        }

        String categoryId = CategoryList.getIdByPushChannel(pushChannelId);
        CategoryConfig category = InfApp.getInstance().getNewsCategories().findCategoryById(categoryId);

        if (category != null) {
            for (String channelId : category.getPushChannelIds()) {
                if (isSubscribedByUser(channelId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isSubscribedByUser(String pushChannelId) {
        return App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER").getBoolean(pushChannelId, false);
    }

    /**
     * The push channel subscription is changed and synced only when its switch allows it, when
     * forced, or when no channel in its category is subscribed yet. The user's own choice is
     * recorded in every case, after isCategorySubscribed has read the previous state.
     */
    public static void setSubscribed(String pushChannelId, boolean status, boolean forced) {
        if (PushSwitchList.isPushAllowed(pushChannelId) || forced || !isCategorySubscribed(pushChannelId)) {
            InfApp.getInstance().getPushPolicy().getChannel(pushChannelId).setSubscribed(status);
            InfApp.getInstance().getPushPolicy().requestSync();
        }

        App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER").edit().putBoolean(pushChannelId, status).apply();
    }

    public Feed(JSONObject json2) {
        super();
        this.json2 = json2;
    }

    /**
     * For P4PDataSource, which creates data objects of the remembered class reflectively; the feed
     * description stays empty.
     */
    public Feed() {
        this(new JSONObject());
    }

    public Feed(JSONObject json2, List<Article> articles) {
        super();
        this.json2 = json2;
        this.articles = articles;
    }

    @Override
    public void readData(long arg0, InputStream arg1) throws Exception {
        // Replaces the article list on each read; the response must contain an "articles" array.
        super.readData(arg0, arg1);

        JSONArray jArticles = this.json.optJSONArray("articles");

        articles = new ArrayList<>();
        for (int i = 0; i < jArticles.length(); i++) {
            articles.add(new Article(jArticles.getJSONObject(i)));
        }
    }

    public String getAdvertZone() {
        return json2.optString("advertZone");
    }

    /**
     * Linear search by guid; returns null when there are no articles or no match.
     */
    public Article findArticle(final String guid) {
        if (articles == null || articles.size() == 0) {
            return null;
        } else {
            for (Article a : articles) {
                if (a.getArticleGuid().equals(guid)) {
                    return a;
                }
            }
        }

        return null;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public String getFeedUrl() {
        return json2.optString("feedUrl");
    }

    public String getId() {
        return json2.optString("id");
    }

    public String getIvwCode() {
        return json2.optString("ivwCode");
    }

    public JSONObject getJson() {
        return json2;
    }

    /**
     * Falls back to categoryKey when "key" is absent or empty.
     */
    public String getKey2() {
        return json2.optString("key").equals("") ? json2.optString("categoryKey") : json2.optString("key");
    }

    public String getCategoryKey() {
        return json2.optString("categoryKey");
    }

    public String getLastCheckSum() {
        return json2.optString("lastCheckSum");
    }

    public String getPushChannelId() {
        return json2.optString("pushChannelId");
    }

    public String getTitle() {
        return json2.optString("title");
    }

    public boolean hasArticles() {
        return articles != null && articles.size() > 0;
    }

}
