/*
 * Adapts an older purchase record to the purchase-tag model. The constructor keeps the given
 * payload as identifier, clears payload and state, and fills the version and device fields from
 * the subscription policy. Lookups are lazy and cached in fields: getPurchaseRecord searches the
 * session's pdf places, and getPurchaseType consults the cloud product catalog and sets
 * catalogProduct. getModel, getRecordIndex, getIssueId and resolveLocalRecord build on those two.
 * Only getPurchaseType assigns catalogProduct, so getModel can fall back to it only after that
 * call. Exceptions inside the lookups are swallowed and leave the fields unset.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.util.GmtDateFormat;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyPurchaseTag extends GooglePlayPurchaseTag {

    protected String identifier;
    protected Date keyDate;
    protected Product2 catalogProduct;
    protected Issue issue;

    public LegacyPurchaseTag(long time, String orderId, String productKey, String payload, boolean isSync) throws Exception {
        // The superclass receives the payload, and this class then nulls payload and keeps the
        // value as identifier instead.
        super(time, orderId, productKey, payload, null, isSync);
        this.payload = null;
        this.state = 0;
        this.appVersionCode = App.getInstance().getSubscriptionPolicy().getVersionCode();
        this.identifier = payload;
        this.deviceId = App.getInstance().getSubscriptionPolicy().getUdid();
        this.deviceModel = App.getInstance().getSubscriptionPolicy().getDeviceInfo();
        this.osVersion = App.getInstance().getSubscriptionPolicy().getOsVersion();
    }

    @Override
    public Product getPurchaseRecord() {
        // Memoized. A failed lookup leaves purchaseRecord null and retries on the next call; this
        // includes a null result whose getSubscriptionPeriod throws.
        if (purchaseRecord != null) {
            return purchaseRecord;
        }
        try {
            purchaseRecord = App.getInstance().getInitState().getSessionInfo().findPurchaseItem(getProductKey());
            this.fallbackCount = purchaseRecord.getSubscriptionPeriod();
        } catch(Throwable t) {
        }
        return purchaseRecord;
    }

    // Falls back to a yyyy_MM_dd date embedded in the product key, then to the purchase time.
    @Override
    public Date getDate() {
        Date superDate = super.getDate();
        if (superDate == null && getProductKey() != null && getProductKey().length() > 0) {
            // Replaces each letter with [0-9], giving four digits, underscore, two digits,
            // underscore, two digits.
            final String p = "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
            // Group 2 captures the date. The greedy first group makes it the last date-shaped run
            // in the key, and because one match consumes the whole key, the loop body runs at most
            // once.
            Pattern pattern = Pattern.compile("(.*)(" + p + ")(.*)");
            final Matcher matcher = pattern.matcher(getProductKey());
            while(matcher.find()) {
                String txDate = "";
                try {
                    txDate = matcher.group(2);
                    // A parse failure is swallowed and leaves superDate null, so the purchase time
                    // is used below; a successful parse is also kept in keyDate.
                    superDate = new GmtDateFormat("yyyy_MM_dd").parse(txDate);
                    this.keyDate = superDate;
                } catch(Throwable t) {
                }
            }
        }

        if (superDate == null) {
            // purchaseTime is interpreted as epoch milliseconds by the Date constructor.
            return new Date(purchaseTime);
        }

        return superDate;
    }

    @Override
    public boolean isPending() {
        // Every legacy tag reports itself as pending, whatever its state.
        return true;
    }

    @Override
    public int getIssueId() {
        // -1 when no local issue can be resolved; a found issue is cached, so the second call
        // returns it directly.
        return resolveLocalRecord() == null ? -1 : resolveLocalRecord().getId();
    }

    @Override
    public IssueGroup getModel() {
        // Prefers the purchase record's region. catalogProduct is only set inside getPurchaseType.
        if (getPurchaseRecord() != null) {
            return getPurchaseRecord().getRegion();
        } else if (this.catalogProduct != null) {
            return this.catalogProduct.getGroup();
        }
        return null;
    }

    @Override
    public int getRecordIndex() {
        // -1 when no group is known.
        return getModel() == null ? -1 : getModel().getId();
    }

    @Override
    public Issue resolveLocalRecord() {
        // Only a found issue is cached; a null result is searched again on each call.
        if (issue != null) return issue;
        IssueGroup m = getModel();

        // Within the group, searches by product first, then for an issue at the exact purchase
        // date, then for the issue closest to that date.
        if (m != null) {
            final Product product = this.getPurchaseRecord();
            if (product != null)
                issue = m.findIssue(product);

            if (issue == null) {
                issue = m.findIssue(new Date(getPurchaseTime()));
            }
            if (issue == null) {
                issue = m.findClosestIssue(new Date(getPurchaseTime()));
            }

        }
        return issue;
    }

    @Override
    public int getPurchaseType() {
        // Resolved only while purchaseType is still -1 and an original store product id is known.
        // A catalog match (product ids only, no elements) gives TYPE_LOCAL and copies the catalog
        // id into orientation. Otherwise a probe-subscription key gives TYPE_SUBSCRIPTION, a
        // renewable purchase record TYPE_CONSUMABLE, and anything else TYPE_STANDARD. An exception
        // leaves the field at -1 for the next call.
        if (purchaseType == -1 && originalStoreProduct != null) {
            try {
                final ProductCatalog inAppCatalog = App.getInstance().getInitState().getCloudState();
                catalogProduct = inAppCatalog.findProduct(this.originalStoreProduct, false);

                final Product product = this.getPurchaseRecord();
                if (this.catalogProduct != null) {
                    purchaseType = Purchase.TYPE_LOCAL;
                    this.orientation = catalogProduct.getId();
                } else if (Product.isProbeAbo(getProductKey())) {
                    purchaseType = Purchase.TYPE_SUBSCRIPTION;
                } else if (product != null) {
                    purchaseType = product.isRenewable() ? Purchase.TYPE_CONSUMABLE : Purchase.TYPE_STANDARD;
                } else {
                    purchaseType = Purchase.TYPE_STANDARD;
                }
            } catch (Throwable t) {
            }
        }

        return super.getPurchaseType();
    }

    @Override
    public String toString() {
        // Calls the lazy lookups, so printing a tag can start a session search.
        return "LegacyPurchaseTag={Product="+getPurchaseRecord()+", OriginalStoreProduct='" + getStoreProductId() + "', Group=" + getModel() + "}";
    }
}
