/*
 * Keeps an in-memory list of access items, each granting a product for an issue, group and date
 * range, alongside store purchase tags, pending tags and a saved restore JSON object. Items come
 * from several inputs: restoreFrom and mergeModel load saved state, setPurchaseTags and
 * setFromResponse supply fresh tags and a server response, and rebuildIfValid turns the response's
 * payments plus local tags into a new item list. applyAccessModel then sends unsynced items
 * through the app's sync protocol, settles pending tags and publishes a snapshot. All create*
 * factories share one Calendar field, so each setTime/add/getTime sequence must finish before
 * another factory call starts.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.util.AssertUtil;
import com.obnomex.util.DateUtil;
import com.obnomex.util.GmtDateFormat;

import app.brivetor.IssueGroup;
import app.brivetor.Issue;
import app.brivetor.PdfPlaces;
import app.brivetor.Product;
import app.brivetor.Product2;
import app.brivetor.ProductElement;
import app.brivetor.Purchase;
import app.brivetor.SubscriptionPeriod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only applyAccessModel is synchronized; every other method reads and writes the shared lists
 * without locking.
 */
public class AccessPolicy {

    /**
     * GMT day formatter that importItems uses to parse period dates; rebuildFromPayments creates
     * its own local formatter instead of using this field.
     */
    protected SimpleDateFormat dateFormat = new GmtDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Purchases the rebuild turns into items; setPurchaseTags fills it with resolved tags only,
     * while restoreFrom and mergeModel append to it.
     */
    protected List<Purchase> purchaseTags = new ArrayList<Purchase>();
    /**
     * Purchases awaiting consumption; addPending rejects entries equal to one already present, and
     * applyAccessModel clears the list once none of them is consumable.
     */
    protected List<Purchase> pendingTags = new ArrayList<Purchase>();
    /**
     * The working entitlement list; several paths append without checking equality, so equal items
     * can coexist and indexOf-based lookups only see the first.
     */
    protected List<AccessItem> accessItems = new ArrayList<AccessItem>();

    /**
     * Saved or server-supplied restore object; rebuildIfValid acts only when its "status" is "ok",
     * and rebuildFromPayments reads its "payments" array.
     */
    protected JSONObject restoreJson = null;

    /**
     * GMT calendar shared by the factory methods to compute an end date as start plus a number of
     * days.
     */
    protected Calendar calendar;

    public AccessPolicy(){
        calendar = DateUtil.newGmtCalendar();
    }

    /**
     * Deduplicates by AccessItem equality: when an equal item exists, the newcomer replaces it
     * only if hasMoreDataThan says it carries more data, otherwise the existing one stays; with no
     * match it is appended.
     */
    private void addOrReplace(AccessItem item) {
        int idx = accessItems.indexOf(item);
        if (idx >= 0) {
            if (item.hasMoreDataThan(accessItems.get(idx))) {
                accessItems.set(idx, item);
            }
        } else {
            accessItems.add(item);
        }
    }

    /**
     * Builds an item from the product's subscription period, the issue and its group, and the
     * window's start and length; no price (NaN) or currency is set. createItem types it SINGLE for
     * a window of at most one day and ABO for longer, e.g. days 30 gives an ABO item ending 30
     * days after the start.
     */
    public AccessItem addItem(Product product, PurchaseWindow window, Issue issue, final String storeOrderID) {

        AccessItem item = null;

        // Both branches pass the same day count; a one-day window still goes through createItem,
        // which types it SINGLE because 1 is not greater than 1.
        if (window.days == 1) {

            item = createItem(product.getProductId(), product.getSubscriptionPeriod(), issue.getId(), issue.getGroup().getId(), window.startDate, 1, storeOrderID, null, null, Double.NaN, null, false, false);
        } else {

            item = createItem(product.getProductId(), product.getSubscriptionPeriod(), issue.getId(), issue.getGroup().getId(), window.startDate, window.days, storeOrderID, null, null, Double.NaN, null, false, false);
        }

        // createItem returns null when anything inside it throws, so nothing is appended in that
        // case.
        if (item != null) {

            accessItems.add(item);
        }

        return item;
    }

    /**
     * Turns one purchase into access items, appending each to the list and returning the first one
     * built. Without a purchase record the purchase's store entry is used; with one, the product
     * type decides. Types other than SINGLE_PURCHASE and the ABO_* cases produce nothing and null
     * is returned.
     */
    public AccessItem createFromTag(final Purchase purchase) {

        AccessItem item = null;
        Product product = purchase.getPurchaseRecord();
        if (product == null) {
            // this is a local product

            Product2 localProduct = purchase.getStoreEntry();
            // A purchase that has neither a purchase record nor a store entry yields no item.
            if (localProduct == null) {
                return null;
            }

            // Period and days are both 0, so createItem types the item SINGLE and its end date
            // equals the release date it starts on.
            item = createItem(localProduct.getProductId(), 0, localProduct.getDocument().getId(), localProduct.getGroup().getId(), localProduct.getReleaseDate(), 0, purchase.getOrderId(), purchase.getDescription(), purchase.getStoreProductId(), purchase.getPrice(), purchase.getCurrencyCode(), false, false);

            accessItems.add(item);
        } else {

            switch (product.getType()) {

                // A fixed one-day item; the start is the purchase's date, or its purchase time in
                // milliseconds when that date is null.
                case SINGLE_PURCHASE: {
                    // simply add an item at the given date
                    item = createItem(purchase.getProductKey(), 1, purchase.getIssueId(), purchase.getRecordIndex(), purchase.getDate() != null ? purchase.getDate() : new Date(purchase.getPurchaseTime()), 1, purchase.getOrderId(), purchase.getDescription(), purchase.getStoreProductId(), purchase.getPrice(), purchase.getCurrencyCode(), false, false);
                    accessItems.add(item);
                }
                break;
                case ABO_30:
                case ABO_60:
                case ABO_90:
                case ABO_180:
                case ABO_365:
                case ABO_XDAYS: {

                    // The window comes from the app-wide access policy, using the product, the
                    // app's current date and the issue resolved from the purchase's local record.
                    PurchaseWindow window = App.getInstance().getAccessPolicy().calcDateAndDays(product, App.getInstance().getCurrentDate(), purchase.resolveLocalRecord());

                    // The record index is passed as the group id, and the later group comparison
                    // treats it the same way.
                    item = createItem(purchase.getProductKey(), product.getSubscriptionPeriod(), purchase.getIssueId(), purchase.getRecordIndex(), window.startDate, window.days, purchase.getOrderId(), purchase.getDescription(), purchase.getStoreProductId(), purchase.getPrice(), purchase.getCurrencyCode(), false, false);
                    accessItems.add(item);

                    // The session chain is null-checked step by step; without session groups only
                    // the primary item is created.
                    if (App.getInstance().getInitState() != null && (App.getInstance().getInitState().getSessionInfo() != null && App.getInstance().getInitState().getSessionInfo().getGroups() != null)) {
                        for (IssueGroup group : App.getInstance().getInitState().getSessionInfo().getGroups()) {
                            if (group.hasProduct(purchase.getProductKey())) {
                                // For every other group that offers the same product key, a mirror
                                // item with the same window is added so the subscription covers
                                // that group too; mirrors are appended but never returned.
                                if (group.getId() != purchase.getRecordIndex()) {
                                    // group mismatch, issue might not be in here
                                    // so find most similar issue

                                    final Issue origIssue = purchase.getModel().getIssue(purchase.getIssueId());

                                    // The purchase's issue id is tried first in the target group;
                                    // when it is absent there, the group issue with the original
                                    // issue's release date is looked up instead.
                                    Issue groupIssue = group.getIssue(purchase.getIssueId());

                                    if (groupIssue == null && origIssue != null) {
                                        groupIssue = group.findIssue(origIssue.getReleaseDate());
                                    }

                                    // -1 marks a mirror item whose issue could not be resolved in
                                    // that group.
                                    int groupIssueId = -1;
                                    if (groupIssue != null) {
                                        groupIssueId = groupIssue.getId();
                                    }

                                    AccessItem groupItem = createItem(purchase.getProductKey(), product.getSubscriptionPeriod(), groupIssueId, group.getId(), window.startDate, window.days, purchase.getOrderId(), purchase.getDescription(), purchase.getStoreProductId(), purchase.getPrice(), purchase.getCurrencyCode(), false, false);
                                    accessItems.add(groupItem);
                                }
                            }
                        }
                    }
                }
                break;

            }
        }

        return item;
    }

