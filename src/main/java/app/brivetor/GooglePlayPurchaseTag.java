/*
 * Holds a Google Play purchase together with the app's own payload, a string of 16 '&'-separated
 * fields. The two catalog constructors fill the fields from the product and its record and write
 * them into the payload. The six-argument constructor, used by parse2, reads a stored payload back
 * into the same fields by position. setFromBillingDetails and copyFrom then add the store-side
 * token, order id, product id and time. Several getters fall back to payload values when the
 * inherited value is missing or negative.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase tag for Google Play purchases. The tag data is kept in an '&'-separated payload.
 */
public class GooglePlayPurchaseTag extends Purchase{

    /**
     * Each field here except gpToken and payload mirrors one payload field: state is field 1,
     * appVersionCode 2, dateString 4, sessionCount 5, cohort 6, userState 7, errorCode 8,
     * fallbackCount or orientation 9, amount 11, fallbackId 12, deviceId 13, deviceModel 14 and
     * osVersion 15.
     */
    protected int appVersionCode = 0;
    protected int cohort;

    protected int sessionCount;

    protected int userState;
    protected int errorCode;
    protected int state = -1;
    protected int fallbackCount;
    protected String fallbackId;
    protected int orientation;
    protected String gpToken;

    /**
     * NaN marks an unknown price, and getPriceString checks for it before falling back to this
     * value.
     */
    protected double amount = Double.NaN;

    /**
     * Stays null when no payload was built or given, which is what isOwnPurchase tests.
     */
    protected String payload;


    protected String dateString;

    protected String deviceModel;
    protected String osVersion;
    protected String deviceId;

    public GooglePlayPurchaseTag(Product catalogProduct, Issue catalogConfig){

        super(catalogProduct, catalogConfig);

        // Any exception here, including one from the URL encoding, leaves payload null, while
        // fields already assigned keep their values.
        try {
            StringBuilder b = new StringBuilder();
            // Field 0 is the format version; the parser only checks that it is an integer.
            int version = 1;
            b.append(version);

            this.state = 0;

            b.append('&').append(state);

            b.append('&').append(appVersionCode = App.getInstance().getSubscriptionPolicy().getVersionCode());
            b.append('&').append(purchaseType);

            // Locking on DATE_FORMAT serialises use of the shared formatter between this code and
            // the parsing constructor.
            synchronized (DATE_FORMAT) {
                b.append('&').append(this.dateString = DATE_FORMAT.format(this.date = localRecord.getReleaseDate()));
            }

            b.append('&').append(this.sessionCount = localRecord.getGroupId());
            b.append('&').append(this.cohort = localRecord.getGroup().getParentGroupId());
            b.append('&').append(this.userState = localRecord.getId());
            b.append('&').append(this.errorCode = localRecord.getParentId());
            b.append('&').append(this.fallbackCount = catalogProduct.getSubscriptionPeriod());
            // Text values are URL-encoded so that an '&' inside them becomes %26 and cannot split
            // a field; null values become empty fields.
            b.append('&').append(java.net.URLEncoder.encode(productKey, "utf-8"));

            // Field 11 is written with Double.toString, so the parser's Double.parseDouble reads
            // the same value back.
            b.append('&').append(Double.toString(this.amount = this.product.getPriceValue()));
            this.fallbackId = this.product.getCurrencyCode();
            b.append('&').append(this.fallbackId != null ? java.net.URLEncoder.encode(this.fallbackId, "utf-8") : "");
            this.deviceId = App.getInstance().getSubscriptionPolicy().getUdid();
            b.append('&').append(this.deviceId != null ? java.net.URLEncoder.encode(this.deviceId, "utf-8") : "");
            this.deviceModel = App.getInstance().getSubscriptionPolicy().getDeviceInfo();
            b.append('&').append(this.deviceModel != null ? java.net.URLEncoder.encode(this.deviceModel, "utf-8") : "");
            this.osVersion = App.getInstance().getSubscriptionPolicy().getOsVersion();
            b.append('&').append(this.osVersion != null ? java.net.URLEncoder.encode(this.osVersion, "utf-8") : "");

            this.payload = b.toString();


        } catch (Throwable t) {

        }
    }


