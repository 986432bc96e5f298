/*
 * Turns a JSON array response into Product2 objects, kept in load order and grouped by language
 * code. readData lets the base class parse the array and then builds one product per element. An
 * element that fails to parse is skipped without stopping the rest. Lookups scan the list
 * linearly, either by numeric id or by product id.
 */
package app.brivetor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductCatalog extends com.obnomex.p4p.core.JsonArrayResponse {

    protected List<Product2> products;
    protected Map<String, List<Product2>> productsByCategory;

    public ProductCatalog() {
        super();
        new ArrayList<Product2>(1);
        this.products = new ArrayList<Product2>();
        this.productsByCategory = new HashMap<String, List<Product2>>();
    }

    @Override
    public void readData(long l, InputStream in) throws Exception {
        super.readData(l, in);

        final String s = this.jsonArray.toString();

        // Products are appended, so a second readData on the same instance adds to those already
        // loaded.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                Product2 product = new Product2(obj);
                products.add(product);
                // The map key is the product's language code; products sharing a code share one
                // list, in load order.
                List<Product2> productsBySRName = productsByCategory.get(product.getLanguageCode());
                if (productsBySRName == null) {
                    productsBySRName = new ArrayList<Product2>();
                    productsByCategory.put(product.getLanguageCode(), productsBySRName);
                }
                productsBySRName.add(product);
            } catch(Throwable t) {

            }
        }
    }

    public Product2 getProductById(int index) {
        for (int i = 0; i < this.products.size(); i++) {
            // Returns the first product with this id; products without an id in their JSON carry
            // -1.
            if (this.products.get(i).getId() == index) {
                return this.products.get(i);
            }
        }
        return null;
    }

    public Product2 findProduct(final String subProductId, final boolean includeElements) {
        if (subProductId == null)
            return null;

        // For each product in list order, its own product id is checked first, and then, when
        // includeElements is set, its elements' ids. The first product matching either way wins;
        // case is ignored.
        for (int i = 0; i < products.size(); i++) {
            final Product2 p2 = products.get(i);
            if (subProductId.equalsIgnoreCase( p2.getProductId() ))
                return p2;

            if (includeElements && p2.elements != null) {
                for (ProductElement e : p2.elements) {
                    if (subProductId.equalsIgnoreCase( e.getProductId() ))
                        return p2;
                }
            }
        }

        return null;
    }

}