    /**
     * Membership uses Purchase equality; returns true only when the tag was actually added.
     */
    public boolean addPending(final Purchase purchaseTag) {
        if (!pendingTags.contains(purchaseTag)) {
            pendingTags.add(purchaseTag);
            return true;
        }

        return false;
    }

    /**
     * Packs the current items, purchase tags, pending tags and restore object into an
     * AccessItemList.
     */
    public AccessItemList snapshot() {
        AccessItemList model = new AccessItemList(accessItems, purchaseTags, pendingTags, restoreJson);
        return model;
    }

    /**
     * Snapshots first, then syncs; when any item fails it waits two seconds and retries exactly
     * once. Pending tags are settled only when every item synced: consumable tags with a non-empty
     * description go to the store provider's consumeItems and stay pending, otherwise the pending
     * list is cleared and the snapshot retaken so the published model no longer carries them. The
     * result is published through the app's access policy and returned.
     */
    public synchronized AccessItemList applyAccessModel() {
        AccessItemList cloned = snapshot();

        int numErrors = syncItems();

        if (numErrors > 0) {
            App.logInfo("P4PLib2", "setAccessModel->run with " + numErrors + " syncErrors");
            // An interruption only ends the two-second wait early; the retry still runs.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            // retry
            numErrors = syncItems();

            App.logInfo("P4PLib2", "setAccessModel->run with " + numErrors + " syncErrors after retry...");
        }

        // With sync errors left after the retry, pending tags are left untouched and the snapshot
        // taken before syncing is published.
        if (numErrors == 0) {
            if (pendingTags.size() > 0) {
                List<Purchase> consumables = new ArrayList<Purchase>();
                for (Purchase pTag : pendingTags) {
                    final String key = pTag.getDescription();
                    // A tag counts only if isConsumable is true and its description is non-null
                    // and non-empty; e.g. a consumable tag with an empty description is not
                    // consumed.
                    if (key != null && key.length() > 0 && pTag.isConsumable()) {
                        consumables.add(pTag);
                    }
                }

                // When consumables exist the snapshot is not retaken, so the published model still
                // lists every pending tag.
                if (consumables.size() > 0) {
                    WelriTecProvider.getInstance().consumeItems(consumables);
                } else {
                    pendingTags.clear();

                    // refresh cloned model
                    cloned = snapshot();
                }
            }
        }

        App.getInstance().getAccessPolicy().setAccessModel(cloned);

        return cloned;
    }

    /**
     * Appends the model's tags, pending tags and items with no duplicate checks, and replaces
     * restoreJson outright, with null if the model carries none.
     */
    public void mergeModel(final AccessItemList model) {

        purchaseTags.addAll(model.mPurchaseTags);
        pendingTags.addAll(model.pendingPurchaseTags);

        restoreJson = model.p4pRestore;

        accessItems.addAll(model.getItems());

    }


    /**
     * Factory for subscription items: always ABO and marked synced. With no end date given, the
     * end is the start plus days, e.g. a start on the 1st with days 30 ends on the 31st; a given
     * end date is used as is and days is only stored. A null order id becomes "RESTORED". Any
     * throwable, such as a null start with no end date, makes it return null.
     */
    public AccessItem createAboItem(final String productId,
                                    int productSubscriptionPeriod,
                                    final int issueId,
                                    final int groupId,
                                    final int days,
                                    final Date startDate,
                                    final Date endDate,
                                    final String platform,
                                    final String originalStoreProduct,
                                    final String gpToken,
                                    final String storeOrderID,
                                    final double price,
                                    final String currency,
                                    final boolean restoredViaStore,
                                    final boolean autoRenewal) {
        try {

            AccessItem a = new AccessItem();
            a.mType = AccessItem.AccessType.ABO;
            a.setSync(true);
            a.mProductSubscriptionPeriod = productSubscriptionPeriod;

            a.mDays = days;

            a.mProductId = productId;
            a.mIssueId = issueId;
            a.mGroupId = groupId;

            a.mStartDate = startDate;

            if (endDate == null) {
                calendar.setTime(startDate);
                calendar.add(Calendar.DAY_OF_YEAR, a.mDays);

                a.mEndDate = calendar.getTime();
            } else {
                a.mEndDate = endDate;
            }

            a.mOrderId = storeOrderID != null ? storeOrderID : "RESTORED";
            a.mOriginalStoreProduct = originalStoreProduct;
            a.mGpToken = gpToken;
            a.mPlatform = platform;
            a.mPriceVal = price;
            a.mPriceCurrency = currency;

            a.mIsRestoredViaStore = restoredViaStore;
            a.mIsAutoRenewal = autoRenewal;


            return a;
        } catch (Throwable t) {

            return null;
        }

    }

