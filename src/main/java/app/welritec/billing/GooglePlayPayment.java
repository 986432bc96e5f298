/*
 * Connects to the Play billing service, looks up product details, launches purchase flows, and
 * restores or consumes owned purchases, feeding verified results into the app's access policy and
 * event bus. Work runs in BillingTask subclasses on the app thread pool, and each one first waits
 * for the shared billingClient to be ready, rebuilding it if dispose has cleared it. Purchase
 * results arrive asynchronously in onPurchasesUpdated. There they are matched against the single
 * pendingPurchase that PurchaseTask created, and finishPurchase then ends it. Each restore
 * replaces restoredPurchases2 and restoredRecords2, and the purchase path reads these maps when
 * the store reports an item as already owned.
 */
package app.welritec.billing;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.LicenceTextLoader;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessItemList;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.welritec.Base64;
import com.obnomex.welritec.Base64DecoderException;
import com.obnomex.welritec.SkuItem;
import com.obnomex.welritec.WelriTecProvider;

import app.brivetor.GooglePlayPurchaseTag;
import app.brivetor.Issue;
import app.brivetor.LegacyPurchaseTag;
import app.brivetor.Product;
import app.brivetor.Product2;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This instance is itself the listener for purchase updates and for the consume and acknowledge
 * answers sent without a dedicated listener, so those answers all land in the overrides near the
 * end of the class.
 */
