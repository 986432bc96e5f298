/*
 * Base for a store billing backend that is held as one static instance, with shared helpers that
 * turn store product ids into app product keys. WelriTecInitializer creates the instance.
 * loadConfig then parses a JSON config into suffix rules, and getProductKey strips a version
 * suffix and applies the sku mapping kept on SkuItem. Subclasses implement querying, purchasing,
 * restoring and consuming, and purchase forwards to purchaseItem.
 */
package com.obnomex.welritec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.brivetor.Issue;
import app.brivetor.Product;
import app.brivetor.Product2;
import app.brivetor.Purchase;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import mapping.SkuMapping;

public abstract class WelriTecProvider {

    protected static WelriTecProvider instance = null;

    protected Context context;

    /**
     * Matches ".v" plus one to three digits at a word boundary, so "com.x.issue.v12" becomes
     * "com.x.issue". A config can replace this pattern.
     */
    protected String suffixPattern = "\\.v[0-9]{1,3}\\b";
    protected JSONObject config;

    protected WelriTecProvider(Context context) {
        this.context = context;
    }

    /**
     * Null until WelriTecInitializer sets an instance.
     */
    public static WelriTecProvider getInstance() {
        return instance;
    }

    public static SkuMapping getSkuMapping() {
        return SkuItem.skuMapping;
    }

    public static void setDictionarySkuMapping(String skuMappingJsonStr) {
        try {
            // Invalid JSON clears the mapping, so SkuItem falls back to the unmapped sku forms.
            SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);
        } catch (Throwable t) {
            Log.e("WelriTec", "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJsonStr, t);
            SkuItem.skuMapping = null;
        }
    }

    public static boolean loadConfig(String configJSONStr) {
        // Returns false when no provider exists yet or the string is null; the config then stays
        // unset.
        if(instance != null && configJSONStr != null)
            return instance.parseConfig(configJSONStr);
        return false;
    }

    /**
     * The app's product key for a store product id: the suffix is stripped and the sku mapping
     * applied.
     */
    public String getProductKey(String storeSku) {
        if (storeSku == null)
            return null;
        // Example: "com.x.gold.v3" becomes "com.x.gold", then goes through the mapping's toSku,
        // which returns the same string when it has no entry for it.
        String sku = stripSuffix(storeSku);
        return SkuItem.skuMapping != null ? SkuItem.skuMapping.toSku(sku) : sku;
    }

    protected String stripSuffix(String sku) {
        return suffixPattern != null ? sku.replaceFirst(suffixPattern, "") : sku;
    }
    /**
     * The config maps a sku to a suffix, which is appended here. Skus missing from the config, or
     * any sku when no config is loaded, come back unchanged.
     */
    protected String expandWithConfig(String sku) {
        if(config != null) {
            String suffix = config.optString(sku, null);
            if (suffix != null) {
                sku += suffix;
            }
        }
        return sku;
    }
    public boolean hasConfigKey(String sku) {
        if(config != null)
            return config.has(sku);
        return false;
    }

    protected  boolean parseConfig(String configJSONStr) {
        try {
            config = new JSONObject(configJSONStr);
            // The regex entry is removed so that hasConfigKey and expandWithConfig see only sku
            // entries.
            if(config.has("suffixesRegEx")) {
                suffixPattern = config.getString("suffixesRegEx");
                config.remove("suffixesRegEx");
            }
            return true;
        } catch (Throwable t) {
            // Invalid JSON returns false and leaves the earlier config in place.
            return false;
        }
    }

    /**
     * Starts reading the store's purchases; they arrive with "evWelriTecPurchasesRestored".
     * Returns false while a restore is already running.
     */
    public abstract boolean restore();
    /**
     * Consumes every purchase the store reports.
     */
    public abstract boolean consumeAll();
    public abstract void dispose();

    public abstract void queryItems(SkuItemsCallback callback, List<String> skus, String continuationToken);

    public abstract boolean consumeItems(List<Purchase> purchases);
    public abstract boolean restoreItems(Set<String> existing);
    public abstract Purchase parsePurchase(String data);
    public abstract Purchase buildItem(Product fromProduct, Issue fromIssue);
    public abstract Purchase parseItem(Product2 fromProduct);

    public abstract String startPurchase(Activity activity, SkuItem itemToPurchase, Purchase existingItem);

    public String purchase(Activity activity, SkuItem skuItem, Purchase issue, Purchase existingItem) {
        // Passes no callback, the issue as the payload and existingItem as the params object.
        return purchaseItem(activity, null, skuItem, issue, existingItem);
    }

    public abstract String purchaseItem(Activity activity, PurchaseCallback callback, SkuItem skuItem, Object payload,
                                        Object paramsObject);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The default handles no activity results.
        return false;
    }

    public interface PurchaseCallback {
        void onPurchaseResult(String error, SkuItem skuItem, boolean consumable, Object payload);
    }
    public interface SkuItemsCallback {
        void onSkuItems(List<SkuItem> skuItems);
    }
}
