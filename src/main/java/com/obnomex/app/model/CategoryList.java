/*
 * Parses the category response and places categories at positions saved in preferences, then fills
 * the remaining slots with categories that have no usable saved position, in response order. After
 * ordering, it rebuilds InfApp.tabIdMap from the categories shown in the menu, mapping each id to
 * its index, and writes all positions back. Static helpers search the app-wide list returned by
 * InfApp.getNewsCategories. setCategories applies a reordered list, posts MENU_ITEM_MOVED and
 * persists the new positions.
 */
package com.obnomex.app.model;

import android.content.SharedPreferences;

import com.obnomex.app.InfApp;
import app.feed.CategoryConfig;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JsonObjectResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryList extends JsonObjectResponse {

    private List<CategoryConfig> categories;

    public CategoryList() {
        super();
    }

    /**
     * Clearing first drops ids that no longer exist. The method stores the count and each id's
     * index, and updates only ids already present in tabIdMap, so the tab map follows a reorder
     * without gaining entries.
     */
    private void savePositions() {
        SharedPreferences.Editor edit = App.getInstance().getPreferences("PREFS_SAVED_POSITIONS").edit();
        edit.clear();

        edit.putInt("SAVED_CATEGORIES_SIZE", categories.size());
        for (int i = 0; i < categories.size(); i++) {
            edit.putInt(categories.get(i).getId(), i);

            if (InfApp.tabIdMap.containsKey(categories.get(i).getId())) {
                InfApp.tabIdMap.put(categories.get(i).getId(), i);
            }
        }

        // commit writes synchronously, so positions are on disk before this returns.
        edit.commit();
    }

    /**
     * Returns -1 when the init state or category list isn't loaded yet, or when no category has
     * this id.
     */
    public static int getPosition(String id) {
        if (App.getInstance().getInitState() == null || InfApp.getInstance().getNewsCategories() == null) {
            return -1;
        }

        CategoryList x = InfApp.getInstance().getNewsCategories();
        for (int i = 0; i < x.getCategories().size(); i++) {
            if (x.getCategories().get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares the argument with each category's default feed id.
     */
    public static boolean hasCategoryKey(String categoryKey){

        if (InfApp.getInstance().getNewsCategories() == null) {
            return false;
        }

        List<CategoryConfig> categories = InfApp.getInstance().getNewsCategories().getCategories();

        for (CategoryConfig cat : categories) {
            if (cat.getDefaultFeedId().equals(categoryKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the id of the first category, in list order, whose push channels include this id.
     * The empty string means no match, and PushSwitchList.isPushAllowed treats it that way.
     */
    public static String getIdByPushChannel(String pushChannelId) {
        if (InfApp.getInstance().getNewsCategories() != null) {
            for (CategoryConfig category : InfApp.getInstance().getNewsCategories().getCategories()) {
                if (category.containsPushChannel(pushChannelId)) {
                    return category.getId();
                }
            }
        }

        return "";
    }

    @Override
    public void readData(long arg0, InputStream arg1) throws Exception {
        super.readData(arg0, arg1);
        // getJSONArray throws when the array is missing, which makes readData fail.
        JSONArray jArray = this.json.getJSONArray("categoryJsonFeedDTOS");

        SharedPreferences sp = App.getInstance().getPreferences("PREFS_SAVED_POSITIONS");

        // Placeholder copies give every index a slot so set() can address any position; distinct
        // saved positions and the fill loop below overwrite each slot.
        categories = new ArrayList<>(Collections.nCopies(
                jArray.length(), new CategoryConfig()));

        // Free slot indices in ascending order; each placement removes its index.
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++){
            empty.add(i);
        }

        List<CategoryConfig> toBeSorted = new ArrayList<>();

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jCategory = jArray.getJSONObject(i);
            int savedPosition = sp.getInt(jCategory.getString("id"), -1);

            // A position outside the new list size counts as unsaved. For example, an id saved at
            // 9 when only 8 categories arrive is placed as new.
            if (savedPosition < 0 || savedPosition >= categories.size()) {
                toBeSorted.add(new CategoryConfig(jCategory));
            } else {
                CategoryConfig category = new CategoryConfig(jCategory);
                categories.set(savedPosition, category);
                empty.remove(empty.indexOf(savedPosition));
            }
        }

        // Example: four categories where A was saved at 2, C at 0, and B and D have no position.
        // The free slots are [1, 3], so B goes to 1 and D to 3.
        for (int i = 0; i < toBeSorted.size(); i++) {
            int first = empty.get(0);
            CategoryConfig category = toBeSorted.get(i);
            categories.set(first, category);
            empty.remove(empty.indexOf(first));
        }

        // Replaces the map rather than editing it, so categories no longer shown in the menu drop
        // out.
        InfApp.tabIdMap = new HashMap<>();
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).isDisplayFeedsInMenu()) {
                InfApp.tabIdMap.put(categories.get(i).getId(), i);
            }
        }

        // Persisting the result keeps this order stable for the next load.
        savePositions();
    }


    public List<CategoryConfig> getCategories() {
        return categories;
    }

    /**
     * Builds a new filtered list on each call; the order matches categories.
     */
    public List<CategoryConfig> getVisibleCategories() {
        List<CategoryConfig> visibleCategories = new ArrayList<>();

        for (CategoryConfig category : categories) {
            if (category.isDisplayFeedsInMenu()) {
                visibleCategories.add(category);
            }
        }

        return visibleCategories;
    }

    public CategoryConfig findCategoryById(String id) {
        for (CategoryConfig conf : categories) {
            if (conf.getId().equals(id)) {
                return conf;
            }
        }

        return null;
    }

    public CategoryConfig findCategoryByKey(String key) {
        for (CategoryConfig conf : categories) {
            if (conf.getCategoryKey().equals(key)) {
                return conf;
            }
        }

        return null;
    }

    /**
     * Returns the first match in list order: the category's own JSON when its id matches,
     * otherwise a sub-feed of that category with this id.
     */
    public JSONObject findJsonById(String id) {
        for (CategoryConfig c : categories) {
            if (c.getId().equals(id)) {
                return c.getJsonObject();
            } else if (c.getFeedById(id) != null) {
                return c.getFeedById(id);
            }
        }

        return null;
    }

    /**
     * Uses the given list as-is; tabIdMap indices are updated through savePositions, but its set
     * of keys is left unchanged.
     */
    public void setCategories(List<CategoryConfig> categories) {
        this.categories = categories;
        EventPoster.post("MENU_ITEM_MOVED", this);
        savePositions();
    }

}
