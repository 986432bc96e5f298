/*
 * Stands in for the billing client inside the app's GooglePlayPayment provider and answers it from
 * lists the test fills. install swaps the store into the provider and announces it, so it must run
 * after the app has created its provider. Prices answer sku queries, launched flows are only
 * recorded, and a purchase reaches the app only when the test calls completePurchase. Restores
 * hand back a copy of owned and bump restores. Every answer is given synchronously, on the calling
 * thread.
 */
package testutil;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EventPoster;
import com.obnomex.welritec.WelriTecProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.welritec.billing.GooglePlayPayment;

/**
 * The tests' own store behind the app's billing provider, in place of Google Play, which the
 * served billing library cannot reach here (so the app alone stays unpaid). It answers prices,
 * launches purchase flows, reports purchases and restores as the test sets them. It holds no key:
 * the purchases it reports carry no valid signature.
 */
public class TestStore extends BillingClient {

    /** Price texts by store sku; the amount is read from the text ("9,99 €"). */
    public final Map<String, String> prices = new HashMap<>();
    /** The purchases the store reports as owned when the app restores. */
    public final List<Purchase> owned = new ArrayList<>();
    /**
     * Each flow the app launched, in order. Launching reports no purchase.
     */
    public final List<BillingFlowParams> flows = new ArrayList<>();
    /** How often the app asked for the owned purchases. */
    public volatile int restores;
    /**
     * The provider whose onPurchasesUpdated receives completed purchases.
     */
    private final GooglePlayPayment provider;

    private TestStore(GooglePlayPayment provider) {
        this.provider = provider;
    }

    /** Connects the app's billing provider to a new test store and tells the app it is ready. */
    public static TestStore install() throws ReflectiveOperationException {
        // Assumes the provider singleton is a GooglePlayPayment; any other provider fails here
        // with a ClassCastException.
        GooglePlayPayment provider = (GooglePlayPayment) WelriTecProvider.getInstance();
        TestStore store = new TestStore(provider);
        // The provider's private fields are set by name. If one is renamed, this throws
        // NoSuchFieldException before any event is posted.
        field("billingClient").set(provider, store);
        field("connected").set(provider, true);
        field("subscriptionsSupported").set(provider, true);
        // Posted last, once all three fields hold, so whatever reacts to the event already finds
        // this store.
        EventPoster.post("evWelriTecInitDone", true);
        return store;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GooglePlayPayment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A purchase of that sku as the store reports it, with a signature no key verifies. */
    public static Purchase purchase(String sku, String orderId) throws Exception {
        // sku and orderId go into the JSON unescaped, so they must not contain quotes or
        // backslashes. For example, orderId "o1" gives the purchase token "token-o1". The purchase
        // time is the current clock.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + orderId
                + "\",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis() + "}", "unsigned");
    }

    /** The user completes the purchase flow: the store reports the purchase to the app. */
    public Purchase completePurchase(String sku, String orderId) throws Exception {
        Purchase p = purchase(sku, orderId);
        // Reported with the shared OK result. The provider handles it before this method returns.
        provider.onPurchasesUpdated(OK, Collections.singletonList(p));
        return p;
    }

    /**
     * Response code 0 is the billing library's OK; every call below shares this one result.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    @Override public boolean isReady() { return true; }
    /**
     * 2 is the library's CONNECTED state.
     */
    @Override public int getConnectionState() { return 2; }
    @Override public BillingResult isFeatureSupported(String feature) { return OK; }
    /**
     * Setup finishes at once, inside the call.
     */
    @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(OK); }
    @Override public void endConnection() { }

    /**
     * Only skus with an entry in prices appear in the answer; the others are left out rather than
     * reported as errors.
     */
    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String price = prices.get(sku);
            if (price != null) {
                // Everything but digits and commas is dropped, then the comma becomes the decimal
                // point. "9,99 €" gives "9,99", then 9.99, then 9990000 after rounding, which
                // absorbs the floating-point error. "1.299,00 €" gives 1299.00. A price with no
                // digits throws NumberFormatException.
                long micros = Math.round(Double.parseDouble(price.replaceAll("[^0-9,]", "").replace(',', '.')) * 1000000);
                try {
                    // The currency is always EUR and the title is the sku itself.
                    details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType() + "\",\"price\":\""
                            + price + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\",\"title\":\"" + sku + "\"}"));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Called even when nothing matched, with an empty list.
        listener.onSkuDetailsResponse(OK, details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The test inspects flows and then decides whether to call completePurchase.
        flows.add(params);
        return OK;
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        // Counted on every call of this overload, whatever the type.
        restores++;
        // Only "inapp" queries see the owned purchases, and they get a copy, so the app never
        // holds the test's list. Any other type gets an empty list.
        listener.onQueryPurchasesResponse(OK, type.equals("inapp") ? new ArrayList<>(owned) : new ArrayList<>());
    }

    /**
     * Consume and acknowledge succeed immediately; consume echoes the purchase's token back.
     */
    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { l.onConsumeResponse(OK, p.getPurchaseToken()); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(OK); }

    /**
     * The params-based and history queries below never call their listener, so a caller waiting on
     * them gets no answer.
     */
    @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
    /**
     * The dialog methods show nothing and report OK.
     */
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return OK; }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return OK; }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return OK; }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
}
