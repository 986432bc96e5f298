/*
 * Parses a JSON array response into SubscriptionProduct objects through
 * SubscriptionProduct.fromJson.
 */
package app.brivetor;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

import com.obnomex.p4p.core.JsonArrayResponse;

public class ProductListResponse extends JsonArrayResponse {

    private Vector<SubscriptionProduct> products;

    public ProductListResponse() {
        super();
    }

    @Override
    public void readData(long key, InputStream stream)  throws Exception{
        super.readData(key, stream);
        String s = jsonArray.toString();
        // The vector is created anew on each readData call, replacing earlier results; before the
        // first call it is null.
        products = new Vector<SubscriptionProduct>();
        for (int i =0; i<jsonArray.length(); i++){
            JSONObject jo = jsonArray.getJSONObject(i);
            SubscriptionProduct p = SubscriptionProduct.fromJson(jo);
            products.add(p);
        }
    }
}
