/*
 * Turns a JSON array response into Item objects, keeping every item and, in a second list, the
 * active ones.
 */
package app.brivetor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.obnomex.p4p.core.JsonArrayResponse;

public class ItemListResponse extends JsonArrayResponse {

    private List<Item> items;
    private List<Item> activeItems; // items for which isActive() is true

    public ItemListResponse() {
        super();
        items = new ArrayList<>();
        activeItems = new ArrayList<>();
    }

    @Override
    public void readData(long key, InputStream stream)  throws Exception{
        // super.readData fills jsonArray, so it must run before the loop.
        super.readData(key, stream);

        for (int i =0; i<jsonArray.length(); i++){
            JSONObject jo = jsonArray.getJSONObject(i);
            Item p = Item.fromJson(jo);
            items.add(p);
            // Active items are added to both lists; an element that is not a JSON object throws
            // and stops the loop partway through.
            if (p.isActive()){
                activeItems.add(p);
            }
        }

    }



}
