/*
 * Holds one snapshot of loaded app data: the app config plus data sources, kept by key and, for
 * five known response types, also in typed fields. PolicyHolderBuilder fills it: withDataStore
 * sets the config, and addEntry routes each source by its exact object class. isUpToDate checks
 * the config first and then every source.
 */
package com.obnomex.p4p.core;

import app.brivetor.AdvertisementResponse;
import app.brivetor.AppConfig;
import app.brivetor.ItemListResponse;
import app.brivetor.PdfPlaces;
import app.brivetor.ProductCatalog;
import app.brivetor.ProductListResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSession {

    protected AppConfig dataStore;
    protected ProductCatalog cloudState;
    protected PdfPlaces sessionInfo;
    protected ItemListResponse syncHelper;
    protected AdvertisementResponse cacheInfo;
    protected ProductListResponse cloudGroup;
    /**
     * Keyed by P4PDataSource.getKey(); a second source with the same key replaces the first.
     */
    protected Map<String, P4PDataSource> entries = new HashMap<>();

    protected AppSession() {
        App.getInstance().getCurrentTimeMillis();
    }

    public ProductCatalog getCloudState() {
        return cloudState;
    }

    public P4PDataSource getEntry(String key) {
        return entries.get(key);
    }

    public AppConfig getDataStore() {
        return dataStore;
    }

    public PdfPlaces getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns false as soon as the config needs an update or any source is stale. With no entries,
     * only the config decides. dataStore is read without a null check, so withDataStore must have
     * been called.
     */
    public boolean isUpToDate() {
        if (dataStore.needsUpdate()) {
            return false;
        }

        for (P4PDataSource e : entries.values()) {
            if (!e.isUpToDate()) {
                return false;
            }
        }

        return true;
    }

    public static class PolicyHolderBuilder {

        /**
         * build() hands out this same object, so builder calls made after build still change it.
         */
        protected AppSession holder = new AppSession();

        public AppSession build() {
            return holder;
        }

        public PolicyHolderBuilder withDataStore(AppConfig input) {
            holder.dataStore = input;
            return this;
        }

        public PolicyHolderBuilder addEntry(P4PDataSource src) {
            // Matching uses equals on the class, so subclasses of these types land only in
            // entries. A later source of the same type overwrites the typed field.
            if (src.mObjectClass.equals(PdfPlaces.class)) {
                holder.sessionInfo = (PdfPlaces) src.getData();
            }

            if (src.mObjectClass.equals(ItemListResponse.class)) {
                holder.syncHelper = (ItemListResponse) src.getData();
            }

            if (src.mObjectClass.equals(AdvertisementResponse.class)) {
                holder.cacheInfo = (AdvertisementResponse) src.getData();
            }

            if (src.mObjectClass.equals(ProductCatalog.class)) {
                holder.cloudState = (ProductCatalog) src.getData();
            }

            if (src.mObjectClass.equals(ProductListResponse.class)) {
                holder.cloudGroup = (ProductListResponse) src.getData();
            }

            holder.entries.put(src.getKey(), src);

            return this;
        }

        public PolicyHolderBuilder addAllEntries(List<P4PDataSource> entries) {
            for (int i = 0; i < entries.size(); i++) {
                addEntry(entries.get(i));
            }
            return this;
        }

    }
}