    /**
     * General factory: types the item ABO only when days exceeds 1, otherwise SINGLE, so days 0
     * and 1 both give SINGLE. Unlike the other factories it never calls setSync(true). A null
     * start gives a null end date. The description goes into the gp-token field, and the platform
     * comes from the app's subscription policy. Any throwable returns null.
     */
    public AccessItem createItem(final String productId, int productSubscriptionPeriod, final int issueId, final int groupId, final Date startDate, final int days, final String storeOrderID, final String description, final String productStoreProductId, final double price, final String currency, final boolean restoredViaStore, final boolean autoRenewal) {
        try {

            AccessItem a = new AccessItem();

            a.mType = days > 1 ? AccessItem.AccessType.ABO : AccessItem.AccessType.SINGLE;
            a.mProductSubscriptionPeriod = productSubscriptionPeriod;

            a.mDays = days;

            a.mProductId = productId;
            a.mIssueId = issueId;
            a.mGroupId = groupId;
            a.mStartDate = startDate;

            if (startDate != null) {
                calendar.setTime(startDate);
                calendar.add(Calendar.DAY_OF_YEAR, a.mDays);

                a.mEndDate = calendar.getTime();
            } else {
                a.mEndDate = null;
            }


            // The order id is kept as given, including null; there is no "RESTORED" default here.
            a.mOrderId = storeOrderID;

            a.mGpToken = description;
            a.mOriginalStoreProduct = productStoreProductId;

            a.mPlatform = App.getInstance().getSubscriptionPolicy().getPlatform();

            a.mPriceVal = price;
            a.mPriceCurrency = currency;

            a.mIsRestoredViaStore = restoredViaStore;
            a.mIsAutoRenewal = autoRenewal;

            return a;
        } catch (Throwable t) {

            return null;
        }
    }


    /**
     * Factory used for coupon payments: marked synced, end date is start plus days, and a null
     * order id becomes "RESTORED". Subscription period and price are left unset. A null start date
     * throws inside the calendar call, so null is returned.
     */
    public AccessItem createRestoredItem(final String productId, final int issueId, final int groupId, final int days, final Date startDate, final String platform, final String storeOrderID) {
        try {

            AccessItem a = new AccessItem();

            a.mType = days > 1 ? AccessItem.AccessType.ABO : AccessItem.AccessType.SINGLE;

            a.setSync(true);

            a.mDays = days;

            a.mProductId = productId;
            a.mIssueId = issueId;
            a.mGroupId = groupId;
            a.mStartDate = startDate;

            calendar.setTime(startDate);
            calendar.add(Calendar.DAY_OF_YEAR, a.mDays);

            a.mEndDate = calendar.getTime();

            a.mOrderId = storeOrderID != null ? storeOrderID : "RESTORED";
            a.mPlatform = platform;

            return a;
        } catch (Throwable t) {

            return null;
        }
    }

    /**
     * Returns null unless PrintAboHelper.parsePrintAbo accepts the product id. A print item has
     * zero days, no issue and no end date, and always gets the "RESTORED" order id.
     */
    public AccessItem createPrintItem(final String productId, final int groupId, final Date startDate, final String platform) {
        try {

            if (PrintAboHelper.parsePrintAbo(productId) == null) {
                return null;
            }

            AccessItem a = new AccessItem();

            a.mType = AccessItem.AccessType.PRINT_ABO;

            a.setSync(true);

            a.mDays = 0;

            a.mProductId = productId;
            a.mGroupId = groupId;
            a.mStartDate = startDate;
            a.mEndDate = null;

            a.mOrderId = "RESTORED";
            a.mPlatform = platform;

            return a;
        } catch (Throwable t) {

            return null;
        }
    }

    /**
     * Factory for one-day items: SINGLE type, marked synced, period and days 1, so the end is the
     * day after the start. Auto-renewal is always false, and a null order id becomes "RESTORED". A
     * null start date returns null.
     */
    public AccessItem createSingleItem(final String productId, final int issueId, final int groupId, final Date startDate, final String platform, final String productStoreProductId, final String description, final String storeOrderID, final double priceVal, final String priceCurr, final boolean restoredViaStore) {
        try {

            AccessItem a = new AccessItem();

            a.mType = AccessItem.AccessType.SINGLE;

            a.setSync(true);

            a.mProductSubscriptionPeriod = 1;
            a.mDays = 1;

            a.mProductId = productId;
            a.mIssueId = issueId;
            a.mGroupId = groupId;
            a.mStartDate = startDate;

            calendar.setTime(startDate);
            calendar.add(Calendar.DAY_OF_YEAR, a.mDays);

            a.mEndDate = calendar.getTime();

            a.mOrderId = storeOrderID != null ? storeOrderID : "RESTORED";

            a.mGpToken = description;
            a.mOriginalStoreProduct = productStoreProductId;

            a.mPlatform = platform;
            a.mPriceVal = priceVal;
            a.mPriceCurrency = priceCurr;
            a.mIsRestoredViaStore = restoredViaStore;
            a.mIsAutoRenewal = false;

            return a;
        } catch (Throwable t) {

            return null;
        }
    }

