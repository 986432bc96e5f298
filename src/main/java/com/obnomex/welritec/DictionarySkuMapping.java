/*
 * Maps app skus to store skus and back. It is built from a JSON object whose keys are app skus and
 * whose values are store skus, and it lowercases the store skus as they are read.
 */
package com.obnomex.welritec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import mapping.SkuMapping;

public class DictionarySkuMapping implements SkuMapping {

    protected Map<String, String> forwardMap;
    protected Map<String, String> reverseMap;

    /**
     * For {"Gold":"COM.X.GOLD"} both maps gain the pair Gold/com.x.gold. When a store value
     * repeats, the reverse map keeps whichever key was read last.
     */
    public DictionarySkuMapping(String jsonStr) throws Exception {
        forwardMap = new HashMap<>();
        reverseMap = new HashMap<>();

        JSONObject jsonSkuToStore = new JSONObject(jsonStr);
        Iterator<String> skuIter = jsonSkuToStore.keys();
        while (skuIter.hasNext()) {
            String mappedSku = skuIter.next();
            String mappedStoreSku = jsonSkuToStore.getString(mappedSku).toLowerCase();
            forwardMap.put(mappedSku, mappedStoreSku);
            reverseMap.put(mappedStoreSku, mappedSku);
        }
    }

    @Override
    public String toStoreSku(String sku) {
        String storeSku = forwardMap.get(sku);
        // Unmapped skus pass through lowercased. toSku passes unmapped values through unchanged
        // and matches only the lowercased form.
        return storeSku == null ? sku.toLowerCase() : storeSku;
    }

    @Override
    public String toSku(String storeSku) {
        String sku = reverseMap.get(storeSku);
        return sku == null ? storeSku : sku;
    }
}