public class GooglePlayPayment extends WelriTecProvider implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Holds the current client, or null after dispose. Access to it in startConnection and dispose
     * is synchronized on this object.
     */
    private BillingClient billingClient;
    /**
     * Written only by the setup callback. PurchaseTask.doWork and RestoreTask.restorePurchases
     * read it to decide whether to talk to the store at all.
     */
    protected boolean connected = false;
    /**
     * Becomes true only inside a successful setup, so it implies connected. It gates the
     * subscription restore query and subscription purchases.
     */
    protected boolean subscriptionsSupported = false;

    /**
     * Passed to isPurchaseVerified on every check, which decodes it again each time through
     * decodePublicKey.
     */
    protected String publicKeyBase64;

    /**
     * The single purchase in flight. createPendingPurchase refuses a second one while this is set,
     * and finishPurchase clears it.
     */
    protected PendingPurchase pendingPurchase = null;
    /**
     * Holds each detail task from queryItems until both of its queries have answered. Access is
     * synchronized on the list itself.
     */
    protected List<SkuDetailsTask> pendingTasks = new ArrayList<>();


    /**
     * Null until the first restore finishes. After that, each finished restore replaces it
     * wholesale through onPurchasesRestored, and handlePurchase adds new purchases to it, keyed by
     * raw store product id.
     */
    protected HashMap<String,GooglePlayPurchaseTag>restoredPurchases2;
    /**
     * Raw store records keyed like restoredPurchases2. PurchaseTask reads purchase tokens from
     * here when a consumable is reported as already owned.
     */
    protected HashMap<String,Purchase>restoredRecords2;
    /**
     * Set by restore, restoreItems, consumeAll and consumeItems, and cleared in
     * RestoreTask.onPostExecute.
     */
    protected RestoreTask restoreTask;




    /**
     * The connection starts at once and asynchronously, and its outcome is announced through the
     * evWelriTecInitDone event, not through this constructor.
     */
    public GooglePlayPayment(Context c, String pubkeyBase64) throws Exception{
        super(c);
        this.publicKeyBase64 = pubkeyBase64;
        this.startConnection();
    }


    protected synchronized void startConnection(){
        // Only one client exists at a time. dispose nulls it, and the next
        // BillingTask.onPreExecute calls back in here to build a new one.
        if(this.billingClient != null){
            //already connected
            return;
        }
        // Registers this object for purchase updates, which makes onPurchasesUpdated the entry
        // point for every purchase result.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // Setup is asynchronous. Until onBillingSetupFinished runs, connected stays false and
        // isReady() is false, which is what BillingTask.doWork polls for.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult response) {
                // Both flags are reset on every setup result, so a failed setup clears an earlier
                // success. Only a zero result marks the client connected. Subscriptions count as
                // supported only when the "subscriptions" feature also returns zero.
                subscriptionsSupported = false;
                connected = false;

                if (response.getResponseCode() == 0) {
                    connected = true;
                    // The feature check is made only after a zero setup result, so the client is
                    // usable at this point.
                    if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
                        subscriptionsSupported = true;
                    }
                }
                // The event carries the resulting connected flag, so listeners see false for any
                // non-zero setup result.
                EventPoster.post("evWelriTecInitDone", connected);
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Neither flag nor billingClient is changed here, so connected can stay true while
                // the event reports false.
                App.logInfo("WelriTec","WelriTecGoogleApi5->no Play service to bind!");
                EventPoster.post("evWelriTecInitDone", false);
            }
        });

    }

    /**
     * Checks the signature directly, using the algorithm name from the app's signature config.
     * signedData is turned into bytes with the platform default charset and the signature is
     * Base64-decoded first. Each of the four caught exceptions is logged and yields false, while
     * other runtime exceptions propagate to the caller.
     */
    protected boolean verifySignature(java.security.PublicKey pk,String signedData, String signature) {

        try {
            Signature sig = Signature.getInstance(App.getInstance().getSignatureConfig().getSignatureAlgorithm());
            sig.initVerify(pk);
            sig.update(signedData.getBytes());

            if (!sig.verify(Base64.decode(signature))) {
                Log.e("WelriTec", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("WelriTec", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("WelriTec", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("WelriTec", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("WelriTec", "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Repeats the signature check through reflection. The signature class, key class, factory
     * method, the three method names and the byte-array class name all come from the signature
     * config. Any Throwable, including a missing class or method, gives false.
     */
    protected boolean verifyViaReflection(byte[] signedData, Object pubKey, byte[] decodedSig) {
        try {
            Class<?> sigClass = Class.forName(App.getInstance().getSignatureConfig().getSignatureClassName());
            Class<?> keyClass = Class.forName(App.getInstance().getSignatureConfig().getKeyClassName());
            Method getInstance = sigClass.getDeclaredMethod(App.getInstance().getSignatureConfig().getInstanceMethodName(), String.class);

            Object sigObj = getInstance.invoke(this, App.getInstance().getSignatureConfig().getSignatureAlgorithm());
            Method initVerify = sigObj.getClass().getMethod(App.getInstance().getSignatureConfig().getInitVerifyMethodName(), keyClass);
            Method update = sigObj.getClass().getMethod(App.getInstance().getSignatureConfig().getUpdateMethodName(), Class.forName(App.getInstance().getSignatureConfig().getByteArrayClassName()));
            Method verify = sigObj.getClass().getMethod(App.getInstance().getSignatureConfig().getVerifyMethodName(), Class.forName(App.getInstance().getSignatureConfig().getByteArrayClassName()));
            initVerify.invoke(sigObj, pubKey);
            update.invoke(sigObj, signedData);
            // Any return value other than Boolean.FALSE counts as verified. A null return throws
            // inside equals and so ends as false through the catch.
            return !verify.invoke(sigObj, decodedSig).equals(Boolean.FALSE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * A purchase passes only when both the direct check and the reflective check succeed with the
     * same key and signature. A null signedData or an empty signature gives false without any
     * logging. Exceptions from key decoding are swallowed and also give false.
     */
    protected boolean isPurchaseVerified(String base64PublicKey, String signedData, String signature) {
        if(signedData == null) {
            return false;
        }
        boolean verified = false;
        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey publicKey = this.decodePublicKey(base64PublicKey);
                boolean signatureOk = this.verifySignature(publicKey,signedData, signature);
                if (!signatureOk) {
                    Log.e("WelriTec", "signature does not match data.");
                }
                // The reflective check runs only after the direct check has passed. It receives
                // the same decoded key and a fresh Base64 decode of the signature.
                if (signatureOk && this.verifyViaReflection(signedData.getBytes(),publicKey,Base64.decode(signature))) {
                    verified = true;
                }
            }
        } catch (Throwable t) {

        }
        return verified;
    }

    /**
     * get(0) throws when getProducts() is empty; in the restore listeners that lands in their catch. All
     * three values must be non-empty for a purchase to be recorded.
     */
    private static boolean isValidPurchase(Purchase purchase){
        return !TextUtils.isEmpty(purchase.getProducts().get(0)) &&
                !TextUtils.isEmpty(purchase.getPurchaseToken()) &&
                !TextUtils.isEmpty(purchase.getSignature());
    }

    /**
     * Queries owned inapp and subs purchases, waits for both answers, then publishes what it
     * found. In each verified purchase, restoreAll consumes everything. With filterSkus set,
     * matching purchases are consumed and the others are recorded. Otherwise every valid purchase
     * is recorded and acknowledged if needed.
     */
    protected class RestoreTask extends BillingTask{
        protected boolean restoreAll = false;
        protected Set<String>filterSkus = null;
        private boolean subsRunning = false;
        private boolean inappRunning = false;

        public RestoreTask(){
            super();
            // Each task starts with empty maps, so publishing them replaces the previous restore
            // results completely rather than merging with them.
            this.restoredPurchases = new HashMap<>();
            this.restoredRecords = new HashMap<>();
            this.restoreAll = false;
        }


        @Override
        protected Boolean doWork() {
            // BillingTask.doWork waits up to its readiness budget. When that fails, no query is
            // sent and nothing is published.
            if(!super.doWork()){
                return false;
            }
            return restorePurchases();
        }

        /**
         * The polling loop in restorePurchases reads this. Each listener clears its own flag after
         * walking its list.
         */
        protected boolean isRunning(){
            return this.subsRunning || this.inappRunning;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Frees the slot so restore, restoreItems, consumeAll or consumeItems can
            // start a new task.
            restoreTask = null;
        }

        /**
         * Blocks the calling thread while polling. PurchaseTask also calls this directly, outside
         * the restoreTask slot and without the readiness wait in doWork.
         */
        protected boolean restorePurchases() {


            // Reset here because the listeners only ever set it to true.
            restoreDone=false;

            // The inapp query is sent only while connected, and the subs query only when
            // subscriptions are supported. When neither holds, both flags are false and the loop
            // below exits at once.
            if (connected) {
                inappRunning = true;
                billingClient.queryPurchasesAsync("inapp", this.inappListener);
            }else{
                inappRunning = false;
            }

            if (subscriptionsSupported) {
                subsRunning = true;
                billingClient.queryPurchasesAsync("subs", subsListener);
            }else{
                subsRunning = false;
            }

            // Polls every 100 ms for up to 200 rounds, which is roughly 20 seconds. After that,
            // the maps are published even if a listener has not answered yet.
            for(int i=0;i<200;i++){
                if(isRunning()){
                    SystemClock.sleep(100);
                    continue;
                }

                break;
            }

            // The maps are handed over even when empty. onPurchasesRestored then posts an empty
            // list and clears the earlier results.
            GooglePlayPayment.this.onPurchasesRestored(this.restoredPurchases);
            GooglePlayPayment.this.setRestoredRecords(this.restoredRecords);

            // True only if at least one verified purchase with state 1 was consumed or recorded
            // without throwing.
            return restoreDone;
        }

        /**
         * The billingResult is not inspected; the list is walked as delivered.
         */
        private final PurchasesResponseListener inappListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for(final Purchase purchase : list){

                    final String signedData  = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();
                    // Only purchases whose purchase state is 1 are handled; all others are skipped without
                    // touching the maps or restoreDone.
                    if(purchase.getPurchaseState() == 1){
                        // Purchases that fail verification are skipped before any consume, record
                        // or acknowledge.
                        if(!isPurchaseVerified(publicKeyBase64,signedData,signature)){
                            continue;
                        }
                        try{
                            // In restoreAll mode every verified purchase is consumed, and none is
                            // recorded in the maps.
                            if(restoreAll){
                                final ConsumeParams params =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                billingClient.consumeAsync(params, GooglePlayPayment.this);

                            }
                            else if(filterSkus != null &&
                                    filterSkus.contains(purchase.getProducts().get(0))){
                                //found one with same requested product
                                ConsumeParams params =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(params,GooglePlayPayment.this);

                            }
                            else if(isValidPurchase(purchase)){
                                //found one with anything
                                GooglePlayPurchaseTag result = createPurchase(purchase.getPurchaseTime(),purchase.getOrderId(),purchase.getPurchaseToken(),purchase.getProducts().get(0),purchase.getDeveloperPayload(),false);
                                if(result != null){
                                    // Keys are the raw first entry of getProducts(), with no stripSuffix or sku
                                    // mapping.
                                    restoredPurchases.put(purchase.getProducts().get(0),result);
                                    restoredRecords.put(purchase.getProducts().get(0),purchase);
                                }

                                // Recorded purchases not yet acknowledged are acknowledged; the
                                // answer only reaches onAcknowledgePurchaseResponse, which logs
                                // it.
                                if(!purchase.isAcknowledged()){
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,GooglePlayPayment.this);
                                }


                            }
                            // Set in all three branches, so a run that only consumed purchases
                            // still reports success.
                            restoreDone = true;
                        }catch(Throwable t){
                            //continue
                            Log.e("WelriTec","restore error",t);
                        }

                    }
                }
                // Clearing this lets the polling loop in restorePurchases stop waiting for inapp
                // results.
                inappRunning = false;
            }

        };

        /**
         * Same flow as the inapp listener, but the filter also matches the id after stripSuffix
         * and the sku mapping, and recorded purchases are created as subscriptions.
         */
        private final PurchasesResponseListener subsListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                for(final Purchase purchase : list){

                    final String signedData  = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();

                    if(purchase.getPurchaseState() == 1){
                        if(!isPurchaseVerified(publicKeyBase64,signedData,signature)){
                            continue;
                        }

                        try{
                            // The stripped and mapped sku is used only for the filter test. The
                            // maps below still key by the raw store id.
                            String sku = GooglePlayPayment.this.stripSuffix(purchase.getProducts().get(0));
                            if(WelriTecProvider.getSkuMapping() != null){
                                sku = WelriTecProvider.getSkuMapping().toSku(sku);
                            }

                            if(restoreAll){
                                ConsumeParams params =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(params,GooglePlayPayment.this);
                            }
                            else if(
                                    filterSkus != null &&
                                    (filterSkus.contains(purchase.getProducts().get(0)) ||
                                                filterSkus.contains(sku))){
                                //found one with same requested product
                                ConsumeParams params = ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                billingClient.consumeAsync(params, GooglePlayPayment.this);

                            }else if(isValidPurchase(purchase)){
                                //found one with anything
                                GooglePlayPurchaseTag result = createPurchase(purchase.getPurchaseTime(),purchase.getOrderId(),purchase.getPurchaseToken(),purchase.getProducts().get(0),purchase.getDeveloperPayload(),true);

                                if(result != null){
                                    // A second purchase with the same raw id overwrites the first
                                    // one in both maps.
                                    restoredPurchases.put(purchase.getProducts().get(0),result);
                                    restoredRecords.put(purchase.getProducts().get(0),purchase);
                                }


                                if(!purchase.isAcknowledged()){
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,GooglePlayPayment.this);
                                }

                            }

                            restoreDone = true;
                        }catch(Throwable t){
                            //continue
                            Log.e("WelriTec","restore error",t);
                        }

                    }
                }

                // Clearing this lets the polling loop in restorePurchases stop waiting for subs
                // results.
                subsRunning = false;

            }
        };



        /**
         * Filled by the listeners and handed to onPurchasesRestored, which keeps this same map as
         * restoredPurchases2.
         */
        private HashMap<String,GooglePlayPurchaseTag>restoredPurchases;
        private HashMap<String,Purchase>restoredRecords;
        /**
         * Read only as the return value of restorePurchases.
         */
        private boolean restoreDone;


        /**
         * Must be set before the task executes, because the listeners read it while the queries
         * run.
         */
        public void setFilterSkus(Set<String> skus) {
            this.filterSkus=skus;
        }
        /**
         * Takes precedence over filterSkus in both listeners.
         */
        public void markRestoreAll(){
            this.restoreAll = true;
        }



    }

    /**
     * Splits the requested ids between an inapp and a subs query in the constructor, sends each
     * non-empty list once, collects SkuItems from both answers into one results list, and calls
     * the callback once both queries have answered.
     */
    protected class SkuDetailsTask extends BillingTask{

        private WelriTecProvider.SkuItemsCallback callback;
        /**
         * Shared by the two response callbacks, which synchronize on it while adding.
         */
        private List<SkuItem> results = new ArrayList<>();

        /**
         * Set to true only in doWork for a non-empty list and cleared by the matching callback, so
         * an empty list never blocks delivery.
         */
        private boolean inappPending;
        private boolean subsPending;

        public SkuDetailsTask(WelriTecProvider.SkuItemsCallback callback, List<String>skuList){
            super();

            for(String next : skuList){

                String rawId;
                // Without a sku mapping the id is only lowercased, so "Issue_12" queries
                // "issue_12".
                if(WelriTecProvider.getSkuMapping() == null){
                    // Applies when no sku mapping is configured.
                    rawId = next.toLowerCase();
                }else{
                    rawId = WelriTecProvider.getSkuMapping().toStoreSku(next);
                }

                // Ids for which hasConfigKey is true go to the subscription query after
                // expandWithConfig. All other ids are queried as inapp with the id as resolved
                // above.
                if(hasConfigKey(rawId)){
                    this.subsSkus.add(expandWithConfig(rawId));
                }else{
                    this.inappSkus.add(rawId);
                }
            }

            this.callback=callback;
        }

        /**
         * Each callback calls this after clearing its own flag. Only the call that finds both
         * flags clear delivers the results and removes the task from pendingTasks.
         */
        private void deliverResultsIfDone(){
            if(!this.subsPending && !this.inappPending){
                if(this.callback != null){
                    this.callback.onSkuItems(this.results);
                }
                // Uses the same lock as the add in queryItems.
                synchronized (pendingTasks){
                    pendingTasks.remove(this);
                }
            }
        }

        /**
         * A non-zero result or a null list adds nothing but still clears the flag, so the callback
         * can receive a partial or empty list.
         */
        private SkuDetailsResponseListener inappCallback = new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                synchronized (results){
                    if(list != null && billingResult.getResponseCode() == 0){
                        for(SkuDetails next : list){

                            // Inapp ids are mapped back with toSku directly, without stripSuffix.
                            String gsku = next.getSku();
                            String sku = gsku;
                            if(WelriTecProvider.getSkuMapping() != null){
                                sku = WelriTecProvider.getSkuMapping().toSku(sku);
                            }

                            String iso = next.getPriceCurrencyCode();
                            String prirmatiedFormatiert = next.getPrice();
                            String titel = next.getTitle();
                            String type = next.getType();
                            // Only a type of "subs" gives SUBSCRIPTION; everything else becomes
                            // ENTITLED, never CONSUMABLE.
                            SkuItem add = new SkuItem(sku,type.equals("subs")?
                                    SkuItem.SkuType.SUBSCRIPTION:
                                    SkuItem.SkuType.ENTITLED,false);
                            // The SkuDetails payload is what PurchaseTask.doWork requires later,
                            // so only items produced here can be bought.
                            add.setPayload(next);
                            add.setTitle(titel);
                            // The micros amount is divided by 1,000,000, so 4990000 becomes 4.99.
                            double preis = Double.valueOf((double)next.getPriceAmountMicros()/1000000d);
                            add.setPriceInfo(prirmatiedFormatiert, iso, preis);

                            results.add(add);
                        }
                    }
                }

                //check if done
                inappPending = false;
                deliverResultsIfDone();

            }
        };

        /**
         * Mirrors inappCallback, except that ids pass through stripSuffix before the mapping.
         */
        private SkuDetailsResponseListener subsCallback = new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                synchronized (results){
                    if(list != null && billingResult.getResponseCode() == 0){
                        for(SkuDetails next : list){
                            String gsku = next.getSku();
                            // Unlike the inapp path, subscription ids pass through stripSuffix before
                            // the sku mapping.
                            String sku = stripSuffix(gsku);
                            if(WelriTecProvider.getSkuMapping() != null){
                                sku = WelriTecProvider.getSkuMapping().toSku(sku);
                            }

                            String iso = next.getPriceCurrencyCode();
                            String prirmatiedFormatiert = next.getPrice();
                            String titel = next.getTitle();
                            String type = next.getType();
                            SkuItem add = new SkuItem(sku,type.equals("subs")?
                                    SkuItem.SkuType.SUBSCRIPTION:
                                    SkuItem.SkuType.ENTITLED,false);
                            add.setPayload(next);
                            add.setTitle(titel);
                            double preis = Double.valueOf((double)next.getPriceAmountMicros()/1000000d);
                            add.setPriceInfo(prirmatiedFormatiert, iso, preis);

                            results.add(add);
                        }
                    }
                }

                //check if done
                subsPending = false;
                deliverResultsIfDone();

            }
        };


        private List<String> inappSkus = new ArrayList<>();
        private List<String> subsSkus = new ArrayList<>();


        /**
         * Sends the queries and returns at once; the results arrive later in the callbacks.
         */
        @Override
        protected Boolean doWork() {
            if(!super.doWork()){
                return false;
            }

              // With no ids, both branches are skipped, no query is sent, and deliverResultsIfDone
              // is never reached, so the callback is not called.
              if(this.inappSkus.size() > 0){
                  this.inappPending = true;
                SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
                b.setSkusList(this.inappSkus).setType("inapp");

                  billingClient.querySkuDetailsAsync(b.build(),inappCallback);
              }

              if(this.subsSkus.size() > 0){
                  this.subsPending = true;
                  SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
                  b.setSkusList(this.subsSkus).setType("subs");

                  billingClient.querySkuDetailsAsync(b.build(),subsCallback);
              }

              return true;
        }

    }

    /**
     * Uses the restoreTask slot through RestoreTask but replaces the query step. It consumes the
     * given purchases, publishes no maps and leaves restoredPurchases2 untouched.
     */
    protected class RevokeTask extends RestoreTask{
        private List<app.brivetor.Purchase> purchases = new ArrayList<>();

        public RevokeTask(List<app.brivetor.Purchase> items){
            super();
            this.purchases.addAll(items);
        }

        @Override
        protected boolean restorePurchases() {

            // consumeItems already rejects empty lists; this keeps the result false for them as
            // well.
            if(this.purchases.size() == 0){
                return false;
            }

            for(final app.brivetor.Purchase next : this.purchases){
                // getDescription() is used as the purchase token, just as PurchaseTask uses it for
                // the old subscription token.
                String orderID = next.getDescription();
                // Only consumable purchases with a non-empty getDescription() are consumed; the
                // rest are left as they are.
                if(orderID != null && orderID.length() > 0 && next.isConsumable()){

                    ConsumeParams params =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(orderID)
                                    .build();
                    billingClient.consumeAsync(params, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            // The entitlement is removed on result 0 or result 8 alike. Any other
                            // result leaves it in place.
                            if(billingResult.getResponseCode() == 0 || billingResult.getResponseCode()==8){
                                revokeEntitlement(next);
                            }
                        }
                    });

                }
            }
            // Returns true as soon as the requests are sent. onPostExecute then frees the slot
            // while the consume answers may still be outstanding.
            return true;
        }

        protected void revokeEntitlement(app.brivetor.Purchase purchase) {
            GooglePlayPayment.this.removeEntitlement(purchase);
        }
    }

    /**
     * State of the single purchase in flight: the caller's callback, the product being bought, and
     * the app-side purchase object that is posted with each event.
     */
    protected class PendingPurchase{
        /**
         * The millisecond clock as a string. It is returned to callers as the request id and
         * passed back through onPurchaseResult.
         */
        String requestId = ""+System.currentTimeMillis();
        WelriTecProvider.PurchaseCallback callback;
        SkuItem product;
        /**
         * Always a GooglePlayPurchaseTag, because startPurchaseFlow and purchaseItem reject
         * anything else. handlePurchase fills it in from the store record.
         */
        Object purchaseObject;

        protected PendingPurchase(WelriTecProvider.PurchaseCallback callback, SkuItem product, Object o){
            this.callback = callback;
            this.product = product;
            this.purchaseObject= o;

            product.getType();

        }
    }

    /**
     * watches for a response, reconnects to play store if needed
     *
     */
    protected abstract class BillingTask extends LicenceTextLoader{

        @Override
        protected Boolean doWork() {

            // Returns at once when the client is already ready.
            if(billingClient.isReady()){
                //already connected
                return true;
            }

            // The budget of 2000 is spent in steps of 50, giving at most 40 checks of isReady() before
            // the task gives up.
            long timeout = 2000l;
            while (timeout > 0) {
                SystemClock.sleep(50);
                timeout -= 50l;
                if (billingClient.isReady()) {
                    return true;
                } else {
                    continue;
                }
            }
            // After about two seconds without readiness, every subclass doWork returns false
            // without touching the store.
            return false;
        }

        @Override
        protected void onPreExecute() {


            // Rebuilds the client only after dispose has nulled it; doWork then waits for the
            // connection.
            if(billingClient == null){
                startConnection();
            }

        }

    }

    /**
     * Launches one purchase. When the store says the item is already owned, it looks through
     * restored purchases and the access model to decide whether to finish as owned, consume and
     * relaunch, or fail.
     */
    protected class PurchaseTask extends BillingTask{
        /**
         * Null when another purchase was already pending, in which case doWork returns false at
         * once.
         */
        private PendingPurchase pending;
        private Activity activity;
        /**
         * Set only for consumables on result 7, from the restored records. launchBillingFlow
         * consumes it before launching again.
         */
        private String token;
        /**
         * Set only by the five-argument constructor. Its description supplies the old purchase
         * token for a subscription update.
         */
        private app.brivetor.Purchase currentPurchase;


        public PurchaseTask(Activity activity,WelriTecProvider.PurchaseCallback callback, SkuItem product, app.brivetor.Purchase purchaseOrUpgrade){
            super();

            this.activity = activity;

            // May return null when another purchase is pending. The product id below is still
            // rewritten in that case.
            this.pending = GooglePlayPayment.this.createPendingPurchase(callback, product, purchaseOrUpgrade);
            String resolvedId = product.getSku();

            if(product.getType() == SkuItem.SkuType.SUBSCRIPTION){
                // Subscription ids are expanded the same way SkuDetailsTask expands them for the
                // subs query.
                resolvedId = GooglePlayPayment.this.expandWithConfig(resolvedId);
            }

            // The id on the caller's product is rewritten in place, so later lookups by
            // product.getSku() use the subscription id.
            product.setSku(resolvedId);

        }
        public PurchaseTask(Activity activity,WelriTecProvider.PurchaseCallback callback, SkuItem product, app.brivetor.Purchase newPurchase, app.brivetor.Purchase oldPurchase){
            this(activity,callback,product,newPurchase);
            this.currentPurchase = oldPurchase;
        }

        /**
         * startPurchaseFlow and purchaseItem return this value, so a null here tells the caller
         * that no purchase was started.
         */
        public String getRequestId(){
            if(this.pending != null){
                return this.pending.requestId;
            }
            return null;

        }

        /**
         * With a token, the token is consumed first, and the flow is launched from the consume
         * callback only on a zero result. Without a token, the flow is launched directly.
         * flowParams must already have been built by doWork. Every failure goes through
         * reportFailure.
         */
        private void launchBillingFlow(String purchaseToken){
            if(purchaseToken != null){
                ConsumeParams params =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();



                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {

                        if(billingResult.getResponseCode() == 0){

                            BillingResult result = GooglePlayPayment.this.billingClient.launchBillingFlow(activity,flowParams);

                            if(result.getResponseCode() == 0){

                                EventPoster.post("evWelriTecPurchaseInitiated", pending.purchaseObject);

                            }else{
                                //error
                                reportFailure();
                            }


                        }else{
                            //error
                            reportFailure();

                        }


                    }
                });
            }else{
                BillingResult result = GooglePlayPayment.this.billingClient.launchBillingFlow(activity,flowParams);

                if(result.getResponseCode() == 0){

                    EventPoster.post("evWelriTecPurchaseInitiated", pending.purchaseObject);

                }else{
                    reportFailure();

                }
            }
        }

        private BillingFlowParams flowParams;

        /**
         * Posts the failed event 500 ms later and then ends the purchase unsuccessfully.
         * finishPurchase acts on the shared pendingPurchase field, which clears it when it is
         * still this task's purchase.
         */
        private void reportFailure(){
            if(pending != null){
                EventPoster.postDelayed("evWelriTecPurchaseFailed", pending.purchaseObject, 500);
                GooglePlayPayment.this.finishPurchase(pending.product,false,null,null);
            }
        }


        /**
         * The checks run in a fixed order: a pending purchase must exist, the client must be
         * ready, setup must have succeeded, subscriptions must be supported if needed, and the
         * product must carry SkuDetails. Each of these early returns gives false without posting
         * an event or calling finishPurchase.
         */
        @Override
        protected Boolean doWork() {

            if(pending == null){
                //canceled or invalid
                return false;
            }

            if(!super.doWork()){
                return false;
            }

            if(!connected){
                return false;
            }

            if(this.pending.product.getType() == SkuItem.SkuType.SUBSCRIPTION
                    && !subscriptionsSupported){
                return false;
            }
            else if(this.pending.product.getPayload() == null || !(this.pending.product.getPayload() instanceof SkuDetails)){
                return false;
            }
            else{

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails((SkuDetails)this.pending.product.getPayload());
                // Only purchaseItem supplies currentPurchase, which turns this launch into a
                // subscription update from the old token.
                if(currentPurchase != null){
                    builder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams
                                    .newBuilder()
                                    .setOldPurchaseToken(this.currentPurchase.getDescription())
                                    .build()
                    );
                }
                this.flowParams = builder.build();


                BillingResult result = GooglePlayPayment.this.billingClient.launchBillingFlow(activity,flowParams);

                // On a zero result the outcome is not known yet. It arrives later in
                // onPurchasesUpdated, which calls finishPurchase.
                if(result.getResponseCode() == 0){

                    EventPoster.post("evWelriTecPurchaseInitiated", pending.purchaseObject);
                    return true;

                }else if(result.getResponseCode() == 7){
                    //check if found in restore results
                    GooglePlayPurchaseTag restoredPurchase = restoredPurchases2!=null?restoredPurchases2.get(this.pending.product.getSku()):null;
                    try{
                        if(restoredPurchase == null){
                            // Run inline instead of executed, so it does not take the restoreTask
                            // slot, skips the readiness wait and never reaches onPostExecute. It
                            // does replace restoredPurchases2 and restoredRecords2 when it
                            // finishes.
                            RestoreTask restore = new RestoreTask();
                            if(restore.restorePurchases()){
                                if(restoredPurchases2 != null){
                                    restoredPurchase = restoredPurchases2.get(this.pending.product.getSku());
                                }
                            }
                        }
                        // For consumables, the token of the restored record becomes this.token, which
                        // launchBillingFlow consumes before launching again.
                        if(this.pending.product.getType() == SkuItem.SkuType.CONSUMABLE){

                            if(restoredRecords2 != null && restoredRecords2.containsKey(this.pending.product.getSku())){
                                this.token = restoredRecords2.get(this.pending.product.getSku()).getPurchaseToken();
                            }
                        }
                        if(restoredPurchase != null){
                            // A restored purchase not marked as own is bought again; with a null
                            // token the flow is launched directly.
                            if(!restoredPurchase.isOwnPurchase()){
                                //launch anyway
                                launchBillingFlow(this.token);
                            }else{
                                //it is our purchase but may have not been verified - check entitlement
                                //may have a protected access item already, must be verified

                                AccessItemList model = App.getInstance().getAccessPolicy().getAccessModel();
                                // Access items are looked up by order id first, then by
                                // product and date.
                                List<AccessItem> related = model.getItemsByOrderId(restoredPurchase.getOrderId());
                                if(related.isEmpty()){
                                    //try by product and date, just to be sure!
                                    related = model.getItemsByProduct(restoredPurchase.getProductKey(), restoredPurchase.getDate());
                                }
                                // With no access item found, a temporary item is built from the
                                // restored tag and synced. This happens only when both the
                                // purchase record and the local issue resolve; otherwise the check
                                // is skipped and the flow continues below.
                                if(related.isEmpty()){
                                    Product product = restoredPurchase.getPurchaseRecord();
                                    Issue issue = restoredPurchase.resolveLocalRecord();
                                    if(product != null && issue != null){
                                        //re-check with policy
                                        AccessPolicy policy = model.newBuilder();

                                        AccessItem dummy = policy.createFromTag(restoredPurchase);

                                        policy.syncItems();

                                        // The item's validity is read after syncItems, so it
                                        // reflects the synced policy.
                                        if( !dummy.isValid()){
                                            reportFailure();
                                            return false;
                                        }
                                    }

                                }else{
                                    //here we also re-check to be sure
                                    int pending = 0;
                                    for(int i=0;i<related.size();i++){
                                        if(!related.get(i).isValid()){
                                            pending++;
                                        }
                                    }
                                    // Items are synced only when at least one was invalid. The
                                    // second loop then fails the purchase if any item is still
                                    // invalid after the sync.
                                    if(pending > 0){
                                        AccessPolicy policy = model.newBuilder();
                                        policy.syncItems();
                                    }

                                    for(int i=0;i<related.size();i++){
                                        if(!related.get(i).isValid()){
                                            reportFailure();
                                            return false;
                                        }
                                    }
                                }

                                // Entitled products, or the same purchase again, are finished as
                                // successful without a new flow, using the restored order id and
                                // description. The cast is reached only for other types and relies
                                // on purchaseObject being a GooglePlayPurchaseTag.
                                if( this.pending.product.getType() == SkuItem.SkuType.ENTITLED
                                        ||
                                        ((GooglePlayPurchaseTag)this.pending.purchaseObject).isSamePurchase(restoredPurchase)){
                                    //entitlements do not need to be purchased again

                                    GooglePlayPayment.this.finishPurchase(this.pending.product,true,restoredPurchase.getOrderId(),restoredPurchase.getDescription());

                                    return true;
                                }
                                else{
                                    this.launchBillingFlow(this.token);
                                }

                            }

                            return true;
                        }

                        // No restored purchase was found, but a consumable with a known token can
                        // still be consumed and bought again.
                        if(this.pending.product.getType() == SkuItem.SkuType.CONSUMABLE && this.token != null){
                            launchBillingFlow(this.token);
                            return true;
                        }
                        reportFailure();
                        return false;

                    }catch(Throwable t) {
                        // After an exception the purchase is failed, and execution falls through
                        // to return true.
                        reportFailure();
                    }

                    return true;

                }else{
                    //error
                    reportFailure();

                    return true;
                }

            }
        }


    }


    /**
     * Synchronized on this object, the same lock finishPurchase, startConnection and dispose use.
     * A second request while one is pending gets null, and the existing purchase is left
     * untouched.
     */
    protected synchronized PendingPurchase createPendingPurchase(WelriTecProvider.PurchaseCallback callback, SkuItem product, Object o){
        if(this.pendingPurchase != null){
            return null;
        }

        this.pendingPurchase = new PendingPurchase(callback,product,o);

        return this.pendingPurchase;

    }

    /**
     * Does nothing when no purchase is pending. Otherwise it stores the order id and token on the
     * pending product and calls the callback with the pending product and purchase object.
     */
    protected synchronized void finishPurchase(SkuItem product, boolean success, String entitlement, String purchaseToken){
        try{
            if(this.pendingPurchase != null){
                this.pendingPurchase.product.setOrderId(entitlement);
                this.pendingPurchase.product.setDescription(purchaseToken);
                if(this.pendingPurchase.callback != null){
                    //always deliver a product
                    this.pendingPurchase.callback.onPurchaseResult(pendingPurchase.requestId, this.pendingPurchase.product, success, pendingPurchase.purchaseObject);
                }

            }
        }catch(Throwable t){
            t.printStackTrace();
        }finally {
            // Cleared in finally, so a callback that throws still frees the slot for the next
            // purchase.
            this.pendingPurchase = null;
        }
    }



    /**
     * Does nothing unless policies and an access model exist and the object is an
     * app.brivetor.Purchase. The model is rebuilt and replaced only when addPurchase reports a
     * change.
     */
    protected void applyEntitlement(Object purchase){
        if(App.getInstance().getAccessPolicy() == null
                || App.getInstance().getAccessPolicy().getAccessModel() == null || !(purchase instanceof app.brivetor.Purchase)
        ){
            return;
        }

        AccessPolicy policy = App.getInstance().getAccessPolicy().getAccessModel().newBuilder();
        if(policy.addPending((app.brivetor.Purchase) purchase)){
            AccessItemList model = policy.snapshot();
            App.getInstance().getAccessPolicy().setAccessModel(model, false);
        }
    }

    /**
     * Mirrors applyEntitlement with removePending. It runs on failed or cancelled purchases and
     * after a successful revoke consume.
     */
    protected void removeEntitlement(Object purchase) {
        if(App.getInstance().getAccessPolicy() == null
                || App.getInstance().getAccessPolicy().getAccessModel() == null || !(purchase instanceof app.brivetor.Purchase)){
            return;
        }

        AccessPolicy policy = App.getInstance().getAccessPolicy().getAccessModel().newBuilder();
        if(policy.removePending((app.brivetor.Purchase) purchase)){
            AccessItemList model = policy.snapshot();
            App.getInstance().getAccessPolicy().setAccessModel(model, false);
        }
    }

    /**
     * Keeps the given map object itself as restoredPurchases2 and posts its values sorted by
     * purchase time, newest first.
     */
    protected void onPurchasesRestored(HashMap<String,GooglePlayPurchaseTag> map) {
        if(map != null){
            this.restoredPurchases2 = map;
            //deliver final!
            List<app.brivetor.Purchase> purchases = new ArrayList<app.brivetor.Purchase>(map.values());
            Collections.sort(purchases, app.brivetor.Purchase.BY_PURCHASE_TIME_DESC);
            EventPoster.post("evWelriTecPurchasesRestored",purchases);
        }

    }

    /**
     * A null argument leaves the previous records in place.
     */
    protected void setRestoredRecords(HashMap<String, Purchase> records) {
        if(records != null){
            this.restoredRecords2 = records;
        }
    }


    /**
     * Tries GooglePlayPurchaseTag first and falls back to LegacyPurchaseTag, which takes no
     * transaction, if the first constructor throws. Returns null when both throw, and the restore
     * listeners skip null results.
     */
    public GooglePlayPurchaseTag createPurchase(long date, String signature, String data, String id, String transaction,boolean subscription){
        GooglePlayPurchaseTag result = null;
        try{
            result = new GooglePlayPurchaseTag(date,signature,data,id,transaction,subscription);
        }catch(Throwable t){

        }
        if(result == null){
            try{
                result = new LegacyPurchaseTag(date,signature,data,id,subscription);
            }catch(Throwable t){

            }
        }
        return result;
    }

    @Override
    public boolean restore(){
        // restore, restoreItems, consumeAll and consumeItems share one slot. A call while
        // a task holds it returns false and starts nothing.
        if(this.restoreTask != null){
            return false;
        }
        this.restoreTask = new RestoreTask();
        this.restoreTask.executeWithExecutor(App.getInstance().getThreadPool());
        return true;
    }

    @Override
    public boolean restoreItems(Set<String>skusInclude){
        // With a filter, matching owned purchases are consumed and all others are recorded.
        // onPurchasesUpdated uses this for consumables already owned.
        if(this.restoreTask != null){
            return false;
        }
        this.restoreTask = new RestoreTask();
        this.restoreTask.setFilterSkus(skusInclude);
        this.restoreTask.executeWithExecutor(App.getInstance().getThreadPool());
        return true;
    }

    @Override
    public boolean consumeAll(){
        // Consumes every verified owned purchase and records none, which leaves restoredPurchases2
        // empty.
        if(this.restoreTask != null){
            return false;
        }
        this.restoreTask = new RestoreTask();
        this.restoreTask.markRestoreAll();
        this.restoreTask.executeWithExecutor(App.getInstance().getThreadPool());
        return true;
    }


    @Override
    public app.brivetor.Purchase parsePurchase(String data){
        return GooglePlayPurchaseTag.parse2(data);
    }
    @Override
    public app.brivetor.Purchase buildItem(Product p, Issue s){
        return new GooglePlayPurchaseTag(p, s);
    }

    @Override
    public app.brivetor.Purchase parseItem(Product2 other){
        return new GooglePlayPurchaseTag(other);
    }


    /**
     * After this, the next BillingTask.onPreExecute builds a new client. connected and
     * subscriptionsSupported keep their values until the next setup result.
     */
    @Override
    public synchronized void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            EventPoster.post("evWelriTecInitDone", false);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult res){
        // Acknowledge results are only logged, and nothing retries a failed acknowledge.
        Log.e("WelriTec", "onAcknowledgePurchaseResponse result "+res.toString());

    }

    @Override
    public void onConsumeResponse(BillingResult res, String s) {
        // Answers to consumes sent with this object as listener are only logged. RevokeTask and
        // launchBillingFlow pass their own listeners when they need the outcome.
        Log.e("WelriTec", "onConsumeResponse result "+res.toString()+" "+s);

    }

    /**
     * The task is registered before it executes, so deliverResultsIfDone always finds it to
     * remove.
     */
    @Override
    public void queryItems(WelriTecProvider.SkuItemsCallback callback, List<String> ids, String countryCode) {
        //countryCode is unused
        SkuDetailsTask detailsTask = new SkuDetailsTask(callback,ids);
        synchronized (this.pendingTasks){
            pendingTasks.add(detailsTask);
        }
        detailsTask.executeWithExecutor(App.getInstance().getThreadPool());
    }

    /**
     * Any exception is swallowed, so a purchase that throws leaves the pending purchase open.
     */
    private void handlePurchase(final Purchase purchase){
        if(purchase == null){
            return;
        }
        try{
            final String signedData  = purchase.getOriginalJson();
            final String signature = purchase.getSignature();
            // A purchase is handled only while a request is pending. It must match the pending
            // product either by its raw id or by its id after stripSuffix and the sku mapping.
            PendingPurchase pp = pendingPurchase;
            if(pp != null){
                String checkMe = pp.product.getSku();
                String checkMeResolved = GooglePlayPayment.this.stripSuffix(purchase.getProducts().get(0));
                if(WelriTecProvider.getSkuMapping() != null){
                    checkMeResolved = WelriTecProvider.getSkuMapping().toSku(checkMeResolved);
                }
                if(!checkMe.equals(purchase.getProducts().get(0)) && !checkMe.equals(checkMeResolved)){
                    //not our purchase
                    return;
                }
                // A failed check, or a purchase state other than 1, fails the pending purchase.
                if(purchase.getPurchaseState() == 1
                        && isPurchaseVerified(publicKeyBase64,signedData,signature)){



                    // Records the raw store record, so a later result 7 for this product can find
                    // its token.
                    synchronized (restoredRecords2) {
                        restoredRecords2.put(purchase.getProducts().get(0), purchase);
                    }

                    GooglePlayPurchaseTag tag = null;
                    // Only a GooglePlayPurchaseTag is filled in, entitled and stored. For any
                    // other purchase object, tag stays null and the success event carries null.
                    if(pendingPurchase.purchaseObject instanceof GooglePlayPurchaseTag){
                        tag = (GooglePlayPurchaseTag)pendingPurchase.purchaseObject;
                        tag.setFromBillingDetails(purchase);
                        // The entitlement is applied before the consume or acknowledge request is
                        // sent, and it does not wait for their answers.
                        applyEntitlement(tag);

                        synchronized (restoredPurchases2) {
                            restoredPurchases2.put(purchase.getProducts().get(0), tag);
                        }

                        // Consumables not auto-renewing are consumed; otherwise a purchase not
                        // yet acknowledged is acknowledged.
                        if(tag.isConsumable() && !purchase.isAutoRenewing()) {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.consumeAsync(consumeParams, GooglePlayPayment.this);
                        }else if(!purchase.isAcknowledged()){

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,GooglePlayPayment.this);
                        }
                    }


                    // Clears pendingPurchase, so later purchases in the same update list find no
                    // pending request and are ignored.
                    finishPurchase(pendingPurchase.product,true,purchase.getOrderId(), purchase.getPurchaseToken());

                    EventPoster.postDelayed("evWelriTecPurchaseSuccess",tag, 500);

                }else{

                    // The failed event and finishPurchase both use the pending purchase, not the
                    // store record.
                    EventPoster.postDelayed("evWelriTecPurchaseFailed",pendingPurchase.purchaseObject, 500);
                    finishPurchase(pendingPurchase.product,false,purchase.getOrderId(), purchase.getPurchaseToken());
                }

            }
        }catch(Throwable t){

        }
    }

    /**
     * Each purchase in a zero-result update goes through handlePurchase in order. Any other result
     * fails the current pending purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult res, List<Purchase> purchases) {

        Log.e("WelriTec", "onPurchasesUpdated result "+res.toString());

        if (res.getResponseCode() == 0 && purchases != null) {
            //purchase pre-confirmation
            for(Purchase next : purchases){
                handlePurchase(next);
            }

        }else {


            // For result 7 on a consumable, matching owned entries are consumed; with no match, a
            // filtered restore consumes it instead. Either way the current request is still failed
            // below. restoreItems starts nothing if a restore is already running.
            if(res.getResponseCode() == 7){
                // Applies only to consumables. Entitled and subscription products fall straight
                // through to the failure handling below.
                if(pendingPurchase != null && pendingPurchase.product!= null){
                    if(pendingPurchase.product.getSku()!= null && pendingPurchase.product.getType() == SkuItem.SkuType.CONSUMABLE){
                            //may be able to fetch existing record
                            String forID = pendingPurchase.product.getSku();
                            boolean found = false;

                            if(purchases != null){

                                for(Purchase next : purchases){

                                    String purchaseSku = GooglePlayPayment.this.stripSuffix(next.getProducts().get(0));
                                    if(WelriTecProvider.getSkuMapping() != null){
                                        purchaseSku = WelriTecProvider.getSkuMapping().toSku(purchaseSku);
                                    }

                                    // Matches the same way handlePurchase does: by the raw id, or
                                    // by the id after stripSuffix and the sku mapping.
                                    if(forID.equals(next.getProducts().get(0)) || forID.equals(purchaseSku)){
                                        found = true;

                                        //consume this!
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(next.getPurchaseToken())
                                                        .build();
                                        billingClient.consumeAsync(consumeParams, GooglePlayPayment.this);



                                    }
                                }
                            }

                            if(!found){
                                Set<String>skus = new HashSet<>();
                                skus.add(forID);
                                this.restoreItems(skus);
                            }

                   }
                }

            }

            // Any non-zero result, or a zero result with a null list, removes the entitlement for
            // the pending purchase before failing it.
            if (pendingPurchase != null) {
                removeEntitlement(pendingPurchase.purchaseObject);
            }
            // Result 1 posts the cancelled event; every other code, such as 7, posts the failed
            // event.
            String target = res.getResponseCode() == 1 ? "evWelriTecPurchaseCancelled" : "evWelriTecPurchaseFailed";
            if(pendingPurchase != null) {
                EventPoster.postDelayed(target, pendingPurchase.purchaseObject, 500);
                finishPurchase(pendingPurchase.product, false,null,null);
            }
        }
    }


    /**
     * Decoding failures become unchecked exceptions, which isPurchaseVerified catches and turns
     * into false.
     */
    protected PublicKey decodePublicKey(String base64String) {
        try {
            byte[] decodedKey = Base64.decode(base64String);
            KeyFactory keyFactory = KeyFactory.getInstance(App.getInstance().getSignatureConfig().getKeyAlgorithm());
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("WelriTec", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("WelriTec", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Passes no callback, so the outcome is reported only through the posted events.
     */
    @Override
    public String startPurchase(Activity activity, SkuItem product, app.brivetor.Purchase item) {
        return startPurchaseFlow(activity, null, product, item);
    }

    /**
     * Only a GooglePlayPurchaseTag is accepted as the purchase object. Anything else, or a null
     * product, returns null without starting a task.
     */
    public String startPurchaseFlow(Activity activity, WelriTecProvider.PurchaseCallback callback, SkuItem product, Object item) {
        if (product == null ||
                !(item instanceof GooglePlayPurchaseTag)) {
            return null;
        }

        PurchaseTask task = new PurchaseTask(activity, callback, product, (app.brivetor.Purchase) item);
        task.executeWithExecutor(App.getInstance().getThreadPool());
        // Null when another purchase is already pending.
        return task.getRequestId();
    }

    @Override
    public String purchaseItem(Activity activity, WelriTecProvider.PurchaseCallback callback, SkuItem product, Object item, Object oldPurchase) {
        // Both the new and the old purchase must be GooglePlayPurchaseTag. The old one's
        // description supplies the token for the subscription update.
        if (product == null ||
                !(item instanceof GooglePlayPurchaseTag) || !(oldPurchase instanceof GooglePlayPurchaseTag)) {
            return null;
        }

        PurchaseTask task = new PurchaseTask(activity, callback, product, (app.brivetor.Purchase) item, (app.brivetor.Purchase) oldPurchase);
        task.executeWithExecutor(App.getInstance().getThreadPool());
        return task.getRequestId();
    }
    @Override
    public boolean consumeItems(List<app.brivetor.Purchase> purchases){
        // Shares the restoreTask slot with the restore calls, and rejects a null or empty list.
        if(this.restoreTask != null
                || purchases == null || purchases.size() == 0){
            return false;
        }
        this.restoreTask = new RevokeTask(purchases);
        this.restoreTask.executeWithExecutor(App.getInstance().getThreadPool());
        return true;
    }



}
