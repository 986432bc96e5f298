/*
 * Represents one purchase of a store product and links it on demand to the app's catalog records.
 * Three constructors build it from a catalog product with its issue, from stored fields without
 * store product details, or from a cloud store entry; each sets productKey and purchaseType, which
 * later lookups rely on. Getters such as getPurchaseRecord, getStoreEntry, getDate and
 * resolveLocalRecord fill a missing field on first success from App's init state and keep it, so
 * later calls return the cached value. Subclasses supply the ids, state, pending flag and expiry
 * that these lookups and checks use.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.util.GmtDateFormat;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Purchase {

    /**
     * Purchase type codes held in purchaseType and written to JSON by toJson.
     */
    public static int TYPE_STANDARD = 0;
    public static int TYPE_CONSUMABLE = 1;
    public static int TYPE_LOCAL =2;
    public static int TYPE_SUBSCRIPTION =3;

    /**
     * Shared day-month-year formatter in GMT, available to subclasses.
     */
    protected static SimpleDateFormat DATE_FORMAT = new GmtDateFormat("ddMMyyyy");



    protected boolean consumed;
    /**
     * Mirrors purchaseType == TYPE_SUBSCRIPTION in the first two constructors; the store-entry
     * constructor leaves it false because its type is TYPE_LOCAL.
     */
    protected boolean subscription=false;


    /**
     * Null only for restored purchases; getters then fall back to orderId and originalStoreProduct
     * or return null or -1.
     */
    public com.obnomex.welritec.SkuItem product;

    protected long purchaseTime;
    protected String orderId;
    protected String originalStoreProduct;
    protected int purchaseType;
    protected String productKey;


    public Product purchaseRecord;
    public Issue localRecord;

    protected Product2 storeEntry;

    protected Date date;



    /**
     * Throws IllegalArgumentException when productInfo has no SKU details. A subscription SKU
     * gives TYPE_SUBSCRIPTION (3); otherwise a renewable product gives TYPE_CONSUMABLE (1) and a
     * non-renewable one TYPE_STANDARD (0). The purchase time is the moment of construction.
     */
    public Purchase(Product productInfo, Issue issue) {
        this.purchaseRecord = productInfo;
        this.localRecord = issue;
        this.product = productInfo.getSkuDetails();

        if (this.product==null){
            throw new IllegalArgumentException();
        }
        this.purchaseTime = System.currentTimeMillis();
        if (this.product.getType() == com.obnomex.welritec.SkuItem.SkuType.SUBSCRIPTION)
            this.purchaseType = TYPE_SUBSCRIPTION;
        else
            this.purchaseType = productInfo.isRenewable() ? TYPE_CONSUMABLE : TYPE_STANDARD;

        productKey = this.purchaseRecord.getProductId();
        this.subscription=(this.purchaseType==TYPE_SUBSCRIPTION);
    }

    /**
     * Writes the raw fields, not the getter fallbacks; org.json's put drops a key whose value is
     * null, so orderId and originalStoreProduct are absent for purchases built from a catalog
     * product.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("purchaseTime", this.purchaseTime);
        jobj.put("orderId", this.orderId);
        jobj.put("originalStoreProduct", this.originalStoreProduct);
        jobj.put("purchaseType", this.purchaseType);
        return jobj;
    }

    public int getModelId(){

        // Reports the purchase record's subscription period, or -1 when no record is set; it does
        // not trigger the lazy lookup in getPurchaseRecord.
        return this.purchaseRecord!=null ? this.purchaseRecord.getSubscriptionPeriod() : -1;
    }

    public Product getPurchaseRecord() {
        if (this.purchaseRecord!=null)
            return this.purchaseRecord;


        // Looks the product up by productKey in the group from getModel; a miss leaves the field
        // null, so the next call tries again.
        IssueGroup model = getModel();
        if (model!=null){
           this.purchaseRecord = model.findProduct(this.getProductKey());
        }

        return this.purchaseRecord;
    }

    public Product2 getStoreEntry() {
        if (this.storeEntry==null){
            // Returns null without caching when the init or cloud state is missing, so a later
            // call can still resolve the entry.
            if (App.getInstance().getInitState()==null || App.getInstance().getInitState().getCloudState()==null)
                return null;

            this.storeEntry = App.getInstance().getInitState().getCloudState().getProductById(this.getProductIndex());
        }
        return this.storeEntry;
    }

    public Date getDate() {
        if (this.date==null){
            // The date comes from the local issue's release date, not from purchaseTime, and stays
            // null without a local record.
            if (this.localRecord!=null)
                this.date = localRecord.getReleaseDate();
        }
        return this.date;
    }

    public IssueGroup getModel(){

        // The local record's group wins; otherwise the session's group for getRecordIndex is used.
        // The result is not cached.
        if (this.localRecord!=null)
            return this.localRecord.getGroup();

        if (App.getInstance().getInitState()==null || App.getInstance().getInitState().getSessionInfo()==null)
            return null;

        return App.getInstance().getInitState().getSessionInfo().getGroup(this.getRecordIndex());


    }

    public abstract int getProductIndex();
    public abstract int getIssueId();
    public abstract int getRecordIndex();

    public abstract long getExpiryTime();

    public String getDescription(){
        return null;
    }


    /**
     * Tries, in order, the session document for getIssueId, the user issues model, then the
     * group's issue for the purchase record, stopping at the first non-null result and caching it.
     */
    public Issue resolveLocalRecord(){

        if ( this.localRecord!=null)
            return this.localRecord;

        if (App.getInstance().getInitState()==null || App.getInstance().getInitState().getSessionInfo()==null)
            return null;

        int issId = this.getIssueId();
        this.localRecord = App.getInstance().getInitState().getSessionInfo().getDocument(issId);
        UserIssuesModel issueModel = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();

        if (this.localRecord==null && issueModel!=null){
            this.localRecord = issueModel.getIssue(issId);
        }


        if (this.localRecord==null){
            IssueGroup group = getModel();
            Product product=  this.getPurchaseRecord();
            // Only non-renewable products are matched to an issue through their group.
            if (group!=null && product!=null && !product.isRenewable()){
                this.localRecord = group.findIssue(product);
            }
        }

        return   this.localRecord;
    }

    public String getStoreProductId() {
        if (this.product!=null)
            return this.product.getStoreSku();
        else
            return this.originalStoreProduct;
    }

    public String getProductKey() {
        return productKey;
    }



    public String getPriceString() {
        // Double.toString gives, for example, "4.99" for 4.99 and "5.0" for 5.
        if (this.product!=null)
            return Double.toString(this.product.getPriceValue());
        else
            return null;
    }

    public String getCurrencyCode() {
        if (this.product!=null)
            return this.product.getCurrencyCode();
        else
            return null;
    }

    /**
     * Returns -1 for restored purchases, which have no price.
     */
    public double getPrice() {
        if (this.product!=null)
            return this.product.getPriceValue();
        else
            return -1;
    }

    public long getPurchaseTime() {
        return this.purchaseTime;
    }

    public int getPurchaseType() {
        return this.purchaseType;
    }

    public com.obnomex.welritec.SkuItem getProduct() {
        return this.product;
    }

    public String getOrderId() {

        // The stored orderId, set only by the restoring constructor, takes precedence over the
        // product's.
        if (this.orderId!=null)
            return orderId;
        else if (this.product!=null)
            return this.product.getOrderId();
        else
            return null;
    }

    /**
     * Subscriptions are never consumable. A product's SKU type decides when present; otherwise
     * TYPE_CONSUMABLE gives true, and TYPE_LOCAL defers to whether an already set purchase record
     * is renewable. For example, a restored purchase of type 1 returns true.
     */
    public boolean isConsumable() {

        if (this.subscription)
            return false;

        if (this.product!=null)
            return this.product.getType() == com.obnomex.welritec.SkuItem.SkuType.CONSUMABLE;
        else if (this.getPurchaseType() == TYPE_CONSUMABLE)
            return true;
        else if (this.getPurchaseType() == TYPE_LOCAL) {
            if (this.purchaseRecord !=null)
                return this.purchaseRecord.isRenewable();
        }

        return false;
    }

    public boolean isSubscription() {
        return this.subscription;
    }

    public abstract int getState();

    public abstract boolean isPending();

    /**
     * True when pending or when the state is 0 or 1; any other state returns false.
     */
    public boolean isResolved(){

        if (this.isPending())
            return true;

        if(this.getState() == 1 ||
                this.getState() == 0 )
            return true;

        this.getState();
        this.getState();
        return false;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * Restored purchases were rebuilt from stored or store-reported fields and carry no store
     * product details.
     */
    public boolean isRestored() {
        return this.product == null;
    }

    /**
     * State 1 marks a purchase the payment server has confirmed.
     */
    public boolean isConfirmed() {
        return getState() == 1;
    }

    /**
     * Restores a purchase with no store product. The key is mapped through WelriTecProvider when one
     * exists, otherwise it is the raw store id.
     */
    protected Purchase(long purchaseTime, int purchaseType, String orderId, String originalStoreProduct) throws Exception {
        this.purchaseTime = purchaseTime;
        this.purchaseType = purchaseType;

        this.product = null;
        this.originalStoreProduct = originalStoreProduct;
        this.orderId = orderId;


        this.productKey =  WelriTecProvider.getInstance()!=null ? WelriTecProvider.getInstance().getProductKey(originalStoreProduct) : originalStoreProduct;
        this.subscription=(this.purchaseType==TYPE_SUBSCRIPTION);

    }

    /**
     * Throws IllegalArgumentException when the entry has no purchase. purchaseRecord starts null,
     * so getPurchaseRecord resolves it later through productKey.
     */
    public Purchase(Product2 document){
        this.storeEntry = document;
        this.localRecord = document.getDocument();



        this.product = document.getPurchase();

        if (this.product==null){
            throw new IllegalArgumentException();
        }
       this.purchaseTime = System.currentTimeMillis();
        this.purchaseType = TYPE_LOCAL;
        this.purchaseRecord=null;
        this.productKey=this.storeEntry.getProductId();
    }





    /**
     * Sorts newest first by comparing the longs directly, which avoids casting their difference to
     * int; times 200 and 100 put the 200 purchase first.
     */
    public final static Comparator<Purchase> BY_PURCHASE_TIME_DESC = new Comparator<Purchase>() {
        @Override
        public int compare(Purchase a, Purchase b) {

            if (a.getPurchaseTime() > b.getPurchaseTime())
                return -1;
            else if (a.getPurchaseTime() < b.getPurchaseTime())
                return 1;
            else
                return 0;

        }
    };




}
