/*
 * Builds a Product from one JSON entry, carrying its availability and a list of integer pdf
 * places.
 */
package app.brivetor;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription product read from JSON with the keys
 * "productId", "subscriptionPeriod", "available" and "pdfPlaces".
 */
public class SubscriptionProduct extends Product{

    private Vector<Integer> pdfPlaces;

    private SubscriptionProduct(String productId, int subscriptionPeriod, int available) {
        super(null, productId, subscriptionPeriod);
        this.available = available;
    }

    /**
     * getString, getInt and getJSONArray throw JSONException when a key is missing or has the
     * wrong type, so every key is required and there are no defaults.
     */
    public static SubscriptionProduct fromJson(JSONObject json) throws JSONException {
        String pid = json.getString("productId");
        int period =  json.getInt("subscriptionPeriod");
        int avail =  json.getInt("available");
        SubscriptionProduct p = new SubscriptionProduct(pid, period, avail);
        // pdfPlaces is non-null after fromJson and keeps the order of the JSON array.
        p.pdfPlaces = new Vector<>();
        JSONArray pl = json.getJSONArray("pdfPlaces");
        for (int i=0; i<pl.length(); i++){
            int y = pl.getInt(i);
            p.pdfPlaces.add(y);
        }
        return p;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