    /**
     * Field 9 holds the store entry id here instead of the model id. The parser decides which
     * one by checking for TYPE_LOCAL. sessionCount and cohort come from the product's
     * group.
     */
    public GooglePlayPurchaseTag(Product2 catalogProduct){

        super(catalogProduct);

        try {

            StringBuilder b = new StringBuilder();
            int version = 1;
            b.append(version);

            this.state = 0;

            b.append('&').append(state);

            b.append('&').append(appVersionCode = App.getInstance().getSubscriptionPolicy().getVersionCode());
            b.append('&').append(purchaseType);

            synchronized (DATE_FORMAT) {
                b.append('&').append(this.dateString = DATE_FORMAT.format(this.date = localRecord.getReleaseDate()));
            }

            b.append('&').append(this.sessionCount = catalogProduct.getGroup().getId());
            b.append('&').append(this.cohort = catalogProduct.getGroup().getParentGroupId());
            b.append('&').append(this.userState = localRecord.getId());
            b.append('&').append(this.errorCode = localRecord.getParentId());
            b.append('&').append(this.orientation = storeEntry.getId());
            b.append('&').append(java.net.URLEncoder.encode(productKey,"utf-8"));

            b.append('&').append(Double.toString(this.amount = this.product.getPriceValue()));
            this.fallbackId = this.product.getCurrencyCode();
            b.append('&').append(this.fallbackId!=null ? java.net.URLEncoder.encode(this.fallbackId,"utf-8"):"");
            this.deviceId = App.getInstance().getSubscriptionPolicy().getUdid();
            b.append('&').append(this.deviceId!=null ?  java.net.URLEncoder.encode(this.deviceId,"utf-8"):"");
            this.deviceModel = App.getInstance().getSubscriptionPolicy().getDeviceInfo();
            b.append('&').append(this.deviceModel!=null ?  java.net.URLEncoder.encode(this.deviceModel,"utf-8"):"");
            this.osVersion = App.getInstance().getSubscriptionPolicy().getOsVersion();
            b.append('&').append(this.osVersion!=null ?  java.net.URLEncoder.encode(this.osVersion,"utf-8"):"");

            this.payload = b.toString();

        } catch (Throwable t) {

        }

    }

    public GooglePlayPurchaseTag(long purchaseTime,
                                 String orderId,
                                 String gpToken,
                                 String productId,
                                 String payload,
                                 boolean subscription) throws Exception {
        super(purchaseTime, -1, orderId, productId);
        this.subscription = subscription;
        this.gpToken = gpToken;
        // A null payload leaves all tag fields at their defaults, so isOwnPurchase stays false.
        if (payload != null) {
            // strip a leading product id prefix
            if (payload.startsWith(productId) && productId.length() > 0) {
                payload = payload.substring(productId.length() + 1);
            }
            this.payload = payload;
            String[] parts = payload.split("&");
            // Parsed only so that a non-numeric version field throws.
            Integer.parseInt(parts[0]);
            this.state = Integer.parseInt(parts[1]);
            this.appVersionCode = Integer.parseInt(parts[2]);
            this.purchaseType = Integer.parseInt(parts[3]);
            this.dateString = parts[4];
            synchronized (DATE_FORMAT) {
                this.date = DATE_FORMAT.parse(this.dateString);
            }
            this.sessionCount = Integer.parseInt(parts[5]);
            this.cohort = Integer.parseInt(parts[6]);
            this.userState = Integer.parseInt(parts[7]);
            this.errorCode = Integer.parseInt(parts[8]);
            // The parser picks the target of field 9 from the purchase type it read in field 3.
            if (this.purchaseType == Purchase.TYPE_LOCAL) {
                this.orientation = Integer.parseInt(parts[9]);
            } else {
                this.fallbackCount = Integer.parseInt(parts[9]);
            }
            // Decoding undoes the constructors' URL encoding; an empty field decodes to an empty
            // string, not to null.
            this.productKey = URLDecoder.decode(parts[10], "utf-8");
            this.amount = Double.parseDouble(parts[11]);
            this.fallbackId = URLDecoder.decode(parts[12], "utf-8");
            this.deviceId = URLDecoder.decode(parts[13], "utf-8");
            this.deviceModel = URLDecoder.decode(parts[14], "utf-8");
            this.osVersion = URLDecoder.decode(parts[15], "utf-8");
        }
    }

