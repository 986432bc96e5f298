/*
 * Holds one store product's identity, type and display details: app sku, store sku, price, title,
 * description, order id and payload. An item is built from either sku form. The first time the
 * other form is asked for, it is derived through the shared skuMapping and cached.
 */
package com.obnomex.welritec;

import mapping.SkuMapping;

public class SkuItem {

    public enum SkuType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION,
    }

    protected SkuType type;
    protected String sku;
    /**
     * Placeholder shown until setPriceInfo runs.
     */
    protected String price = "--";
    protected String currencyCode;
    protected double priceValue;
    protected String title;
    protected String description;
    protected String originalStoreProductId;
    protected String storeSku;
    protected Object payload;
    /**
     * Order id of the store purchase, set when a purchase of this item completes.
     */
    protected String orderId;

    /**
     * Shared by all items and replaced by WelriTecProvider and WelriTecInitializer. Values already
     * derived from an earlier mapping are not updated.
     */
    static SkuMapping skuMapping;

    /**
     * Only one sku form is stored; the other stays null until getSku or getStoreSku derives it.
     */
    public SkuItem(String sku, SkuType type, boolean isStoreSku) {
        if(isStoreSku)
            this.storeSku = sku;
        else
            this.sku = sku;
        this.type = type;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public SkuType getType() {
        return type;
    }

    public void setDetails(String details) {
    }

    public void setReceipt(String json) {
    }

    public String getSku() {
        // The sku is derived and cached only when a mapping exists. Without one, the store sku is
        // returned as is and nothing is cached, so a mapping set later still applies. Example:
        // built from "com.x.gold" with a mapping back to "Gold", the first call stores and returns
        // "Gold".
        if(sku == null) {
            if(skuMapping != null)
                sku = skuMapping.toSku(storeSku);
            else
                return storeSku;
        }
        return sku;
    }

    public Object getPayload() {
        return payload;
    }

    public String getOriginalStoreProductId() {
        return originalStoreProductId;
    }

    public String getPrice() {
        return price;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getStoreSku() {
        // Same lazy scheme as getSku, in the other direction.
        if(storeSku == null) {
            if(skuMapping != null)
                storeSku = skuMapping.toStoreSku(sku);
            else
                return sku;
        }
        return storeSku;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Switches only between CONSUMABLE and ENTITLED; a SUBSCRIPTION item keeps its type.
     */
    public void setConsumable(boolean consumable) {
        if (consumable) {
            if (type == SkuType.ENTITLED)
                type = SkuType.CONSUMABLE;
        } else {
            if (type == SkuType.CONSUMABLE)
                type = SkuType.ENTITLED;
        }
    }

    /**
     * Replaces the sku, for example with its subscription form before a purchase.
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setOriginalStoreProductId(String originalStoreProductId) {
        this.originalStoreProductId = originalStoreProductId;
    }

    public void setPriceInfo(String multiLangPrice, String currencyCode, double priceVal) {
        // Stores the display string, the currency code and the numeric value together.
        price = multiLangPrice;
        this.currencyCode = currencyCode;
        priceValue = priceVal;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints the fields as they are, so a sku form not yet derived shows as null.
        return "SkuItem{" +
                "mSKU='" + sku + '\'' +
                ", mPrice='" + price + '\'' +
                ", mCurrencyCode='" + currencyCode + '\'' +
                ", mPriceVal=" + priceValue +
                ", mOriginalStoreProductId='" + originalStoreProductId + '\'' +
                ", mStoreSku='" + storeSku + '\'' +
                '}';
    }
}
