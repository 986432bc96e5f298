/*
 * Represents one purchasable store product for an issue group or a single issue, classified by
 * subscription period into a ProductType and a renewable flag. Instances come from streamed JSON,
 * a JSON object, the public constructor or a binary cache, and can be written back as binary or
 * JSON. Store prices load in batches: loadSkuDetails adds the product to a shared static registry
 * and schedules one dispatcher. After 300 ms the dispatcher sends every queued id to the store
 * provider in one query, and the registry's callback attaches details by id and posts one
 * completion event per product.
 */
package app.brivetor;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.welritec.SkuItem;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.util.GmtDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    /**
     * writeTo and toJson store ordinals, which are read back by index, so reordering or inserting
     * constants changes the meaning of cached data.
     */
    public enum ProductType {
        PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS, INVALID
    };

    /**
     * Shared by all products. The registry gathers products until the dispatcher runs, and a
     * non-null dispatcher means a query is already scheduled.
     */
    protected static volatile SkuLoadRegistry pendingRegistry;
    protected static volatile RegistryDispatcher dispatcher;

    static {
        new GmtDateFormat("dd-MM-yyyy");
    }

    /**
     * Becomes ".*[0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].*", which matches any id containing
     * four digits, underscore, two digits, underscore, two digits; for example, "abc1234_56_78"
     * matches.
     */
    public static final String DATE_SUFFIX_PATTERN = ".*yyyy_MM_dd.*".replace("y", "[0-9]")
            .replace("M", "[0-9]").replace("d", "[0-9]");

    protected IssueGroup region;
    protected Issue item;
    protected String productId;
    protected SkuItem skuDetails;
    protected int available;
    protected ProductType type;
    protected int subscriptionPeriod;
    protected String couponCode = "";
    protected boolean renewable = false;

    private Product() {}

    /**
     * Builds a group-level product with no issue from a streamed object. Keys match
     * case-insensitively, webprice is read and dropped, unknown keys are skipped, and absent
     * numbers stay 0. productId must be present when the period is 1 or unlisted, because the
     * classification calls methods on it.
     */
    public static Product fromJsonReader(JsonReader reader, IssueGroup region) throws Exception {
        Product p = new Product();
        p.region = region;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("available")) {
                p.available = reader.nextInt();
            } else if (name.equalsIgnoreCase("subscriptionPeriod")) {
                p.subscriptionPeriod = reader.nextInt();
            } else if (name.equalsIgnoreCase("productId")) {
                p.productId = reader.nextString();
            } else if (name.equalsIgnoreCase("")) {
                p.couponCode = reader.nextString();
            } else if (name.equalsIgnoreCase("webprice")) {
                reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Fixed periods map directly; for example, 90 gives ABO_90, renewable. Period 1 is a
        // single purchase that is renewable only when the id lacks the digit pattern, so "abc" is
        // renewable and "abc1234_56_78" is not.
        switch (p.subscriptionPeriod) {
            case 1:
                p.type = ProductType.SINGLE_PURCHASE;
                p.renewable = !p.productId.matches(DATE_SUFFIX_PATTERN);
                break;
            case 30:
                p.type = ProductType.ABO_30;
                p.renewable = true;
                break;
            case 60:
                p.type = ProductType.ABO_60;
                p.renewable = true;
                break;
            case 90:
                p.type = ProductType.ABO_90;
                p.renewable = true;
                break;
            case 180:
                p.type = ProductType.ABO_180;
                p.renewable = true;
                break;
            case 365:
                p.type = ProductType.ABO_365;
                p.renewable = true;
                break;
            // Other periods go through these checks in order: probe prefix, then store prefix,
            // then any positive period as ABO_XDAYS (for example 14). A period of 0 or less
            // becomes INVALID. Every outcome here is marked renewable.
            default:
                if (isProbeAbo(p.productId)) {
                    // A probe product is valid only while the group's probe subscription has a
                    // positive issue count; a count of zero or less gives INVALID.
                    int count = p.region.getProbeAbo().getIssueCount();
                    if (count == 1) {
                        p.type = ProductType.PROBE_ABO;
                    } else if (count > 0) {
                        p.type = ProductType.PROBE_ABO;
                    } else {
                        p.type = ProductType.INVALID;
                    }
                } else if (hasStorePrefix(p.productId)) {
                    p.type = ProductType.SINGLE_PURCHASE;
                } else if (p.subscriptionPeriod > 0) {
                    p.type = ProductType.ABO_XDAYS;
                } else {
                    p.type = ProductType.INVALID;
                }
                p.renewable = true;
                break;
        }

        return p;
    }

    /**
     * Builds an issue-bound product from the form toJson writes. The defaults (available 1, period
     * 1, SINGLE_PURCHASE) match what toJson omits, and renewable comes from "consumable". Any
     * failure, such as a missing productId, a type index outside the enum or a null item, returns
     * null instead of throwing.
     */
    public static Product fromJson(JSONObject jo, Issue item) throws JSONException {
        try {
            Product p = new Product();
            p.region = item.getGroup().getRootGroup();
            p.item = item;

            p.available = jo.optInt("available", 1);
            p.subscriptionPeriod = jo.optInt("subscriptionPeriod", 1);
            p.type = ProductType.values()[jo.optInt("type", ProductType.SINGLE_PURCHASE.ordinal())];
            p.renewable = jo.optBoolean("consumable", false);
            p.productId = jo.getString("productId");
            p.couponCode = jo.optString("", "");

            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads an issue-bound product from a stream. Type and renewable are set before reading and
     * never derived from the streamed period, so the result is always a non-renewable single
     * purchase. available stays 0, which means unavailable, when its key is absent.
     */
    public static Product fromJsonReaderWithItem(JsonReader reader, Issue item) throws Exception {
        Product p = new Product();
        p.region = item.getGroup().getRootGroup();
        p.item = item;

        p.subscriptionPeriod = 1;
        p.type = ProductType.SINGLE_PURCHASE;
        p.renewable = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("available")) {
                p.available = reader.nextInt();
            } else if (name.equalsIgnoreCase("subscriptionPeriod")) {
                p.subscriptionPeriod = reader.nextInt();
            } else if (name.equalsIgnoreCase("productId")) {
                p.productId = reader.nextString();
            } else if (name.equalsIgnoreCase("")) {
                p.couponCode = reader.nextString();
            } else if (name.equalsIgnoreCase("webprice")) {
                reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return p;
    }

    /**
     * Ids with the "COUPON-" prefix count as coupon ids.
     */
    public static boolean isCouponId(String productId) {
        App.getInstance().getSetupPolicy();
        return productId.startsWith("COUPON-")
                || productId.matches("");
    }

    /**
     * Compares against the store id from the app's setup policy. A null id counts as not prefixed.
     */
    public static boolean hasStorePrefix(String productId) {
        if (productId == null) return false;
        return productId.startsWith(App.getInstance().getSetupPolicy().getStoreId());
    }

    /**
     * Probe products carry the "probeAbo." prefix. Unlike hasStorePrefix, a null id throws
     * NullPointerException.
     */
    public static boolean isProbeAbo(String productId) {
        App.getInstance().getSetupPolicy();
        return productId.startsWith("probeAbo.");
    }

    public IssueGroup getRegion() {
        return region;
    }

    /**
     * Shows "--" until a store query has attached SKU details.
     */
    public String getPriceText() {
        return this.skuDetails == null ? "--" : this.skuDetails.getPrice();
    }

    public String getProductId() {
        return productId;
    }

    public SkuItem getSkuDetails() {
        return this.skuDetails;
    }

    public int getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public ProductType getType() {
        return type;
    }

    /**
     * available is a count: any positive value means purchasable, and 0 or less does not.
     */
    public boolean isAvailable() {
        return available > 0;
    }

    /**
     * Products read with their issue belong to that issue's group only; group products are shared
     * by every group that lists them.
     */
    public boolean isGroupSpecific() {
        return item != null;
    }

    public boolean isRenewable() {
        return renewable;
    }

    public boolean isStorePrefixed() {
        return hasStorePrefix(this.productId);
    }

    /**
     * The first call after a dispatch creates the registry and schedules one dispatcher on the UI
     * thread, and calls within the next 300 ms join that registry. For example, three products
     * loading together produce a single store query with all three ids.
     */
    public void loadSkuDetails() {

        if (pendingRegistry == null) {
            pendingRegistry = new SkuLoadRegistry();
        }
        pendingRegistry.addProduct(this);

        if (dispatcher == null) {
            dispatcher = new RegistryDispatcher();
            App.getInstance().runOnUiThreadDelayed(dispatcher, 300);
        }
    }

    /**
     * Reads fields in exactly the order writeTo writes them, after a version int that must be 1;
     * any other version throws. Region, item and SKU details are not part of the stream.
     */
    public void readFrom(DataInput dIn) throws Exception {
        int version = dIn.readInt();
        if (version != 1) {
            throw OldCacheException.oldCacheException;
        }

        type = ProductType.values()[dIn.readInt()];
        subscriptionPeriod = dIn.readInt();
        available = dIn.readInt();
        renewable = dIn.readBoolean();
        productId = dIn.readUTF();
        couponCode = dIn.readUTF();
    }

    public void writeTo(DataOutput dOut) throws Exception {
        dOut.writeInt(1);

        dOut.writeInt(type.ordinal());
        dOut.writeInt(subscriptionPeriod);
        dOut.writeInt(available);
        dOut.writeBoolean(renewable);
        dOut.writeUTF(productId);
        dOut.writeUTF(couponCode);
    }

    /**
     * Omits fields equal to fromJson's defaults, so fromJson restores them, and writes renewable
     * under "consumable". Returns null if building the object fails.
     */
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            if (type != ProductType.SINGLE_PURCHASE) jo.put("type", type.ordinal());
            if (subscriptionPeriod != 1) jo.put("subscriptionPeriod", subscriptionPeriod);
            if (available != 1) jo.put("available", available);
            if (renewable) jo.put("consumable", renewable);
            jo.put("productId", productId);
            if (couponCode.length() > 0) jo.put("", couponCode);

            return jo;

        } catch (Throwable t) { }

        return null;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Classifies type and renewable the same way fromJsonReader does, and starts available at 1.
     */
    public Product(IssueGroup region, String productId, int period) {
        this.region = region;
        this.productId = productId;
        available = 1;
        subscriptionPeriod = period;

        switch (subscriptionPeriod) {
            case 1: type = ProductType.SINGLE_PURCHASE;
                renewable = !productId.matches(DATE_SUFFIX_PATTERN);
                break;

            case 30: type = ProductType.ABO_30; renewable = true; break;
            case 60: type = ProductType.ABO_60; renewable = true; break;
            case 90: type = ProductType.ABO_90; renewable = true; break;
            case 180: type = ProductType.ABO_180; renewable = true; break;
            case 365: type = ProductType.ABO_365; renewable = true; break;

            default:

                if (isProbeAbo(productId)) {

                    if (region.getProbeAbo().getIssueCount() > 0) {
                        type = ProductType.PROBE_ABO;
                    } else {
                        type = ProductType.INVALID;
                    }

                } else if (hasStorePrefix(this.productId)) {
                    type = ProductType.SINGLE_PURCHASE;
                } else if (subscriptionPeriod > 0) {
                    type = ProductType.ABO_XDAYS;

                } else  {
                    type = ProductType.INVALID;

                }

                renewable = true;
                break;
        }
    }

    /**
     * Sets only the owners. Type, productId and the other fields keep their defaults until
     * something such as readFrom fills them in.
     */
    Product(IssueGroup region, Issue item) {
        this.region = region;
        this.item = item;
    }

    protected static class SkuLoadRegistry implements WelriTecProvider.SkuItemsCallback {

        List<Product2> bundles = new ArrayList<Product2>();
        List<Product> products = new ArrayList<Product>();

        /**
         * For each returned item, every queued product and bundle whose id matches ignoring case
         * gets the details and an event, then is removed, so duplicates of one id are all served.
         * Whatever remains, including everything when skuDetails is null, still gets its event
         * afterwards without details, so each queued entry is announced once.
         */
        @Override
        public void onSkuItems(List<SkuItem> skuDetails) {

            if (skuDetails != null) {
                for (int i = 0; i < skuDetails.size(); i++) {
                    SkuItem sd = skuDetails.get(i);
                    for (final Iterator<Product> it = products.iterator(); it.hasNext(); ) {
                        Product p = it.next();
                        if (p.getProductId().equalsIgnoreCase(sd.getSku())) {
                            p.skuDetails = sd;
                            EventPoster.post("evAboProductSkuLoadingDone", p);
                            it.remove();
                        }
                    }
                    for (final Iterator<Product2> it = bundles.iterator(); it.hasNext(); ) {
                        Product2 b = it.next();
                        if (b.getProductId().equalsIgnoreCase(sd.getSku())) {
                            b.matchPurchase(sd);
                            EventPoster.post("evBundleSkuLoadingDone", b);
                            it.remove();
                        }
                    }

                }
            }

            // notify the entries that got no details as well
            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                EventPoster.post("evAboProductSkuLoadingDone", p);
            }
            for (int i = 0; i < bundles.size(); i++) {
                Product2 b = bundles.get(i);
                EventPoster.post("evBundleSkuLoadingDone", b);
            }
        }

        /**
         * Returns each id once: product ids first, then bundle ids, in insertion order.
         */
        public List<String> getProductIds() {

            List<String> result = new ArrayList<String>();
            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                String prod = p.getProductId();
                if (!result.contains(prod)) {
                    result.add(prod);
                }
            }
            for (int i = 0; i < bundles.size(); i++) {
                Product2 b = bundles.get(i);
                String prod = b.getProductId();
                if (!result.contains(prod)) {
                    result.add(prod);
                }
            }
            return result;
        }

        public void addProduct(Product p) {
            products.add(p);
        }
    }

    protected static class RegistryDispatcher implements Runnable {

        SkuLoadRegistry r;

        @Override
        public void run() {
            // Clears dispatcher and pendingRegistry before querying, so later loadSkuDetails calls
            // start a new batch instead of joining this one. With no store provider, no query runs
            // and the queued products get no events.
            dispatcher = null;
            r = pendingRegistry;
            pendingRegistry = null;
            List<String> ids = r.getProductIds();
            if (WelriTecProvider.getInstance() != null) {
                // The store query is scoped to the country of the subscription policy's locale.
                WelriTecProvider.getInstance().queryItems(r, ids, App.getInstance().getSubscriptionPolicy().getLocale().getCountry());
            }
        }
    }
}