    /**
     * Reads purchaseTime, orderId, gpToken, originalStoreProduct and payload from a JSON object
     * and hands them to the parsing constructor. Missing keys become 0 or empty strings through
     * optLong and optString. Any failure, including a malformed payload, returns null.
     */
    public static GooglePlayPurchaseTag parse2(String payload){

        try {

            JSONObject readObject = new JSONObject(payload);
            long purchaseTime = readObject.optLong("purchaseTime");
            String orderId = readObject.optString("orderId");
            String gpToken = readObject.optString("gpToken");
            String productId = readObject.optString("originalStoreProduct");
            String payload2 = readObject.optString("payload");

            GooglePlayPurchaseTag result = new GooglePlayPurchaseTag(purchaseTime, orderId, gpToken, productId, payload2, false);
            // The subscription flag is derived from the purchase type in the payload and overrides
            // the false passed above.
            result.subscription = result.getPurchaseType()==Purchase.TYPE_SUBSCRIPTION;
            return result;

        } catch (Throwable t) {

        }
        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = super.toJson();
        jo.put("gpToken", this.gpToken);
        jo.put("payload", this.payload);
        return jo;
    }

    /**
     * Two tags match when their type, date and product key agree. If this tag has a non-negative
     * cohort, the cohorts must also agree; with a negative cohort, sessionCount is compared with
     * the other's record index instead. Order id and token are not compared.
     */
    public boolean isSamePurchase(Purchase other){

        if (other==null || !(other instanceof GooglePlayPurchaseTag))
            return false;

        // compare the tags. if there is a difference, return false
        if (this.purchaseType != other.purchaseType)
            return false;

        if (!this.date.equals(other.date))
            return false;

        if (this.cohort<0){ // without a cohort, compare the record index instead
            if (this.sessionCount != other.getRecordIndex()){
                return false;
            }
        } else if (this.cohort != ((GooglePlayPurchaseTag)other).cohort)
            return false;

        if (!this.productKey.equals(other.productKey))
            return false;

        // assume equal
        return true;
    }

    /**
     * Copies the store-side identifiers from a Play Billing purchase. Only the first product id is
     * kept, and a null argument changes nothing.
     */
    public void setFromBillingDetails(com.android.billingclient.api.Purchase details){

        if (details != null) {
            this.gpToken = details.getPurchaseToken();
            this.orderId = details.getOrderId();
            this.originalStoreProduct = details.getProducts().get(0); // first sku
            this.purchaseTime = details.getPurchaseTime();
        }

    }

    public void copyFrom(Purchase p){

        if (p != null){
            // gpToken is taken from getDescription; for another GooglePlayPurchaseTag, that is its
            // gpToken only when it has no product.
            this.gpToken = p.getDescription();
            this.orderId = p.getOrderId();
            this.originalStoreProduct = p.getStoreProductId();
            this.purchaseTime = p.getPurchaseTime();
        }

    }

    /**
     * Tags that carry this app's payload were bought through this app; store purchases restored
     * without one (LegacyPurchaseTag) were not.
     */
    public boolean isOwnPurchase() {
        return this.payload != null;
    }

    @Override
    public int getModelId() {
        // A negative inherited model id falls back to field 9 as fallbackCount; for example, -1
        // becomes the subscription period written by the first constructor.
        int r = super.getModelId();
        return r<0 ? this.fallbackCount : r;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public int getProductIndex() {
        return this.orientation;
    }

    @Override
    public int getIssueId() {
        return this.userState;
    }

    @Override
    public long getExpiryTime() {
        // Always returns the current app time, so the expiry moves with the clock.
        return App.getInstance().getCurrentDate().getTime();
    }

    @Override
    public String getDescription() {
        if (this.product!=null)
            return this.product.getDescription();
        return this.gpToken;
    }

    @Override
    public int getRecordIndex() {
        return this.sessionCount;
    }

    @Override
    public String getPriceString() {
        String o = super.getPriceString();
        // The payload amount is used when the inherited string is null, or when it is empty while
        // an amount is known. For example, "" with amount 4.99 gives "4.99", and null with no
        // amount gives "NaN".
        if (o==null || (o.length()==0 && !Double.isNaN(this.amount)))
            return Double.toString(this.amount);
        return o;
    }

    @Override
    public String getCurrencyCode() {
        String c = super.getCurrencyCode();
        // A null or empty inherited currency falls back to field 12.
        return c==null || c.length()==0 ? this.fallbackId : c;
    }

    @Override
    public double getPrice() {
        double a = super.getPrice();
        // A negative inherited price falls back to the payload amount, which may be NaN.
        return a < 0 ? this.amount : a;
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public String toString(){
        return "GooglePlayPurchaseTag={Payload="+this.payload+"}";
    }
}
