/*
 * Represents a push channel built from JSON whose categoriesInChannel entries point at news
 * categories, whose push channel ids are resolved through the app's category list. Subscription
 * goes through the push policy, while the PREFS_SUBSCRIBED_BY_USER preferences record which
 * channel ids the user turned on, which matters when pushForOnlyUserSelected is set. Both branches
 * of setSubscribed end with a push policy sync.
 */
package app.feed;

import android.content.SharedPreferences;

import com.obnomex.app.InfApp;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelSettings {
  private String title;
  private String name;
  private String id;
  private JSONObject channelJson;
  public ChannelSettings(JSONObject json) {
    channelJson = json;
  }

  /**
   * True when at least one of this channel's ids is marked in the user preferences.
   */
  private boolean isSubscribedByUser() {
    SharedPreferences prefs = App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER");
    for (String channel : getChannelKeys())
      if (prefs.getBoolean(channel, false))
        return true;
    return false;
  }

  public boolean hasCategory(String id){
    for (int i = 0; i<getCategoriesInChannel().length(); i++){
      if (getCategoriesInChannel().optJSONObject(i).optString("categoryId").equals(id)){
        return true;
      }
    }

    return false;
  }

  public JSONArray getCategoriesInChannel(){
    return channelJson.optJSONArray("categoriesInChannel");
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title == null ? "" : title;
  }

  public String getName() {
    return name == null ? channelJson.optString("nameInApp") : name;
  }

  /**
   * Unknown category ids are skipped and ids repeated across categories stay duplicated, so the
   * list can be empty or have repeats.
   */
  public List<String> getChannelKeys() {
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < getCategoriesInChannel().length(); i++) {
      CategoryConfig category = InfApp.getInstance().getNewsCategories().findCategoryById(getCategoriesInChannel().optJSONObject(i).optString("categoryId"));
      if (category != null) {
        list.addAll(category.getPushChannelIds());
      }
    }
    return list;
  }

  public boolean isPushForOnlyUserSelected(){
    return channelJson.optBoolean("pushForOnlyUserSelected");
  }


  /**
   * The result is the state of the last channel id examined: in user-selected mode only ids marked
   * in preferences update it, and with no ids it stays false.
   */
  public boolean isPushEnabled() {
    boolean subscribed = false;
    SharedPreferences prefs = App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER");
    for (String channel : getChannelKeys()) {
      if (isPushForOnlyUserSelected()) {
        if (prefs.getBoolean(channel, false))
          subscribed = InfApp.getInstance().getPushPolicy().getChannel(channel).isSubscribed();
      }else{
        subscribed = InfApp.getInstance().getPushPolicy().getChannel(channel).isSubscribed();
      }

    }
    return subscribed;
  }

  public void setSubscribed(boolean value) {
    if (channelJson == null)
      return;

    if (isPushForOnlyUserSelected()) {
      SharedPreferences prefs = App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER");

      // With nothing marked yet, every id is subscribed and marked; otherwise only marked ids
      // change and the marks are left as they are.
      if (!isSubscribedByUser()) {
        for (String channel : getChannelKeys()) {
          InfApp.getInstance().getPushPolicy().getChannel(channel).setSubscribed(value);
          App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER").edit().putBoolean(channel, value).apply();
        }
      } else {
        for (String channel : getChannelKeys()) {
          if (prefs.getBoolean(channel, false))
            InfApp.getInstance().getPushPolicy().getChannel(channel).setSubscribed(value);
        }
      }
      InfApp.getInstance().getPushPolicy().requestSync();
    }else {
      SharedPreferences prefs = App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER");
      // Here every id is marked with the new value as well as subscribed.
      for (String channel : getChannelKeys()) {
        prefs.edit().putBoolean(channel, value).apply();
        InfApp.getInstance().getPushPolicy().getChannel(channel).setSubscribed(value);
      }
      InfApp.getInstance().getPushPolicy().requestSync();
    }
  }

  public ChannelSettings(String title, String name, String id) {
    this.title = title;
    this.name = name;
    this.id = id;
  }
}
