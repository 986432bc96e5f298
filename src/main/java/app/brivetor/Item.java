package app.brivetor;

import org.json.JSONObject;

/**
 * One entry of an item list response; it is active while its "active" flag is set.
 */
public class Item {

    protected JSONObject json;

    public static Item fromJson(JSONObject jo) {
        Item item = new Item();
        item.json = jo;
        return item;
    }

    public boolean isActive() {
        return json.optBoolean("active", false);
    }
}