    /**
     * Returns the first item whose product id equals the purchase's key, ignoring case, but only
     * when that key matches Product.DATE_SUFFIX_PATTERN. Keys without that suffix never match, so
     * buildItemsForTag goes on to build items for them.
     */
    protected AccessItem findMatchingItem(final Purchase purchase) {
        for (int n = 0; n < accessItems.size(); n++) {
            AccessItem item = accessItems.get(n);
            if (item.getProductId().equalsIgnoreCase(purchase.getProductKey())) {
                // product key matched item product id

                if (purchase.getProductKey().matches(Product.DATE_SUFFIX_PATTERN)) {
                    // date suffixed product -> case that model day was
                    // added
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Matches product ids ignoring case; a null date returns every item of that product, otherwise
     * only those whose isActiveOn accepts the date.
     */
    public List<AccessItem> getItemsOn(final String productName, final Date date) {
        final List<AccessItem> result = new ArrayList<>();
        for (AccessItem item : accessItems) {

            if (item.getProductId().equalsIgnoreCase(productName)) {

                if (date == null) {
                    result.add(item);
                } else {
                    if (item.isActiveOn(date)) {
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Despite the name this selects by order id: a null id returns the items whose order id is
     * null, and any other id is compared case-sensitively.
     */
    public List<AccessItem> getItemsByGroup(final String storeOrderID) {
        final List<AccessItem> result = new ArrayList<>();

        if (storeOrderID == null) {
            for (AccessItem item : accessItems) {
                if (item.getOrderId() == null) {
                    result.add(item);
                }
            }
        } else {
            for (AccessItem item : accessItems) {
                if (storeOrderID.equals(item.getOrderId())) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Returns the live list, so a caller that changes it changes this policy's pending state.
     */
    public List<Purchase> getPendingTags() {
        return pendingTags;
    }

    /**
     * Loads saved state by appending to the current lists. A missing array is skipped, items whose
     * JSON fails to construct are dropped silently, and tags that parsePurchase turns into null
     * are left out. restoreJson is overwritten and becomes null when "savedP4PRestore" is absent.
     */
    public void restoreFrom(final JSONObject jsonObject) {

        restoreJson = jsonObject.optJSONObject("savedP4PRestore");

        // Access items: restore
        final JSONArray restoredItemsJsonArray = jsonObject.optJSONArray("savedAccessItems");
        if (restoredItemsJsonArray != null) {
            for (int n = 0; n < restoredItemsJsonArray.length(); n++) {
                JSONObject restoredItemJson = restoredItemsJsonArray.optJSONObject(n);

                try {
                    AccessItem restoredItem = new AccessItem(restoredItemJson);
                    accessItems.add(restoredItem);
                } catch (Throwable t) {

                }
            }
        }

        // Access items: restore purchase tags
        final JSONArray restoredTagsJsonArray = jsonObject.optJSONArray("savedPurchaseTags");
        if (restoredTagsJsonArray != null) {
            for (int n = 0; n < restoredTagsJsonArray.length(); n++) {
                String strTag = restoredTagsJsonArray.optString(n);

                Purchase tag = WelriTecProvider.getInstance().parsePurchase(strTag);

                if (tag != null) {
                    purchaseTags.add(tag);
                }
            }
        }

        // Access items: restore pending tags
        final JSONArray restoredPendingTagsJsonArray = jsonObject.optJSONArray("pendingPurchaseTags");
        if (restoredPendingTagsJsonArray != null) {
            for (int n = 0; n < restoredPendingTagsJsonArray.length(); n++) {
                String strTag = restoredPendingTagsJsonArray.optString(n);

                Purchase tag = WelriTecProvider.getInstance().parsePurchase(strTag);
                if (tag != null) {
                    pendingTags.add(tag);
                }
            }
        }
    }

    /**
     * Rebuilds accessItems from the server payments in restoreJson plus the local purchase tags.
     * Old items are first sorted aside: print items and unsynced items are kept to be merged back
     * at the end, and every old item goes into matchMap so a rebuilt equal item can pick up its
     * order id and missing token data. Payment items whose product can't be resolved land in
     * resyncedItems, which only marks equal tag-built items as synced.
     */
    protected void rebuildFromPayments() throws Exception {

        final List<AccessItem> printAboItems = new ArrayList<>();
        final List<AccessItem> unsyncedItems = new ArrayList<>();

        // Keys and values are the same objects, so a lookup with a new item returns the old item
        // that is equal to it.
        final Map<AccessItem, AccessItem> matchMap = new HashMap<>(accessItems.size() * 2);

        final List<AccessItem> resyncedItems = new ArrayList<>();

        final Set<String> serverProductIds = new HashSet<>();

        // Local GMT day formatter without an explicit locale; it is used for every payment date
        // parsed below.
        SimpleDateFormat dateFormat = new GmtDateFormat("yyyy-MM-dd");

        AppSession session = App.getInstance().getInitState();
        // Both early returns happen before the clear, so without session data the current items
        // stay untouched.
        if (session == null) {
            return;
        }

        final PdfPlaces data = session.getSessionInfo();
        if (data == null) {
            return;
        }

        for (int n = 0; n < accessItems.size(); n++) {
            AccessItem item = accessItems.get(n);
            if (item.getType() == AccessItem.AccessType.PRINT_ABO) {
                printAboItems.add(item);
            } else if (!item.isSync()) {
                unsyncedItems.add(item);
            }

            matchMap.put(item, item);
        }

        // rebuild from model
        accessItems.clear();

        // Requires a "payments" array; getJSONArray throws otherwise, and the exception propagates
        // to the caller.
        JSONArray payments = restoreJson.getJSONArray("payments");
        for (int n = 0; n < payments.length(); n++) {

            final JSONObject productJson = payments.getJSONObject(n);
            final JSONObject product = productJson.getJSONObject("product");

            final String productKey = product.getString("productId");
            serverProductIds.add(productKey);

            // The period decides the item kind in the unresolved branch: 1 gives a single item,
            // more than 1 gives ABO items, and 0 or less gives nothing.
            final int time = product.getInt("subscriptionPeriod");
            final int groupIndex = productJson.optInt("groupID", -1);
            final int issueIndex = productJson.optInt("issueID", -1);

            final JSONArray purchases = productJson.getJSONArray("purchases");

            // groupID defaults to -1; a payment whose group is not in the session data is skipped
            // entirely.
            final IssueGroup group = data.getGroup(groupIndex);

            if (group == null) {
                continue;
            }

            // try to resolve product
            final Product object = group.findProduct(productKey);
            Product2 extension2 = null;

            // The cloud lookup is only attempted when the session has a cloud state.
            if (session.getCloudState() == null) {
                extension2 = null;
            } else {
                extension2 = session.getCloudState().findProduct(productKey, false);
            }

            if (object == null && extension2 == null) {

                // Coupon ids use only the first purchase entry, and their order id comes from the
                // app access policy's getCouponOrderId.
                if (Product.isCouponId(productKey)) {
                    final JSONObject jso = purchases.getJSONObject(0);
                    AccessItem coupon = createRestoredItem(productKey, issueIndex, groupIndex, jso.getInt("days"), dateFormat.parse(jso.getString("date")), jso.optString("sys"), App.getInstance().getAccessPolicy().getCouponOrderId(productKey));
                    if (coupon != null) {
                        accessItems.add(coupon);
                    }
                } else if (productKey.startsWith("PrintAbo.")) {

                    // check if exists

                    boolean exists = false;
                    for (int a = 0; a < printAboItems.size(); a++) {
                        if (printAboItems.get(a).getProductId().equalsIgnoreCase(productKey)) {
                            // found existing

                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {

                        // add new aboitem
                        final JSONObject jso = purchases.getJSONObject(0);
                        AccessItem printAboItem = createPrintItem(productKey, groupIndex, dateFormat.parse(jso.getString("date")), jso.optString("sys"));
                        if (printAboItem != null) {
                            printAboItems.add(printAboItem);
                        }
                    }
                } else {
                    // Items for products known neither to the group nor to the cloud go only to
                    // resyncedItems and are not added to accessItems.
                    for (int p = 0; p < purchases.length(); p++) {
                        final JSONObject jso = purchases.getJSONObject(p);
                        final int days = jso.getInt("days");
                        final Date date = dateFormat.parse(jso.getString("date"));
                        final String platform = jso.optString("sys");
                        final String storeOrderID = jso.optString("orderId", null);
                        jso.optString("transactionId", null);
                        final String gpToken = jso.optString("gpToken", null);
                        final String storeProductId = jso.optString("originalStoreProductId", null);

                        AccessItem localItem;
                        // createSingleItem ignores the entry's days, while createAboItem takes
                        // both the product period and the entry's days.
                        if (time == 1) {
                            localItem = createSingleItem(productKey, issueIndex, groupIndex, date, platform, storeProductId, gpToken, storeOrderID, Double.NaN, null, false);
                        } else if (time > 1) {
                            localItem = createAboItem(productKey, time, issueIndex, groupIndex, days, date, null, platform, storeProductId, gpToken, storeOrderID, Double.NaN, null, false, false);
                        } else localItem = null;

                        if (localItem != null) {
                            resyncedItems.add(localItem);
                        }
                    }
                }
            } else if (object != null) {

                for (int p = 0; p < purchases.length(); p++) {
                    final JSONObject obj = purchases.getJSONObject(p);
                    final int days = obj.getInt("days");
                    final Date date = dateFormat.parse(obj.getString("date"));
                    final String platform = obj.optString("sys");
                    final String storeOrderID = obj.optString("orderId", null);
                    obj.optString("transactionId", null);
                    final String gpToken = obj.optString("gpToken", null);
                    final String storeProductId = obj.optString("originalStoreProductId", null);

                    // SINGLE_PURCHASE gives one item per purchase entry; every other type goes to
                    // the default branch and gets one ABO item per group offering the product.
                    switch (object.getType()) {
                        case SINGLE_PURCHASE: {
                            final AccessItem localItem = createSingleItem(productKey, issueIndex, groupIndex, date, platform, storeProductId, gpToken, storeOrderID, Double.NaN, null, false);
                            if (localItem != null) {

                                // check if existing has same data, if so then keep it
                                AccessItem cc = matchMap.get(localItem);
                                // A matching old item always supplies its order id, even a null
                                // one, but supplies token and store product only where the rebuilt
                                // item lacks them.
                                if (cc != null) {
                                    localItem.mOrderId = cc.mOrderId;

                                    if (localItem.mGpToken == null) {
                                        localItem.mGpToken = cc.mGpToken;
                                    }

                                    if (localItem.mOriginalStoreProduct == null) {
                                        localItem.mOriginalStoreProduct = cc.mOriginalStoreProduct;
                                    }
                                }

                                accessItems.add(localItem);
                            }
                        }
                        break;
                        // Every session group offering the key gets an item, the payment's own
                        // group included only if it offers the product as well.
                        default: {
                            // create abo items for all groups
                            for (IssueGroup grp : session.getSessionInfo().getGroups()) {
                                if (grp.hasProduct(productKey)) {

                                    int rIdx = grp.getId();

                                    // The issue from the payment's group is the reference; when
                                    // that group lacks issueIndex, the current group's issue on
                                    // the purchase date stands in. The target group then tries
                                    // issueIndex and, failing that, the reference's release date,
                                    // and -1 is left when both miss.
                                    Issue origIssue = group.getIssue(issueIndex);

                                    Issue groupIssue = grp.getIssue(issueIndex);

                                    if (origIssue == null) {
                                        origIssue = grp.findIssue(date);
                                    }

                                    if (groupIssue == null && origIssue != null) {
                                        groupIssue = grp.findIssue(origIssue.getReleaseDate());
                                    }

                                    int groupIssueId = -1;

                                    if (groupIssue != null) {
                                        groupIssueId = groupIssue.getId();
                                    }

                                    final AccessItem localItem = createAboItem(productKey, object.getSubscriptionPeriod(), groupIssueId, rIdx, days, date, null, platform, storeProductId, gpToken, storeOrderID, Double.NaN, null, false, false);

                                    if (localItem != null) {

                                        AccessItem cc = matchMap.get(localItem);
                                        if (cc != null) {
                                            localItem.mOrderId = cc.mOrderId;

                                            if (localItem.mGpToken == null) {
                                                localItem.mGpToken = cc.mGpToken;
                                            }

                                            if (localItem.mOriginalStoreProduct == null) {
                                                localItem.mOriginalStoreProduct = cc.mOriginalStoreProduct;
                                            }
                                        }

                                        accessItems.add(localItem);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (extension2 != null) {

                for (int p = 0; p < purchases.length(); p++) {
                    final JSONObject jso = purchases.getJSONObject(p);
                    int days = jso.getInt("days");
                    final Date date = dateFormat.parse(jso.getString("date"));
                    final String platform = jso.optString("sys");
                    final String storeOrderID = jso.optString("orderId", null);
                    jso.optString("transactionId", null);
                    final String gpToken = jso.optString("gpToken", null);
                    final String storeProductId = jso.optString("originalStoreProductId", null);

                    // change days to complete days of childs

                    for (ProductElement e : extension2.findElements(null)) {

                        // find product
                        final Product p2 = session.getSessionInfo().getGroup(e.getPdfPlaceId()).findProduct(e.getProductId());
                        if (p2 != null) {
                            days = Math.max(p2.getSubscriptionPeriod(), days);
                        }
                    }

                    // The combined day count is passed as both the subscription period and the
                    // days, and only the order id is taken from a matching old item.
                    AccessItem localItem = createAboItem(productKey, days, issueIndex, groupIndex, days, date, null, platform, storeProductId, gpToken, storeOrderID, Double.NaN, null, false, false);
                    if (localItem != null) {

                        AccessItem cc = matchMap.get(localItem);
                        if (cc != null) {
                            localItem.mOrderId = cc.mOrderId;
                        }

                        accessItems.add(localItem);
                    }
                }
            }
        }

        // add tags locally, check if not registered
        for (int m = 0; m < purchaseTags.size(); m++) {
            final Purchase tag = purchaseTags.get(m);

            // restored tags already known to the server are only taken if confirmed or consumable
            if (tag.isRestored() && serverProductIds.contains(tag.getProductKey()) && !tag.isConfirmed() && !tag.isConsumable()) {
                continue;
            }

            // Local tags whose key the server reported are built and merged without cross-group
            // mirroring; all other tags go to the branch below, which may add mirrors.
            if (tag.getPurchaseType() == Purchase.TYPE_LOCAL && serverProductIds.contains(tag.getProductKey())) {
                // local product
                List<AccessItem> built = buildItemsForTag(session, tag);
                if (built != null && built.size() > 0) {
                    for (AccessItem localItem : built) {
                        // An item counts as synced when it equals an old item or a payment built
                        // in the unresolved branch; otherwise it stays unsynced, and syncItems
                        // will send it.
                        boolean consumed = matchMap.containsKey(localItem) || resyncedItems.contains(localItem);
                        localItem.setSync(consumed);

                        addOrReplace(localItem);
                    }
                }
            } else {
                List<AccessItem> built = buildItemsForTag(session, tag);
                if (built != null && built.size() > 0) {

                    for (AccessItem item : built) {
                        boolean consumed = matchMap.containsKey(item) || resyncedItems.contains(item);
                        item.setSync(consumed);

                        addOrReplace(item);

                        List<IssueGroup> groups = session.getSessionInfo().getGroupsByName(item.getProductId());
                        // Mirroring happens only when more than one session group shares the
                        // item's product id as a name.
                        if (groups != null && groups.size() > 1) {
                            if (item.getType() == AccessItem.AccessType.ABO) {
                                for (IssueGroup group : groups) {
                                    if (group.getId() != item.getGroupId()) {

                                        Issue groupIssue = group.findIssue(item.mStartDate);
                                        int groupIssueId = -1;
                                        if (groupIssue != null) {
                                            groupIssueId = groupIssue.getId();
                                        }

                                        // Each other group gets a copy with the same start, end,
                                        // days, token, order and price, platform "android",
                                        // restoredViaStore true, and marked synced.
                                        final AccessItem localItem = createAboItem(item.getProductId(), item.getSubscriptionPeriod(), groupIssueId, group.getId(), item.getDays(), item.getStartDate(), item.getEndDate(), "android", item.getOriginalStoreProduct(), item.getGpToken(), item.getOrderId(), item.getPriceVal(), item.getPriceCurrency(), true, item.isAutoRenewal());
                                        localItem.setSync(true);

                                        addOrReplace(localItem);
                                    }
                                }
                            } else if (item.getType() == AccessItem.AccessType.SINGLE) {
                                // SINGLE items are mirrored only when the tag's purchase record
                                // exists and is not group specific.
                                if (tag.getPurchaseRecord() != null && !tag.getPurchaseRecord().isGroupSpecific()) {
                                    for (IssueGroup group : groups) {
                                        if (group.getId() != item.getGroupId()) {

                                            Issue groupIssue = group.findIssue(item.mStartDate);
                                            int groupIssueId = -1;
                                            if (groupIssue != null) {
                                                groupIssueId = groupIssue.getId();
                                            }

                                            final AccessItem localItem = createSingleItem(item.getProductId(), groupIssueId, group.getId(), item.getStartDate(), "android", item.getOriginalStoreProduct(), item.getGpToken(), item.getOrderId(), item.getPriceVal(), item.getPriceCurrency(), true);
                                            localItem.setSync(true);

                                            addOrReplace(localItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unsynced local items absent from the rebuilt list are re-added, so purchases the server
        // has not yet recorded survive the rebuild.
        for (int n = 0; n < unsyncedItems.size(); n++) {
            final AccessItem item = unsyncedItems.get(n);

            if (!accessItems.contains(item)) {
                accessItems.add(item);
            }
        }

        // Print items, including those created above from payments, are appended last when no
        // equal item is present.
        for (int n = 0; n < printAboItems.size(); n++) {
            final AccessItem item = printAboItems.get(n);

            if (!accessItems.contains(item)) {
                accessItems.add(item);
            }
        }

    }

    /**
     * Turns each allowed group entry and each of its purchase periods into an item through
     * createItem, copying order, token, store product, price, currency and flags from proxyItem.
     * New items are appended and returned. For an existing equal item, only its order id is
     * overwritten, and not when the new id is "RESTORED" ignoring case. Any failure returns null,
     * and items appended before it stay in the list.
     */
    public List<AccessItem> importItems(final AccessItem proxyItem, final JSONArray allowedGroups) {

        final AppSession session = App.getInstance().getInitState();

        final List<AccessItem> allowed = new ArrayList<>();

        try {
            for (int a = 0; a < allowedGroups.length(); a++) {

                final JSONObject jo = allowedGroups.getJSONObject(a);

                final int groupId = jo.getInt("groupID");
                final int issueId = jo.optInt("issueID", -1);

                final JSONObject productJson = jo.getJSONObject("product");

                final int productType = productJson.getInt("subscriptionPeriod");
                final String productId = productJson.getString("productId");

                final JSONArray periods = jo.getJSONArray("purchases");
                for (int b = 0; b < periods.length(); b++) {
                    final JSONObject p = periods.getJSONObject(b);

                    final Date startDate = dateFormat.parse(p.getString("date"));
                    final int days = p.getInt("days");

                    // issue id resolved for this period, the requested id stays as lookup key
                    int resolvedIssueId = issueId;

                    // Resolution runs only for issueID -1 with session data present. The group is
                    // asked for issue -1 first, then for the issue on the period's start date.
                    if (issueId == -1 && session != null && session.getSessionInfo() != null) {
                        IssueGroup grp = session.getSessionInfo().getGroup(groupId);
                        Issue iss = null;
                        if (grp != null) {
                            iss = grp.getIssue(issueId);
                        }

                        if (iss == null && grp != null && startDate != null) {
                            iss = grp.findIssue(startDate);
                        }

                        if (iss != null) {
                            resolvedIssueId = iss.getId();
                        }

                        // Still unresolved, every group offering the product is tried in turn with
                        // no break, so the last group that yields an issue decides the id.
                        if (resolvedIssueId == -1) {
                            for (IssueGroup innerGrp : session.getSessionInfo().getGroups()) {
                                if (innerGrp != null) {
                                    if (innerGrp.hasProduct(productId)) {

                                        Issue innerIss = innerGrp.getIssue(issueId);

                                        if (innerIss == null && iss != null) {
                                            innerIss = innerGrp.findIssue(iss.getReleaseDate());
                                        }

                                        if (innerIss == null && startDate != null) {
                                            innerIss = innerGrp.findIssue(startDate);
                                        }

                                        if (innerIss != null) {
                                            resolvedIssueId = innerIss.getId();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // createItem leaves the item unsynced and types it by days: more than 1 gives
                    // ABO, otherwise SINGLE.
                    AccessItem newAccessItem = createItem(productId, productType, resolvedIssueId, groupId, startDate, days, proxyItem.getOrderId(), proxyItem.getGpToken(), proxyItem.getOriginalStoreProduct(), proxyItem.getPriceVal(), proxyItem.getPriceCurrency(), proxyItem.isRestoredViaStore(), proxyItem.isAutoRenewal());
                    final int idx = accessItems.indexOf(newAccessItem);
                    if (idx < 0) {

                        // add unnoticed entry
                        accessItems.add(newAccessItem);
                        allowed.add(newAccessItem);
                    } else if (!newAccessItem.getOrderId().equalsIgnoreCase("RESTORED")) {
                        accessItems.get(idx).mOrderId = newAccessItem.getOrderId();
                    }
                }
            }

            return allowed;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A missing status defaults to "error", so only an explicit "ok", ignoring case, triggers the
     * rebuild; any throwable from it is swallowed after an assertion log with an empty message.
     */
    public void rebuildIfValid() {
        // register payments if available

        if (restoreJson != null) {

            String status = restoreJson.optString("status", "error");
            if (status.equalsIgnoreCase("ok")) {

                try {
                    rebuildFromPayments();
                } catch (Throwable t) {

                    AssertUtil.logAssertionFailure("");
                }
            }
        }
    }

    /**
     * Removes the first tag equal to the argument; returns whether one was present.
     */
    public boolean removePending(final Purchase purchaseTag) {
        if (pendingTags.contains(purchaseTag)) {
            pendingTags.remove(purchaseTag);
            return true;
        }

        return false;
    }

    /**
     * Builds, without adding them, the items one purchase tag stands for. Returns null, not an
     * empty list, when a date-suffixed item already matches or the product can't be resolved.
     * Local tags resolve a cloud product by product index; other tags resolve a session product by
     * key. Each candidate is kept only if no item for the key is active on its start day.
     */
    protected List<AccessItem> buildItemsForTag(final AppSession session, final Purchase purchaseTag) {

        final List<AccessItem> items = new ArrayList<>();

        AccessItem exists = findMatchingItem(purchaseTag);

        if (exists != null) {
            return null;
        }

        // For local tags product is always null, so below only isConsumable picks the single-item
        // path.
        Product product = purchaseTag.getPurchaseType() == Purchase.TYPE_LOCAL ? null : session.getSessionInfo().findPurchaseItem(purchaseTag.getProductKey());
        Product2 product2 = purchaseTag.getPurchaseType() == Purchase.TYPE_LOCAL ? session.getCloudState().getProductById(purchaseTag.getProductIndex()) : null;

        if (product == null && product2 == null) {
            return null;
        }

        // Items sharing this tag's order id; only the SINGLE_PURCHASE check below uses them.
        List<AccessItem> byGroup = getItemsByGroup(purchaseTag.getOrderId());

        if (purchaseTag.getPurchaseType() == Purchase.TYPE_LOCAL) {

            // local product, purchase with product key
            if (product2 != null) {

                // A consumable local tag becomes one item on the cloud product's release date with
                // period and days 0, so createItem types it SINGLE, unsynced.
                if ((product != null && product.getType() == Product.ProductType.SINGLE_PURCHASE) || purchaseTag.isConsumable()) {
                    // single purchase

                    final AccessItem item = createItem(product2.getProductId(), 0, product2.getDocument().getId(), product2.getGroup().getId(), product2.getReleaseDate(), 0, purchaseTag.getOrderId(), purchaseTag.getDescription(), purchaseTag.getStoreProductId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                    items.add(item);
                } else {

                    // order products and get suitable values

                    int days = 0;

                    for (ProductElement e : product2.findElements(null)) {

                        // find product
                        final Product p = session.getSessionInfo().getGroup(e.getPdfPlaceId()).findProduct(e.getProductId());
                        if (p != null) {
                            days = Math.max(p.getSubscriptionPeriod(), days);
                        }
                    }

                    // The span from purchase time to the app's current date is split into periods
                    // using that day count; the first period and each later one become separate
                    // ABO items.
                    List<SubscriptionPeriod> periods = SubscriptionPeriod.splitIntoPeriods(new Date(purchaseTag.getPurchaseTime()), App.getInstance().getCurrentDate(), days);
                    if (periods.size() > 0) {

                        // The first item starts on the day of the earlier of the tag date and the
                        // purchase time; its end is the first period's end, and it is not
                        // auto-renewing.
                        final Date date = DateUtil.startOfDay(purchaseTag.getDate().getTime() < purchaseTag.getPurchaseTime() ? purchaseTag.getDate() : new Date(purchaseTag.getPurchaseTime()));
                        List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), date);
                        if (matchingTime.isEmpty()) {
                            // add

                            final AccessItem item = createAboItem(purchaseTag.getProductKey(), days, purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getModelId(), date, DateUtil.startOfDay(periods.get(0).endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                            items.add(item);
                        }
                    }

                    // Periods after the first start at their own start day and are flagged
                    // auto-renewing.
                    for (int n = 1; n < periods.size(); n++) {
                        final SubscriptionPeriod period = periods.get(n);

                        List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), DateUtil.startOfDay(period.startDate));
                        if (matchingTime.isEmpty()) {
                            // add

                            final AccessItem item = createAboItem(purchaseTag.getProductKey(), days, purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getModelId(), DateUtil.startOfDay(period.startDate), DateUtil.startOfDay(period.endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, true);

                            items.add(item);
                        }
                    }

                }
            }
        } else {

            if (purchaseTag.resolveLocalRecord() != null) {
                Issue validIssue = purchaseTag.resolveLocalRecord();
                // A single purchase is added only when no item shares the order id and none for
                // the key is active on the tag date, dated to the resolved issue's release.
                if (product.getType() == Product.ProductType.SINGLE_PURCHASE && byGroup.isEmpty()) {

                    if (getItemsOn(purchaseTag.getProductKey(), purchaseTag.getDate()).isEmpty()) {
                        final AccessItem item = createSingleItem(purchaseTag.getProductKey(), validIssue.getId(), validIssue.getGroupId(), validIssue.getReleaseDate(), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true);

                        items.add(item);
                    }
                } else {
                    // abo product


                    if (purchaseTag.isConsumable()) {
                        // embedded abo

                        List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), purchaseTag.getDate());
                        if (matchingTime.isEmpty()) {
                            // add

                            final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getModelId(), purchaseTag.getDate(), null, "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                            items.add(item);
                        }
                    } else {

                        // Non-consumable subscriptions are split from purchase time to the tag's
                        // expiry time in steps of the model id, one item per period.
                        long endDate = purchaseTag.getExpiryTime();

                        List<SubscriptionPeriod> periods = SubscriptionPeriod.splitIntoPeriods(new Date(purchaseTag.getPurchaseTime()), new Date(endDate), purchaseTag.getModelId());
                        if (periods.size() > 0) {

                            final Date date = DateUtil.startOfDay(purchaseTag.getDate().getTime() < purchaseTag.getPurchaseTime() ? purchaseTag.getDate() : new Date(purchaseTag.getPurchaseTime()));
                            List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), date);
                            if (matchingTime.isEmpty()) {
                                // add
                                final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getModelId(), date, DateUtil.startOfDay(periods.get(0).endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                                items.add(item);
                            }
                        }

                        for (int n = 1; n < periods.size(); n++) {
                            final SubscriptionPeriod period = periods.get(n);

                            List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), DateUtil.startOfDay(period.startDate));
                            if (matchingTime.isEmpty()) {
                                // add

                                final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getModelId(), DateUtil.startOfDay(period.startDate), DateUtil.startOfDay(period.endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, true);

                                items.add(item);
                            }
                        }
                    }
                }
            } else {

                // Without a resolved issue the model id picks the kind: 1 gives a single item,
                // more than 1 a subscription, and anything else only a restored-tag fallback.
                final int subscription = purchaseTag.getModelId();
                if (subscription == 1) {
                    // single issue

                    final AccessItem item = createSingleItem(purchaseTag.getProductKey(), purchaseTag.getIssueId(), purchaseTag.getRecordIndex(), purchaseTag.getDate() != null ? purchaseTag.getDate() : new Date(purchaseTag.getPurchaseTime()), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true);

                    items.add(item);
                } else if (subscription > 1) {

                    int issueId = purchaseTag.getIssueId();
                    Date date = purchaseTag.getDate();

                    // A restored tag without a date takes the release date of the product region's
                    // issue at purchase time, then the closest issue's, then the purchase time;
                    // the issue id is filled only when it was -1.
                    if (date == null) {
                        if (purchaseTag.isRestored() && product != null && product.getRegion() != null) {

                            Issue look = product.getRegion().findIssue(new Date(purchaseTag.getPurchaseTime()));
                            if (look != null) {
                                date = look.getReleaseDate();
                                if (issueId == -1) {
                                    issueId = look.getId();
                                }
                            } else {
                                look = product.getRegion().findClosestIssue(new Date(purchaseTag.getPurchaseTime()));

                                if (look != null) {
                                    date = look.getReleaseDate();
                                    if (issueId == -1) {
                                        issueId = look.getId();
                                    }
                                } else {
                                    date = new Date(purchaseTag.getPurchaseTime());
                                }
                            }
                        }
                    }

                    // Uses the purchase time when the tag date's day starts at or after it,
                    // otherwise the tag date; e.g. a tag dated the day after purchase starts at
                    // the purchase time, while one dated the same day keeps the tag date.
                    final Date matchDate = DateUtil.startOfDay(date).getTime() >= purchaseTag.getPurchaseTime() ? new Date(purchaseTag.getPurchaseTime()) : date;

                    if (purchaseTag.isConsumable()) {
                        // embedded abo

                        List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), purchaseTag.getDate());
                        // The consumable path checks and starts on the tag's own date, not on the
                        // derived matchDate.
                        if (matchingTime.isEmpty()) {
                            // add

                            final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), issueId, purchaseTag.getRecordIndex(), purchaseTag.getModelId(), purchaseTag.getDate(), null, "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                            items.add(item);
                        }
                    } else {

                        long endDate = purchaseTag.getExpiryTime();

                        List<SubscriptionPeriod> periods = SubscriptionPeriod.splitIntoPeriods(new Date(purchaseTag.getPurchaseTime()), new Date(endDate), purchaseTag.getModelId());
                        if (periods.size() > 0) {

                            List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), matchDate);
                            if (matchingTime.isEmpty()) {
                                // add
                                final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), issueId, purchaseTag.getRecordIndex(), purchaseTag.getModelId(), DateUtil.startOfDay(matchDate), DateUtil.startOfDay(periods.get(0).endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, false);

                                items.add(item);
                            }
                        }

                        for (int n = 1; n < periods.size(); n++) {
                            final SubscriptionPeriod period = periods.get(n);

                            List<AccessItem> matchingTime = getItemsOn(purchaseTag.getProductKey(), DateUtil.startOfDay(period.startDate));
                            if (matchingTime.isEmpty()) {
                                // add

                                final AccessItem item = createAboItem(purchaseTag.getProductKey(), product.getSubscriptionPeriod(), issueId, purchaseTag.getRecordIndex(), purchaseTag.getModelId(), DateUtil.startOfDay(period.startDate), DateUtil.startOfDay(period.endDate), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true, true);

                                items.add(item);
                            }
                        }
                    }
                } else {

                    // Only restored tags reach the fallback, and only for products that are not
                    // group specific; the first group by product name with an issue for the
                    // product gets a single item, and the loop stops there.
                    if (purchaseTag.isRestored()) {


                        if (product != null && !product.isGroupSpecific()) {
                            // take the first group that has an issue for this product

                            for (IssueGroup group : session.getSessionInfo().getGroupsByName(product.getProductId())) {

                                Issue added = group.findIssue(product);
                                if (added != null) {
                                    // add single item as day

                                    final AccessItem item = createSingleItem(product.getProductId(), added.getId(), added.getGroupId(), added.getReleaseDate(), "android", purchaseTag.getStoreProductId(), purchaseTag.getDescription(), purchaseTag.getOrderId(), purchaseTag.getPrice(), purchaseTag.getCurrencyCode(), true);

                                    items.add(item);

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    /**
     * Stores the response JSON for rebuildIfValid and the snapshots to use.
     */
    public void setFromResponse(AccessManager.P4PPaymentsRequest response) {
        restoreJson = response.getJson();
    }

    /**
     * Replaces the tag list with a new one holding only resolved tags; a null argument leaves it
     * empty.
     */
    public void setPurchaseTags(List<Purchase> tags) {

        purchaseTags = new ArrayList<>();
        if (tags == null) {
            return;
        }

        for (int a = 0; a < tags.size(); a++) {
            Purchase purchase = tags.get(a);
            if (purchase.isResolved()) {
                purchaseTags.add(purchase);
            }
        }
    }

    /**
     * Walks the list up to the size captured at the start, so items that synchronize appends
     * during the loop are not visited in this pass. Synced items are skipped. Each success on a
     * single-product item is reported to onTrialAboProcessingCompleted, and each failure adds one
     * to the returned count.
     */
    public int syncItems() {

        int size = accessItems.size();
        int numErrors = 0;
        for (int n = 0; n < size; n++) {
            AccessItem item = accessItems.get(n);
            if (item.isSync()) {
                continue;
            }

            // The protocol comes from the app's access policy but receives this instance.
            boolean result = App.getInstance().getAccessPolicy().getP4PSyncProtocol().synchronize(item, this);
            if (result) {

                if (item.isSingleProduct()) {
                    App.getInstance().getAccessPolicy().onTrialAboProcessingCompleted(item);
                }
            } else {
                numErrors++;
            }
        }

        return numErrors;
    }
}
