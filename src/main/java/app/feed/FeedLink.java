/*
 * Holds a feed link's title and URL read from JSON, with baseUrl appended after the JSON url.
 */
package app.feed;

import org.json.JSONObject;

public class FeedLink {
  private String title, url;

  public FeedLink(JSONObject json, String baseUrl) {
    this.title = json.optString("title");
    this.url = json.optString("url") + baseUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}
