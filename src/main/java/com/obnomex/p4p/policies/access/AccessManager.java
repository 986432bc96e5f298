/*
 * Decides which issues and issue groups the user may open. It combines fixed per-document and
 * per-group grants, a cached list of access items, the user's local issues and any registered
 * external abos. The item list is held in memory, written to a per-user file opened with the
 * build's file key, and read back when the user id is established; each replacement posts
 * evDocAccessUpdated. Purchase, restore, coupon, trial and free-issue flows run on the app's
 * single executor and end by building a new list through AccessPolicy and applying it. A restore
 * waits for both the server payments list and the store's restored purchases before merging them.
 */
package com.obnomex.p4p.policies.access;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.AnalyticsTracker;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.p4p.core.HttpRequestFactory.HttpRequest;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.welritec.WelriTecInitializer;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.welritec.SkuItem;
import com.obnomex.util.DateUtil;
import com.obnomex.util.FileUtils;
import com.obnomex.util.GmtDateFormat;

import app.brivetor.ExternalAboAccess;
import app.brivetor.GooglePlayPurchaseTag;
import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.brivetor.Product;
import app.brivetor.Product2;
import app.brivetor.Purchase;

import mapping.SkuMapping;

import java.util.TimeZone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Registers for store init, shutdown, restored purchases, purchase success and user id events in
 * its constructor. uiEvent always returns true, so these registrations last for the whole life of
 * the instance.
 */
public class AccessManager implements DocAccessProvider, EventListener {

    public static final String TAG = "P4PLib2";
    /**
     * Appended to the user id hash to form the access model file name, so each user id reads and
     * writes its own file.
     */
    private static final String PREF_ACCESS_MODEL_SUFFIX = "ac";
    /**
     * Name of the SharedPreferences file that holds the set of coupon ids in processing and, under
     * each coupon id as key, that coupon's order id.
     */
    private static final String PREFS_COUPON_ORDER_IDS = "couponOrderIds";
    /**
     * Key of the string set inside that preferences file; entries carry the COUPON- prefix.
     */
    private static final String PREF_COUPONS_IN_PROCESSING = "couponProductIdsInProcessing";

    /**
     * Default-preferences flag, set once a probe abo item has been seen in the access model; after
     * that canUseProbeAbo answers false without scanning the model.
     */
    private static final String PREF_ACCESS_PROBE_ABO_USED = "probeAboUsed";

    /**
     * Fixed grants keyed by group id. Each entry holds one product id, because addSpecGroupAccess
     * replaces any earlier one. The presence of an entry alone grants access to the whole group.
     */
    protected SparseArray<String[]> mSpecGroupAccess = new SparseArray<String[]>();

    /**
     * Fixed grants keyed by document id. hasSpecDocAccess looks these up by the issue's root id,
     * while getDocAccessProducts reads them by getId.
     */
    protected SparseArray<String[]> mSpecDocAccess = new SparseArray<String[]>();
    /**
     * External abos keyed by their id. Every writer clones the array, changes the clone and
     * reassigns the field, so an array a reader already holds is not modified by these methods.
     */
    protected SparseArray<ExternalAboAccess> mExternalAbosById = new SparseArray<ExternalAboAccess>();
    //dynamic access cache
    private AccessItemList mCurrAccessModel;
    /**
     * Created on the executor at each app session start. The trigger sets this back to null itself
     * once it has started a restore.
     */
    protected volatile RestoreTrigger mRestoreTrigger = null;

    /**
     * Prefix of trial abo ids. TrialAboRequest builds its ids from the same text plus the group id
     * and the GMT release day.
     */
    public static final String TRIAL_ABO_TRANSACTION_PREFFIX = "android.probeAbo.";

    /**
     * Holds the restore in flight, or null. restorePurchases claims the slot with compareAndSet,
     * so at most one RestoreOperation is started at a time; finalizeWithSuccessStatus empties it
     * again.
     */
    protected AtomicReference<RestoreOperation> mCurrentlyRunningRestoreOp = new AtomicReference<RestoreOperation>();

    public AccessManager() {
        EventPoster.register("evWelriTecInitDone", this);

        EventPoster.register("evWelriTecShutdown", this);

        EventPoster.register("evWelriTecPurchasesRestored", this);
        EventPoster.register("evWelriTecPurchaseSuccess", this);

        EventPoster.register("evUserIdEstablished", this);
        EventPoster.register("evUserIdChanged", this);
    }

    @Override
    public String[] getDocAccessProducts(Issue iss) {
        // Running total used to size the result array exactly. Further down it is reset and reused
        // as the write position.
        int l = 0;
        String[] spec = mSpecDocAccess.get(iss.getId());
        String[] group = mSpecGroupAccess.get(iss.getGroup().getId());

        if (spec != null) l += spec.length;
        if (group != null) l += group.length;

        List<AccessItem> fromAccessModel = new ArrayList<AccessItem>();

        Product singlePurchase = iss.findProduct(false);

        List<Product> prods = iss.getProducts(false);
        AccessItemList model = getAccessModel();
        // The model is scanned only if the issue lists products or has a non-renewable single
        // product. For example, an issue with no product list and only a renewable single product
        // skips the scan.
        if (model != null && (prods.size() > 0 || singlePurchase != null && !singlePurchase.isRenewable())) {

            for (AccessItem itm : model.getItems()) {
                if (itm.getType() == AccessItem.AccessType.ABO) {
                    for (Product p : prods) {
                        // An item is added once per matching product, so two products with the
                        // same id add the same item twice.
                        if (p.getProductId().equalsIgnoreCase(itm.getProductId()) && itm.isActiveOn(iss.getReleaseDate())) {
                            // With server-side verification, items the server has not confirmed
                            // yet are held back.
                            if (!usesServerSidePaymentsVerification() || itm.isSync()) {
                                fromAccessModel.add(itm);
                            }

                        }
                    }
                }

                if (itm.getType() == AccessItem.AccessType.SINGLE) {
                    // The null check on the item's product id keeps equalsIgnoreCase from being
                    // called on null for SINGLE items.
                    if (singlePurchase != null && itm.getProductId() != null && itm.getProductId().equalsIgnoreCase(singlePurchase.getProductId())
                            && itm.isActiveOn(iss.getReleaseDate())) {
                        if (!usesServerSidePaymentsVerification() || itm.isSync()) {
                            fromAccessModel.add(itm);
                        }
                    }
                }
            }
        }

        l += fromAccessModel.size();

        List<String[]> items = new ArrayList<String[]>();

        // Each external abo adds its own list of ids; an abo returning null adds nothing and does
        // not change the size.
        for (int i = 0; i < mExternalAbosById.size(); i++) {
            ExternalAboAccess abo = mExternalAbosById.valueAt(i);
            String[] theirProds = abo.getDocAccessProducts(iss);
            if (theirProds != null) {
                items.add(theirProds);
                l += theirProds.length;
            }
        }

        // Example: one fixed document id, no group grant, one external abo with two ids and one
        // matching item give an array of four: doc id, the two external ids, then the item's id.
        String[] prodAccess = new String[l];
        l = 0;

        if (spec != null) {
            System.arraycopy(spec, 0, prodAccess, 0, spec.length);
            l += spec.length;
        }
        if (group != null) {
            System.arraycopy(group, 0, prodAccess, l, group.length);
            l += group.length;
        }

        for (int i = 0; i < items.size(); i++) {
            String[] theirPIDs = items.get(i);
            System.arraycopy(theirPIDs, 0, prodAccess, l, theirPIDs.length);
            l += theirPIDs.length;
        }

        for (int i = 0; i < fromAccessModel.size(); i++) {
            prodAccess[l] = fromAccessModel.get(i).getProductId();
            l++;
        }

        return prodAccess;
    }
    /**
     * True when the group has a fixed grant, or when the model has items for the group on
     * checkDate as getItemsByGroup selects them. With server-side verification, at least one of
     * those items must be synced. Without a loaded model, only the fixed grant can succeed.
     */
    public boolean hasGroupAccess(int groupId, Date checkDate) {
        if (hasSpecGroupAccess(groupId))
            return true;
        if (getAccessModel() == null)
            return false;

        List<AccessItem> groupItems = getAccessModel().getItemsByGroup(groupId, checkDate);
        if (groupItems.size() > 0) {
            if (!usesServerSidePaymentsVerification()) {
                return true;
            } else {
                for (int i = 0; i < groupItems.size(); i++) {
                    if (groupItems.get(i).isSync()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The name is the current user id hash plus ac, so after a user id change the same calls read
     * and write a different file.
     */
    private String getAccessPolicyFileName() {
        return App.getInstance().getUserIdPolicy().getUserId().getHash() + PREF_ACCESS_MODEL_SUFFIX;
    }

    @Override
    public boolean hasDocAccess(Issue iss) {
        if (hasSpecDocAccess(iss)) return true;
        if (hasGroupAccess(iss.getGroup(), iss.getReleaseDate())) return true;
        UserIssuesModel userIssuesModel = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
        if (userIssuesModel != null && userIssuesModel.hasLocalAccess(iss.getId())) return true;

        Product singlePurchase = iss.findProduct(false);

        List<Product> prods = iss.getProducts(false);
        AccessItemList model = getAccessModel();
        // Uses the same gate as getDocAccessProducts: no products and only a renewable single
        // product means no item can match.
        if (model != null && (prods.size() > 0 || singlePurchase != null && !singlePurchase.isRenewable())) {

            for (AccessItem itm : model.getItems()) {

                if (itm != null && itm.getType() == AccessItem.AccessType.ABO) {

                    for (Product p : prods) {

                        if (p != null && p.getProductId() != null) {

                            if (p.getProductId().equalsIgnoreCase(itm.getProductId())) {


                                if (itm.isActiveOn(iss.getReleaseDate())) {
                                    // Same sync rule as elsewhere: with server-side verification,
                                    // only items the server has confirmed grant access.
                                    if (!usesServerSidePaymentsVerification() || itm.isSync()) {
                                        return true;
                                    }

                                }

                            }
                        }
                    }
                }


                // SINGLE items are compared only against the issue's single product, never against
                // the subscription product list.
                if (singlePurchase != null && itm.getType() == AccessItem.AccessType.SINGLE) {
                    if (itm.getProductId().equalsIgnoreCase(singlePurchase.getProductId())) {
                        if (itm.isActiveOn(iss.getReleaseDate())) {
                            if (!usesServerSidePaymentsVerification() || itm.isSync()) {
                                return true;
                            }

                        }


                    }

                }
            }
        }


        // External abos are asked last, only after every local source has failed.
        if (hasExternalAboAccess(iss)) return true;

        return false;
    }

    public boolean hasExternalAboAccess(Issue iss) {
        // Reads the field once into a local, so the loop walks one array even if another thread
        // swaps in a new one meanwhile.
        SparseArray<ExternalAboAccess> externalAbos = mExternalAbosById;

        if (externalAbos.size() == 0) return false;


        for (int i = 0; i < externalAbos.size(); i++) {
            int k = externalAbos.keyAt(i);
            ExternalAboAccess el = externalAbos.get(k);
            if (el.hasDocAccess(iss)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive match of productId against every item in the model, regardless of type or
     * dates. False when no model is loaded.
     */
    public boolean hasProduct(String productId) {
        AccessItemList model = getAccessModel();
        if (model == null) {
            return false;
        }

        for (AccessItem itm : model.getItems()) {
            if (itm.getProductId().equalsIgnoreCase(productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always true when the data store does not limit the probe abo to once per app. Otherwise it
     * is false once the stored flag is set, when no model is loaded, or when any item's product id
     * is a probe abo. Finding such an item also persists the flag, so later calls stop at the
     * preference check.
     */
    public boolean canUseProbeAbo() {
        if (!App.getInstance().getInitState().getDataStore().isProbeAboOncePerApp()) {
            //the probe-abo is not limited to once per app
            return true;
        }

        if (App.getInstance().getDefaultPreferences().getBoolean(PREF_ACCESS_PROBE_ABO_USED, false)) {
            return false;
        }

        AccessItemList aim = getAccessModel();
        if (aim == null) {
            return false;
        }

        for (AccessItem accessItem : aim.getItems()) {
            if (Product.isProbeAbo(accessItem.getProductId())) {
                // commit writes the flag synchronously before false is returned.
                App.getInstance().getDefaultPreferences().edit().putBoolean(PREF_ACCESS_PROBE_ABO_USED, true).commit();
                return false;//a probe abo in the access model => the probe has already been used
            }
        }

        return true;
    }

    public boolean hasSpecDocAccess(Issue iss) {
        // Uses the root id rather than getId, so all issues sharing a root id share one fixed
        // grant.
        return hasSpecDocAccess(iss.getRootId());
    }

    public boolean hasSpecGroupAccess(IssueGroup gr) {
        return hasSpecGroupAccess(gr.getId());
    }
    public boolean hasGroupAccess(IssueGroup gr, Date checkDate) {
        return hasGroupAccess(gr.getId(), checkDate);
    }

    /**
     * Only the presence of an entry matters, not the product ids it holds.
     */
    public boolean hasSpecDocAccess(int id) {
        String[] spec = mSpecDocAccess.get(id);
        if (spec == null) return false;
        return true;
    }

    public boolean hasSpecGroupAccess(int id) {
        String[] spec = mSpecGroupAccess.get(id);
        if (spec == null) return false;
        return true;
    }

    public boolean isRestorePurchasesInProgress() {
        return mCurrentlyRunningRestoreOp.get() != null;
    }

    /**
     * Returns the first abo whose isValid is true, in the ascending key order SparseArray keeps,
     * or null when none is valid. The loop runs while holding the lock of the array it iterates.
     */
    public ExternalAboAccess getFirstValidExternalAbo() {

        List<ExternalAboAccess> externalAbos = new ArrayList<ExternalAboAccess>();

        synchronized (mExternalAbosById) {
            for (int i = 0; i < mExternalAbosById.size(); i++) {
                int k = mExternalAbosById.keyAt(i);
                ExternalAboAccess el = mExternalAbosById.get(k);
                if (el.isValid()) {
                    return el;
                }
            }
            return null;
        }


    }

    /**
     * Valid abos in ascending key order; the list is empty when none is valid.
     */
    public List<ExternalAboAccess> getValidExternalAbos() {
        List<ExternalAboAccess> externalAbos = new ArrayList<ExternalAboAccess>();

        synchronized (mExternalAbosById) {
            for (int i = 0; i < mExternalAbosById.size(); i++) {
                int k = mExternalAbosById.keyAt(i);
                ExternalAboAccess el = mExternalAbosById.get(k);
                if (el.isValid()) {
                    externalAbos.add(el);
                }
            }
        }

        return externalAbos;
    }


    /**
     * Every stored abo in ascending key order, valid or not, in a new list.
     */
    public List<ExternalAboAccess> getAllExternalAbos() {
        List<ExternalAboAccess> externalAbos = new ArrayList<ExternalAboAccess>();

        synchronized (mExternalAbosById) {
            for (int i = 0; i < mExternalAbosById.size(); i++) {
                int k = mExternalAbosById.keyAt(i);
                ExternalAboAccess el = mExternalAbosById.get(k);
                externalAbos.add(el);
            }
        }

        return externalAbos;
    }

    /**
     * Copy-on-write removal: clones the array, removes the id on the clone and swaps it in. It
     * then posts evDocAccessUpdated so access is re-evaluated; the event is posted even when the
     * id was not stored.
     */
    public void removeExternalAbo(ExternalAboAccess abo) {
        SparseArray<ExternalAboAccess> externalAbosSnazsphot = mExternalAbosById.clone();
        externalAbosSnazsphot.remove(abo.getId());
        mExternalAbosById = externalAbosSnazsphot;

        EventPoster.post("evDocAccessUpdated", null);
    }

    /**
     * Replaces any earlier grant for this group with a one-element array.
     */
    protected void addSpecGroupAccess(int groupId, String pid) {
        String arr[] = new String[]{pid};
        mSpecGroupAccess.put(groupId, arr);
    }

    protected void addSpecDocAccess(int docId, String pid) {
        String arr[] = new String[]{pid};
        mSpecDocAccess.put(docId, arr);
    }

    /**
     * An enabled abo is not stored here. It is only announced through
     * evExternalAboInitialCheckStart when it needs a check, and ExternalAboCheckTask stores it
     * once the check says VALID. A disabled abo is stored only if load succeeds. In both cases a
     * check is queued on the executor when needsCheck is true.
     */
    public void addExternalAbo(ExternalAboAccess abo) {
        if (abo == null) return;
        if (abo.isEnabled()) {
            if (abo.needsCheck()) {
                EventPoster.post("evExternalAboInitialCheckStart", abo);
            }
        } else {
            if (!abo.load()) {
                return;
            }
            SparseArray<ExternalAboAccess> externalAbosSnazsphot = mExternalAbosById.clone();
            externalAbosSnazsphot.put(abo.getId(), abo);
            mExternalAbosById = externalAbosSnazsphot;
        }
        if (!abo.needsCheck()) return;

        App.getInstance().getSingleExecutor().execute(new ExternalAboCheckTask(abo));
    }

    /**
     * Empty hook for subclasses. It runs on the executor after a saved model file has been read.
     */
    protected void loadExternalAbos() {
    }


    public void onAppCreated() {
    }

    /**
     * Queues checks for the stored external abos. Then, on the executor, it starts store init if
     * init has not reported success and creates a new RestoreTrigger.
     */
    public void onAppSessionStarted() {
        checkExternalAbos();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!mWelriTecInitialized) {
                    initWelriTec();
                }

                // Each session start replaces the field with a fresh trigger, which begins waiting
                // for the user id and server init data.
                mRestoreTrigger = new RestoreTrigger();
            }
        };
        App.getInstance().getSingleExecutor().execute(r);
    }

    public void onAppSessionEnded() {
    }


    /**
     * Does nothing before init state exists. Otherwise it queues an ExternalAboCheckTask for every
     * abo in a clone of the array; each task skips its abo unless needsCheck is true.
     */
    public void checkExternalAbos() {
        if (App.getInstance().getInitState() == null) {
            //not yet initialized
            return;
        }

        if (mExternalAbosById.size() > 0) {
            SparseArray<ExternalAboAccess> externalAbosSnapshot = mExternalAbosById.clone();
            for (int i = 0; i < externalAbosSnapshot.size(); i++) {
                ExternalAboAccess ea = externalAbosSnapshot.valueAt(i);

                App.getInstance().getSingleExecutor().execute(new ExternalAboCheckTask(ea));
            }
        }

    }

    /**
     * Forced check of one abo, queued only if an abo with the same id is stored. The passed
     * instance, not the stored one, is checked. Does nothing before init state exists or for null.
     */
    public void checkExternalAbo(ExternalAboAccess abo) {
        if (App.getInstance().getInitState() == null) {
            //not yet initialized
            return;
        }

        if (abo == null) return;
        if (mExternalAbosById.size() > 0) {

            SparseArray<ExternalAboAccess> externalAbosSnapshot = mExternalAbosById.clone();

            for (int i = 0; i < externalAbosSnapshot.size(); i++) {
                ExternalAboAccess el = externalAbosSnapshot.valueAt(i);
                if (el.getId() != abo.getId()) continue;
                App.getInstance().getSingleExecutor().execute(new ExternalAboCheckTask(abo, true));
            }
        }
    }


    /**
     * Synchronized with setAccessModel so readers see the latest list. It returns null until a
     * model has been loaded or set.
     */
    public synchronized AccessItemList getAccessModel() {
        return mCurrAccessModel;
    }

    /**
     * Writes the model as UTF-8 JSON text to the per-user file, opened through FileUtils with the
     * build file key. When async, the write runs on the executor; otherwise it runs on the
     * caller's thread. Every error is caught and dropped, so callers never learn whether the save
     * worked.
     */
    public void saveAccessModel(final AccessItemList mdl, final boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    AccessItemList m = mdl;
                    // Async saves write whatever model is current when the task runs, not the one
                    // passed. Several queued saves therefore all write the newest list.
                    if (async && getAccessModel() != null) m = getAccessModel();
                    long start = System.currentTimeMillis();

                    OutputStream out = null;

                    try {
                        String fname = getAccessPolicyFileName();
                        File f = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), fname);
                        out = FileUtils.openOutputStream(f, App.getInstance().getBuildConfig().getFileKey());
                        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

                        // loadSavedAccessModel reads this toJson text back through
                        // AccessPolicy.restoreFrom.
                        pw.write(m.toJson().toString());
                        pw.flush();
                        pw.close();
                    } catch (Throwable t2) {
                    }

                    try {
                        out.close();
                    } catch (Throwable tio4) {
                    }

                } catch (Throwable t) {
                }


            }
        };
        if (async) App.getInstance().getSingleExecutor().execute(r);
        else r.run();
    }

    /**
     * On the executor, reads the per-user file, rebuilds a list through newAccessModelBuilder and
     * restoreFrom, and installs it with setAccessModel, which posts evDocAccessUpdated and saves
     * it again. A missing file leaves the current model untouched and returns early. A read or
     * parse error is dropped, and external abos are still loaded afterwards.
     */
    protected void loadSavedAccessModel() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    long start = System.currentTimeMillis();

                    String fname = getAccessPolicyFileName();
                    File f = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), fname);
                    if (!f.exists()) {
                        // nothing saved yet: external abos are not loaded either
                        return;
                    }
                    in = FileUtils.openInputStream(f, App.getInstance().getBuildConfig().getFileKey());

                    BufferedReader br = new BufferedReader(new InputStreamReader((in), "UTF-8"));
                    // Lines are joined without separators; the JSON text does not depend on them.
                    String line = br.readLine();
                    StringBuilder sb = new StringBuilder();
                    while (line != null) {
                        sb.append(line);
                        line = br.readLine();
                    }

                    br.close();

                    JSONObject mdlJson = new JSONObject(sb.toString());

                    // Subclasses can supply their own builder through newAccessModelBuilder; the
                    // restored builder is snapshotted into an immutable list for installation.
                    AccessPolicy b = newAccessModelBuilder();
                    b.restoreFrom(mdlJson);
                    final AccessItemList list = b.snapshot();
                    setAccessModel(list);
                } catch (Throwable t) {
                }

                try {
                    in.close();
                } catch (Throwable tio) {
                }

                try {
                    loadExternalAbos();
                } catch (Throwable tex) {
                }
            }
        };
        App.getInstance().getSingleExecutor().execute(r);
    }

    /**
     * Factory hook used both here and by RestoreOperation when no model exists yet.
     */
    protected AccessPolicy newAccessModelBuilder() {
        return new AccessPolicy();
    }

    /**
     * Adds the COUPON- prefixed id to the processing set and stores orderId under that id, in one
     * apply. Adding the same coupon twice keeps one set entry and overwrites the order id.
     */
    protected void addCouponProductIdInProcessing(final String couponProductId, final String orderId) {
        SharedPreferences prefs = App.getInstance().getPreferences(PREFS_COUPON_ORDER_IDS);
        Set<String> couponIds = getCouponProductIdsInProcessing();
        String couponId = createCouponProductId(couponProductId);
        couponIds.add(couponId);
        prefs.edit().putStringSet(PREF_COUPONS_IN_PROCESSING, couponIds).putString(couponId, orderId).apply();
    }

    /**
     * Accepts either the raw coupon id or one that already carries the COUPON- prefix. For
     * example, ABC and COUPON-ABC both read key COUPON-ABC. Returns null when no order id is
     * stored.
     */
    public String getCouponOrderId(String couponProductId) {
        SharedPreferences prefs = App.getInstance().getPreferences(PREFS_COUPON_ORDER_IDS);
        String orderId;
        if (couponProductId.startsWith("COUPON-")) {
            orderId = prefs.getString(couponProductId, null);
        } else {
            orderId = prefs.getString(createCouponProductId(couponProductId), null);
        }
        return orderId;
    }

    /**
     * Returns a new empty set when nothing has been stored yet.
     */
    public Set<String> getCouponProductIdsInProcessing() {
        SharedPreferences prefs = App.getInstance().getPreferences(PREFS_COUPON_ORDER_IDS);
        return prefs.getStringSet(PREF_COUPONS_IN_PROCESSING, new HashSet<String>());
    }

    public static String createCouponProductId(String couponProductId) {
        return "COUPON-" + couponProductId;
    }

    /**
     * Defaults to an asynchronous save, which also enables the coupon pass in setAccessModel.
     */
    public synchronized void setAccessModel(AccessItemList mdl) {
        setAccessModel(mdl, true);
    }

    /**
     * Installs the list, posts evDocAccessUpdated and saves it, on the executor when async. Only
     * when async and after init state exists, it also queues a pass over the coupon ids in
     * processing. Each coupon whose id equals an item's product id is reported through
     * onCouponItemProcessingCompleted. Every coupon id is then dropped from the set, whether or
     * not it matched.
     */
    public synchronized void setAccessModel(AccessItemList mdl, boolean async) {
        this.mCurrAccessModel = mdl;
        EventPoster.post("evDocAccessUpdated", null);
        saveAccessModel(mdl, async);

        Runnable processCoupons = new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so removals made inside the loop do not affect the
                // iteration.
                List<String> couponIdsInProcessing = new ArrayList<String>(getCouponProductIdsInProcessing());
                for (String couponId : couponIdsInProcessing) {
                    // Reads the model that is current when the task runs, which can be newer than
                    // mdl.
                    List<AccessItem> accessItemList = getAccessModel().getItems();
                    try {
                        for (AccessItem accessItem : accessItemList) {
                            // Exact, case-sensitive comparison; coupon ids in the set already
                            // carry the COUPON- prefix, so items must use the same form.
                            if (accessItem.getProductId().equals(couponId)) {
                                onCouponItemProcessingCompleted(accessItem);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    removeCouponProductIdFromProcessing(couponId);
                }
            }
        };

        if (App.getInstance().getInitState() != null) {
            if (async) {
                App.getInstance().getSingleExecutor().execute(processCoupons);
            }
        }
    }

    /**
     * Returns the synchronizer created with this manager during field initialization.
     */
    protected AccessSynchronizer getP4PSyncProtocol() {
        return mP4PSyncProtocol;
    }

    /**
     * Accepts either the raw or the COUPON- prefixed id and writes the reduced set back with
     * apply.
     */
    protected void removeCouponProductIdFromProcessing(String couponProductId) {
        Set<String> couponIds = getCouponProductIdsInProcessing();
        if (couponProductId.startsWith("COUPON-")) {
            couponIds.remove(couponProductId);
        } else {
            couponIds.remove(createCouponProductId(couponProductId));
        }
        App.getInstance().getPreferences(PREFS_COUPON_ORDER_IDS).edit().putStringSet(PREF_COUPONS_IN_PROCESSING, couponIds).apply();
    }

    /**
     * Runs one abo check and applies the outcome to the shared array. VALID stores an enabled abo,
     * posts access updated and then disables it. INVALID removes the abo by id. FAILED_TO_CHECK
     * only posts an event. Unless the task is forced, nothing happens when the abo no longer needs
     * a check.
     */
    protected class ExternalAboCheckTask implements Runnable {
        protected final ExternalAboAccess abo;
        protected final boolean force;

        protected ExternalAboCheckTask(ExternalAboAccess abo, boolean force) {
            this.abo = abo;
            this.force = force;
        }

        protected ExternalAboCheckTask(ExternalAboAccess abo) {
            this(abo, false);
        }

        @Override
        public void run() {
            if (!abo.needsCheck() && !force) return;

            ExternalAboAccess.ValidityStatus status = abo.check();
            switch (status) {
                case VALID:
                    if (abo.isEnabled()) {
                        // Only enabled abos, which addExternalAbo left unstored, are inserted
                        // here, using the same copy-on-write swap as the other writers.
                        SparseArray<ExternalAboAccess> externalAbosSnapshot = mExternalAbosById.clone();
                        externalAbosSnapshot.put(abo.getId(), abo);
                        mExternalAbosById = externalAbosSnapshot;
                    }
                    EventPoster.post("evExternalAboCheckStatusValid", abo);
                    if (abo.isEnabled()) {
                        EventPoster.post("evDocAccessUpdated", null);
                    }
                    // Disabling comes last so that the two enabled checks above both see the same
                    // state.
                    if (abo.isEnabled()) {
                        abo.setEnabled(false);
                    }
                    break;
                case INVALID: {
                    // Removal uses the copy-on-write swap too, so readers holding the old array
                    // keep a consistent view.
                    SparseArray<ExternalAboAccess> externalAbosSnapshot = mExternalAbosById.clone();
                    externalAbosSnapshot.remove(abo.getId());
                    mExternalAbosById = externalAbosSnapshot;
                    EventPoster.post("evExternalAboCheckStatusInvalid", abo);
                    break;
                }
                case FAILED_TO_CHECK:
                    EventPoster.post("evExternalAboCheckStatusFailedToCheck", abo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Joins two asynchronous sources: the server payments list from an authenticated GET, and the
     * store's restored purchase tags from evWelriTecPurchasesRestored. When both have arrived, run
     * merges them into a new access model on the executor. The operation stays registered for
     * events while uiEvent returns true.
     */
    private class RestoreOperation implements EventListener, Runnable {
        protected HttpRequest mP4PRestoreRequest;
        protected List<Purchase> mPurchaseTags;
        protected P4PPaymentsRequest mPayments;


        protected String mUrl;
        /**
         * Set when the store shuts down or event handling throws; the operation then ends with
         * failure.
         */
        protected boolean mError = false;
        /**
         * Set once the run is queued or the request has failed, so later events are ignored.
         */
        protected boolean mDone = false;

        protected long mOpStartTime;

        RestoreOperation(String url) {
            mUrl = url;
            EventPoster.register("evWelriTecPurchasesRestored", this);
            EventPoster.register("evWelriTecShutdown", this);
            EventPoster.register("evWelriTecInitDone", this);
            EventPoster.register("P4PHttp_asyncReqDone", this);
        }

        /**
         * Empties the running slot before posting evRestorePurchasesDone, so listeners of that
         * event can start a new restore at once.
         */
        protected void finalizeWithSuccessStatus(boolean success) {
            mCurrentlyRunningRestoreOp.set(null);
            EventPoster.post("evRestorePurchasesDone", success);
        }

        /**
         * Builds on the current model, or on a fresh builder when none exists, and merges its
         * pending tags with the restored tags. A GooglePlayPurchaseTag pending tag lacking
         * description or order id copies them from the first restored tag with the same product
         * key. That restored tag is then removed so it is not added twice. Pending tags with both
         * fields pass through, and incomplete ones left without a match are dropped.
         */
        @Override
        public void run() {
            try {
                AccessPolicy p = getAccessModel() == null ? newAccessModelBuilder() : getAccessModel().newBuilder();
                List<Purchase> paymentsPurchases = new ArrayList<Purchase>();
                // Matching happens only when both lists are non-empty; otherwise every pending tag
                // is kept as it is.
                if (p.getPendingTags() != null && p.getPendingTags().size() > 0 && mPurchaseTags != null && mPurchaseTags.size() > 0) {
                    for (Purchase tag : p.getPendingTags()) {
                        try {
                            if (tag.getDescription() == null || tag.getDescription().length() == 0
                                    || tag.getOrderId() == null || tag.getOrderId().length() == 0) {
                                if (tag instanceof GooglePlayPurchaseTag) {
                                    for (Purchase realTag : mPurchaseTags) {
                                        if (realTag.getDescription() != null && realTag.getDescription().length() > 0
                                                && realTag.getOrderId() != null && realTag.getOrderId().length() > 0
                                                && realTag.getProductKey().equalsIgnoreCase(tag.getProductKey())) {
                                            ((GooglePlayPurchaseTag) tag).copyFrom(realTag);
                                            paymentsPurchases.add(tag);
                                            // The break right after the removal ends iteration
                                            // over the list that was just changed.
                                            mPurchaseTags.remove(realTag);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                paymentsPurchases.add(tag);
                            }
                        } catch (Throwable tt) {
                        }
                    }
                } else {
                    if (p.getPendingTags() != null) paymentsPurchases.addAll(p.getPendingTags());
                }

                // Example: pending A incomplete and B complete, with restored A2 and C, give A
                // filled from A2, then B, then C.
                if (mPurchaseTags != null && mPurchaseTags.size() > 0) paymentsPurchases.addAll(mPurchaseTags);

                p.setPurchaseTags(paymentsPurchases);
                // The server payments response is applied after the tags, then the model is
                // rebuilt if valid and applied.
                p.setFromResponse(mPayments);
                p.rebuildIfValid();
                p.applyAccessModel();
                finalizeWithSuccessStatus(true);

            } catch (Throwable ex) {
                finalizeWithSuccessStatus(false);

            }
        }

        /**
         * Records the start time, fires the payments request asynchronously, and asks the store to
         * restore purchases. If store init has not succeeded, it starts init instead, and uiEvent
         * asks for the restore when evWelriTecInitDone reports success.
         */
        public void start() {
            mOpStartTime = System.currentTimeMillis();

            mPayments = new P4PPaymentsRequest();

            // mPayments is the response processor, so the parsed JSON is available to run through
            // setFromResponse.
            mP4PRestoreRequest = App.getInstance().getCacheStore().newAuthGet(mUrl).setResponseProcessor(mPayments).build2();
            mP4PRestoreRequest.executeAsync();

            if (mWelriTecInitialized) WelriTecProvider.getInstance().restore();
            else initWelriTec();

        }

        /**
         * Returns false to unregister. A failed payments request ends the operation at once with
         * failure. A failed store init counts as an empty tag list, so the restore can go ahead
         * with server data only, and a store shutdown marks an error. After every event, the
         * finally block checks whether both sources have arrived.
         */
        @Override
        public boolean uiEvent(String event, Object data) {
            if (mDone || mError) return false;
            try {
                // Matches only this operation's own request; completions of other requests pass
                // through.
                if (event.equals("P4PHttp_asyncReqDone") && data == mP4PRestoreRequest) {

                    if (!mP4PRestoreRequest.getResult().isOk()) {
                        // Locks the outer manager, the same monitor getAccessModel and
                        // setAccessModel use.
                        synchronized (AccessManager.this) {
                            mDone = true;
                            finalizeWithSuccessStatus(false);
                        }
                    }
                    return false;

                } else if (event.equals("evWelriTecPurchasesRestored")) {

                    // The store delivers its restored purchases as a list of Purchase, stored for
                    // the merge in run.
                    mPurchaseTags = (List<Purchase>) data;
                    return false;

                } else if (event.equals("evWelriTecInitDone")) {

                    if ((Boolean) data) {
                        WelriTecProvider.getInstance().restore();
                    } else {
                        // An empty list lets the merge go ahead without store tags.
                        mPurchaseTags = new ArrayList<Purchase>();
                    }
                    return false;
                } else if (event.equals("evWelriTecShutdown")) {
                    mError = true;
                    mDone = true;
                }
            } catch (Throwable tnpe) {
                mError = true;
            } finally {

                // The request holds its result once the payments are read (mPayments turns ready
                // when the reading starts).
                if (mPurchaseTags != null && mP4PRestoreRequest.getResult() != null) {
                    // Both sources are in when tags are present and the request has a result. run
                    // is queued only once, because mDone set here makes later events return early.
                    App.getInstance().getSingleExecutor().execute(this);
                    mDone = true;
                } else if (mError) {
                    // Reached when an error was marked and the data is incomplete; the restore
                    // ends with failure.
                    finalizeWithSuccessStatus(false);
                }
            }
            // Stays registered only while neither done nor failed.
            return !mDone && !mError;

        }
    }

    //restores purchases once the user id is established and app init data came from the server
    protected class RestoreTrigger implements EventListener {

        /**
         * Volatile flags, written from event callbacks and read by checkTrigger.
         */
        protected volatile boolean mUserIdEstablished = false;
        protected volatile boolean mAppInitDoneFromServer = false;

        /**
         * The user id counts as established at construction only when one exists and its prev
         * field is non-null.
         */
        protected RestoreTrigger() {
            EventPoster.register("evAppInitDone", this);
            EventPoster.register("evUserIdEstablished", this);
            EventPoster.register("evUserIdrefreshed", this);

            AppIdManager.UserId uid = App.getInstance().getUserIdPolicy().getUserId();
            mUserIdEstablished = uid != null && uid.prev != null;
        }

        /**
         * Starts a restore once both flags are set, then drops the manager's reference to this
         * trigger. restorePurchases ignores the call while another restore is still running.
         */
        protected void checkTrigger() {
            if (mUserIdEstablished && mAppInitDoneFromServer) {
                App.logError(TAG, "RestorePurchasesTrigger execute");
                restorePurchases();
                mRestoreTrigger = null; //clear this listener instance
            }
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // Only an init whose data store is not empty counts as coming from the server. An
            // empty one leaves the listener registered to wait for the next evAppInitDone.
            if (event.equals("evAppInitDone")) {
                if (!((AppSession) data).getDataStore().isEmpty()) {

                    mAppInitDoneFromServer = true;
                    checkTrigger();
                    return false; //remove event listener
                }

            } else if (event.equals("evUserIdEstablished")) {
                // Here any non-null user id counts, unlike the constructor, which also requires
                // prev.
                mUserIdEstablished = App.getInstance().getUserIdPolicy().getUserId() != null;
                checkTrigger();
            } else if (event.equals("evUserIdrefreshed")) {
                mUserIdEstablished = App.getInstance().getUserIdPolicy().getUserId() != null;
                checkTrigger();
            }


            // Stays registered for user id events; only a server init event removes the listener.
            return true;
        }


    }

    /**
     * Subclasses supply the SKU mapping passed to store init; null here.
     */
    protected SkuMapping getDefaultSkuMapping() {
        return null;
    }

    /**
     * Builds a store purchase tag for the product and issue and launches the store purchase on the
     * current activity. The item is consumable exactly when the product is renewable, and its
     * title is cleared. Returns the tag, or null when none could be built or any step throws. A
     * successful purchase is handled in uiEvent on evWelriTecPurchaseSuccess.
     */
    public Purchase purchase(Product p, Issue iss) {

        try {
            Purchase tag = WelriTecProvider.getInstance().buildItem(p, iss);

            if (tag == null) return null;
            SkuItem itm = tag.getProduct();
            itm.setConsumable(p.isRenewable());
            itm.setTitle(null);
            WelriTecProvider.getInstance().startPurchase(App.getInstance().getCurrentActivity(), itm, tag);

            return tag;

        } catch (Throwable ex) {
            return null;
        }

    }

    /**
     * The redeem is queued on the executor before the object is returned; callers follow its state
     * through evCouponRequestStatusUpdate.
     */
    public CouponRedeem redeemCoupon(String couponId) {
        CouponRedeem redeem = new CouponRedeem(couponId);
        redeem.startRedeem();
        return redeem;
    }

    /**
     * Returns null when the issue's group has no probe abo product. Otherwise it returns the
     * request with its availability check already started.
     */
    public TrialAboRequest trialAboRequest(Issue iss) {
        TrialAboRequest request = new TrialAboRequest(iss);
        if (request.isProbeAboProductConfigured()) {
            request.checkAboAvailability();
            return request;
        }
        return null;
    }

    public FreeIssuePurchase buyFreeIssue(Issue iss, Product p) {
        return buyFreeIssue(iss, p, true);
    }

    /**
     * track is passed to activate as makePersistent, which decides whether the issue is also added
     * and downloaded.
     */
    public FreeIssuePurchase buyFreeIssue(Issue iss, Product p, boolean track) {

        FreeIssuePurchase fip = new FreeIssuePurchase(iss, p);
        fip.activate(track);

        return fip;
    }

    /**
     * Like purchase(Product2), but passes the original purchase to the store's purchase call. The
     * item is always consumable.
     */
    public Purchase upgrade(Product2 p2, Purchase orig) {
        Purchase tag = null;
        try {
            tag = WelriTecProvider.getInstance().parseItem(p2);
            if (tag == null) return null;
            SkuItem itm = tag.getProduct();
            itm.setConsumable(true);
            itm.setTitle(null);
            WelriTecProvider.getInstance().purchase(App.getInstance().getCurrentActivity(), itm, tag, orig);

            return tag;

        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Parses a store tag from the Product2 and starts the purchase with a consumable, untitled
     * item. Returns null on any failure.
     */
    public Purchase purchase(Product2 p2) {

        try {
            Purchase tag = WelriTecProvider.getInstance().parseItem(p2);
            if (tag == null) return null;
            SkuItem itm = tag.getProduct();
            itm.setConsumable(true);
            itm.setTitle(null);
            WelriTecProvider.getInstance().startPurchase(App.getInstance().getCurrentActivity(), itm, tag);

            return tag;

        } catch (Throwable ex) {

            return null;
        }
    }

    /**
     * Read throughout: when true, only synced items grant access and store purchases are reported
     * only after they are synced.
     */
    protected boolean usesServerSidePaymentsVerification() {
        //purchases grant access client side unless a subclass requires server-side verification
        return false;
    }

    /**
     * The end is pubDate cut to GMT midnight plus the product's period. The begin is the earlier
     * of pubDate and the issue's release date, also cut to midnight. Days is the rounded length
     * from begin to end, except that SINGLE_PURCHASE always counts 1. Example: ABO_30 with pubDate
     * and release on the 15th of a 31-day month at 10:30 runs from the 15th at 00:00 to the 15th
     * of the next month, 31 days.
     */
    public PurchaseWindow calcDateAndDays(Product p, Date pubDate, Issue i) {
        Calendar end = DateUtil.newGmtCalendar();
        end.setTime(pubDate);
        normalizeDateToDayStart(end);

        switch (p.getType()) {

            case SINGLE_PURCHASE:
                // One day after the start of the publication day; days stays 1 for this type.
                end.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case ABO_30:
                // Calendar month arithmetic: day 31 plus one month lands on the last day of a
                // shorter month.
                end.add(Calendar.MONTH, 1);
                break;

            case ABO_60:
                end.add(Calendar.MONTH, 2);
                break;

            case ABO_90:
                end.add(Calendar.MONTH, 3);
                break;

            case ABO_180:
                end.add(Calendar.MONTH, 6);
                break;

            case ABO_365:
                end.add(Calendar.YEAR, 1);
                break;

            case ABO_XDAYS:
                // The product's own period, counted in days.
                end.add(Calendar.DAY_OF_YEAR, p.getSubscriptionPeriod());
                break;

            case PROBE_ABO:
                // The length comes from the group's probe abo configuration.
                end.add(Calendar.DAY_OF_YEAR, i.getGroup().getProbeAbo().getDays());
                break;
        }

        Calendar begin = DateUtil.newGmtCalendar();
        // Keeps the begin no later than the release date, so the window covers the issue even when
        // pubDate is later.
        if (pubDate.after(i.getReleaseDate())) begin.setTime(i.getReleaseDate());
        else begin.setTime(pubDate);
        normalizeDateToDayStart(begin);

        int days = 1;
        if (p.getType() != Product.ProductType.SINGLE_PURCHASE) {
            days = calcDays(begin.getTime(), end.getTime());
        }

        return new PurchaseWindow(begin.getTime(), end.getTime(), days);
    }

    /**
     * Zeroes the time fields in the calendar's own time zone; callers in this class pass GMT
     * calendars.
     */
    public void normalizeDateToDayStart(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Changes the given Date in place to the start of its GMT day.
     */
    public void normalizeDateToDayStart(Date date) {
        Calendar cal = DateUtil.newGmtCalendar();
        cal.setTime(date);
        normalizeDateToDayStart(cal);
        date.setTime(cal.getTimeInMillis());
    }

    /**
     * Rounds instead of truncating: 15 days and 11 hours gives 15, 15 days and 12 hours gives 16.
     * The result is negative when end is before start.
     */
    public int calcDays(Date start, Date end) {
        long diff = end.getTime() - start.getTime();
        return (int) Math.round(((double) diff) / (24 * 60 * 60 * 1000));
    }

    /**
     * Set from evWelriTecInitDone and cleared on shutdown. It is volatile so the executor sees
     * updates made in event callbacks.
     */
    private volatile boolean mWelriTecInitialized = false;
    protected AccessSynchronizer mP4PSyncProtocol = new P4PAccessSynchronizer(this);

    /**
     * Store init success restores store purchases, and a shutdown while the app is active starts
     * init again. An established user id loads that user's saved model, and a changed one starts a
     * full restore. A purchase success records the tag as pending and saves at once. On the
     * executor, the item is then created, the model applied and the purchase reported; the pending
     * tag is removed once the item is synced.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (event.equals("evWelriTecInitDone")) {
            // The event data is the init success flag.
            mWelriTecInitialized = (Boolean) data;
            if (mWelriTecInitialized) {
                WelriTecProvider.getInstance().restore();
            }
        } else if (event.equals("evWelriTecShutdown")) {
            mWelriTecInitialized = false;
            if (App.getInstance().getAppState().isActive()) {
                //initialize again after shutdown while the app is active
                initWelriTec();
            }

        } else if (event.equals("evUserIdEstablished")) {
            loadSavedAccessModel();
        } else if (event.equals("evUserIdChanged")) {
            restorePurchases();
        } else if (event.equals("evWelriTecPurchaseSuccess")) {
            final Purchase tag = (Purchase) data;
            // This builder is shared with the task below, so the pending tag added here is the one
            // removed there.
            final AccessPolicy p = getAccessModel().newBuilder();
            if (p.addPending(tag)) {
                // Saved synchronously, so the pending tag is on disk before the item is created.
                setAccessModel(p.snapshot(), false);
            }

            Runnable syncAndApply = new Runnable() {
                @Override
                public void run() {
                    AccessItem itm = p.createFromTag(tag);
                    p.applyAccessModel();

                    boolean synced = itm.isSync();
                    // Reported right away unless server-side verification is on and the item is
                    // not yet synced.
                    if (synced || !usesServerSidePaymentsVerification()) {
                        onStorePurchaseCompleted(itm, tag);

                        // For consumed tags, the tag's local record also starts downloading its
                        // storage.
                        if (tag.isConsumed()) {
                            tag.resolveLocalRecord().getStorage().startDownload();
                        }
                    }
                    if (synced) {
                        // An unsynced purchase stays pending, where a later restore picks it up
                        // again through the pending tags.
                        if (p.removePending(tag)) {
                            AccessItemList aim2 = p.snapshot();
                            setAccessModel(aim2, false);
                        }
                    }
                }
            };

            App.getInstance().getSingleExecutor().execute(syncAndApply);
        }

        return true;
    }

    /**
     * Reports a store purchase without a purchase type. Amount, currency and original store
     * product come from the tag when one is given, and otherwise from the item.
     */
    protected void onStorePurchaseCompleted(AccessItem itm, Purchase tag) {
        AnalyticsTracker.PurchaseRecord purchaseRecord = new AnalyticsTracker.PurchaseRecord(itm.getOrderId())
                .setGpToken(itm.getGpToken())
                .setOriginalStoreProduct(itm.getOriginalStoreProduct())
                .setAmount(itm.getPriceValString())
                .setCurrency(itm.getPriceCurrency());

        if (tag != null) {
            purchaseRecord = purchaseRecord
                    .setAmount(tag.getPriceString())
                    .setCurrency(tag.getCurrencyCode())
                    .setOriginalStoreProduct(tag.getStoreProductId());
        }

        App.getInstance().getConnectivityMonitor().trackPurchase(itm.getProductId(),
                null,
                itm.getIssueId(),
                itm.getGroupId(),
                itm.getStartDate(),
                itm.getEndDate(),
                purchaseRecord);
    }

    /**
     * Purchase type: AUTORENEWAL for auto-renewing ABO items, otherwise BUNDLE when an original
     * item is given, otherwise none. Restored and renewal flags are added to the record.
     */
    protected void onNewAccessItemSynchronizedWithP4P(AccessItem itm, AccessItem orig) {
        AnalyticsTracker.PurchaseType pt = null;
        boolean renewal = false;
        if (itm.getType() == AccessItem.AccessType.ABO && itm.isAutoRenewal()) {
            pt = AnalyticsTracker.PurchaseType.AUTORENEWAL;
            renewal = true;
        }
        if (pt == null && orig != null) {
            pt = AnalyticsTracker.PurchaseType.BUNDLE;
        }

        AnalyticsTracker.PurchaseRecord purchaseRecord = new AnalyticsTracker.PurchaseRecord(itm.getOrderId())
                .setRestored(itm.isRestoredViaStore())
                .setGpToken(itm.getGpToken())
                .setOriginalStoreProduct(itm.getOriginalStoreProduct())
                .setRenewal(renewal)
                .setAmount(itm.getPriceValString())
                .setCurrency(itm.getPriceCurrency());

        App.getInstance().getConnectivityMonitor().trackPurchase(itm.getProductId(),
                pt,
                itm.getIssueId(),
                itm.getGroupId(),
                itm.getStartDate(),
                itm.getEndDate(),
                purchaseRecord);
    }

    /**
     * A coupon item with a negative issue id is reported against its group's current issue when
     * the session knows that group. If the lookup fails, the negative id is kept.
     */
    protected void onCouponItemProcessingCompleted(AccessItem itm) {
        AnalyticsTracker.PurchaseRecord purchaseRecord = new AnalyticsTracker.PurchaseRecord(itm.getOrderId());

        int issueId = itm.getIssueId();
        if (issueId < 0) {
            try {
                IssueGroup ig = App.getInstance().getInitState().getSessionInfo().getGroup(itm.getGroupId());
                if (ig != null) {
                    Issue iss = ig.getCurrentIssue();
                    if (iss != null) {
                        issueId = iss.getId();
                    }
                }
            } catch (Throwable t) {
            }
        }

        App.getInstance().getConnectivityMonitor().trackPurchase(itm.getProductId(),
                AnalyticsTracker.PurchaseType.COUPON,
                issueId,
                itm.getGroupId(),
                itm.getStartDate(),
                itm.getEndDate(),
                purchaseRecord);
    }

    /**
     * Reports a trial item as PROBEABO, using only its order id for the record.
     */
    protected void onTrialAboProcessingCompleted(AccessItem itm) {
        AnalyticsTracker.PurchaseRecord purchaseRecord = new AnalyticsTracker.PurchaseRecord(itm.getOrderId());
        App.getInstance().getConnectivityMonitor().trackPurchase(itm.getProductId(),
                AnalyticsTracker.PurchaseType.PROBEABO,
                itm.getIssueId(),
                itm.getGroupId(),
                itm.getStartDate(),
                itm.getEndDate(),
                purchaseRecord);
    }

    /**
     * Starts the store library with the build's key and this manager's default SKU mapping.
     */
    protected void initWelriTec() {
        WelriTecInitializer.initialize(App.getInstance(), false, App.getInstance().getBuildConfig().getWelriTecKey(), getDefaultSkuMapping());
    }


    /**
     * The early check avoids building an operation while one is running, and compareAndSet settles
     * races between callers, so an operation that loses is never started. External abos are
     * checked, then the operation starts and evRestorePurchasesStarted is posted.
     */
    public void restorePurchases() {
        if (mCurrentlyRunningRestoreOp.get() != null) return;

        RestoreOperation op = createAsyncP4PRestoreOp();

        if (mCurrentlyRunningRestoreOp.compareAndSet(null, op)) {
            checkExternalAbos(); //check a possible external abo
            op.start();
            EventPoster.post("evRestorePurchasesStarted", null);
        }
    }

    /**
     * Keeps the parsed JSON body of a payments list response. A failure while parsing is recorded
     * on the result as a processing error.
     */
    public static class P4PPaymentsRequest extends HttpRequestFactory.BaseResponseHandler {
        private JSONObject response;

        public JSONObject getJson() {
            return response;
        }

        @Override
        public HttpResult processResponse(HttpResult result) {

            try {
                // getJson returns null until a response has been parsed here.
                response = getResponseAsJSONObject(result);
                if (response == null) return result;
                String name = response.optString("status", "error");
            } catch (Throwable t) {
                result.setProcessingError(t);
            }
            return result;
        }
    }

    /**
     * Payments list URL with every %@ replaced by the user's udid.
     */
    protected RestoreOperation createAsyncP4PRestoreOp() {
        AppIdManager.UserId uid = App.getInstance().getUserIdPolicy().getUserId();
        String url = App.getInstance().getInitState().getDataStore().getPaymentsListUrl().replace("%@", uid.udid);
        return new RestoreOperation(url);
    }

    /**
     * Runs the same payments request on the calling thread. Returns null unless httpOk reports
     * success.
     */
    protected P4PPaymentsRequest performP4PPaymentsListRequestSync() {
        long start = System.currentTimeMillis();
        AppIdManager.UserId uid = App.getInstance().getUserIdPolicy().getUserId();
        String url = App.getInstance().getInitState().getDataStore().getPaymentsListUrl().replace("%@", uid.udid);
        P4PPaymentsRequest p4PReq = new P4PPaymentsRequest();
        App.getInstance().getCacheStore().newAuthGet(url).setResponseProcessor(p4PReq).execute3();

        if (!p4PReq.httpOk()) {
            return null;
        }

        return p4PReq;
    }

    /**
     * Grants a free issue by adding an item for its product to the access model on the executor.
     * Progress is reported through evFreeIssueStatusUpdate.
     */
    public static class FreeIssuePurchase {
        private Issue issue;
        private Product product;
        private volatile FreeIssueState state = null;

        /**
         * The state starts at PRODUCT_CONFIGURED whatever product is given.
         */
        protected FreeIssuePurchase(Issue iss, Product p) {
            this.issue = iss;
            int gid = iss.getGroup().getId();
            this.product = p;
            String prodId = p == null ? null : p.getProductId();
            this.state = FreeIssueState.PRODUCT_CONFIGURED;
        }

        /**
         * Always returns true after queuing. The window uses the release date as publication date,
         * and the item is added with an empty id and applied. The state becomes PRODUCT_ACTIVATED
         * only when the item is synced and makePersistent is true, which also adds and downloads
         * the issue. Any exception sets ERROR_REQUEST_OR_COMM_FAILED, and the event is posted in
         * every case.
         */
        public boolean activate(boolean makePersistent) {
            this.state = FreeIssueState.PRODUCT_ACTIVATION_IN_PROGRESS;

            Runnable activator = new Runnable() {
                @Override
                public void run() {
                    try {
                        PurchaseWindow window = App.getInstance().getAccessPolicy().calcDateAndDays(product, issue.getReleaseDate(), issue);
                        AccessPolicy b = App.getInstance().getAccessPolicy().getAccessModel().newBuilder();
                        AccessItem item = b.addItem(product, window, issue, "");
                        b.applyAccessModel();

                        if (item.isSync()) {
                            if (makePersistent) {
                                App.getInstance().getIssueClickPolicy().addAndDownloadIssue(issue, this);
                                state = FreeIssueState.PRODUCT_ACTIVATED;
                            }
                        }


                    } catch (Throwable t) {
                        state = FreeIssueState.ERROR_REQUEST_OR_COMM_FAILED;
                    }

                    EventPoster.post("evFreeIssueStatusUpdate", FreeIssuePurchase.this);
                }
            };

            App.getInstance().getSingleExecutor().execute(activator);
            return true;
        }

        public enum FreeIssueState {
            ERROR_REQUEST_OR_COMM_FAILED,
            PRODUCT_CONFIGURED,
            PRODUCT_ACTIVATION_IN_PROGRESS,
            PRODUCT_ACTIVATED,
        }
    }


    /**
     * Asks the server whether the group's probe abo may be used, then activates it on request. The
     * state is PRODUCT_CONFIGURED or ERROR_PRODUCT_NOT_CONFIGURED at construction. The response
     * then yields PRODUCT_AVAILABLE, ERROR_ALREADY_USED or ERROR_REQUEST_OR_COMM_FAILED, and
     * activation moves through PRODUCT_ACTIVATION_IN_PROGRESS to PRODUCT_ACTIVATED. Changes are
     * posted as evTrialAboStatusUpdate.
     */
    public static class TrialAboRequest extends HttpRequestFactory.BaseResponseHandler implements EventListener {

        /**
         * Formats and parses yyyy-MM-dd in GMT, both for the trial id and for the server's
         * currentDate.
         */
        protected SimpleDateFormat P4P_SDF = new GmtDateFormat("yyyy-MM-dd");
        private JSONObject mJson;
        /**
         * The server's date from the availability response; it, not the device clock, starts the
         * trial window.
         */
        private Date mCurrentDate;
        private String mProductId;
        private int mGroupId;
        private volatile TrialAboState mState;
        private Product mAboProduct;
        private Issue mIssue;

        protected TrialAboRequest(Issue iss) {
            P4P_SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.mIssue = iss;
            this.mGroupId = iss.getGroup().getId();
            mAboProduct = iss.getGroup().getAboProduct(true);
            this.mProductId = mAboProduct == null ? null : mAboProduct.getProductId();
            // A missing abo product leaves the request in ERROR_PRODUCT_NOT_CONFIGURED, which
            // activateAbo never accepts.
            this.mState = mAboProduct == null? TrialAboState.ERROR_PRODUCT_NOT_CONFIGURED : TrialAboState.PRODUCT_CONFIGURED;
        }

        /**
         * Refuses unless the availability check reported PRODUCT_AVAILABLE. On the executor it
         * computes the window from the server date, adds an item with a probe abo id and applies
         * the model. PRODUCT_ACTIVATED is set when the item is synced or server-side verification
         * is off; any exception sets the comm failure. The status event follows either way.
         */
        public boolean activateAbo(boolean makePersistent) {
            if (mState != TrialAboState.PRODUCT_AVAILABLE) return false;
            mState = TrialAboState.PRODUCT_ACTIVATION_IN_PROGRESS;

            Runnable activator = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Example: group 12 gives android.probeAbo.12. followed by the release day
                        // in yyyy-MM-dd, GMT.
                        String aboId = "android.probeAbo." + mIssue.getGroup().getId() + "." + P4P_SDF.format(mIssue.getReleaseDate());

                        // calcDateAndDays takes the earlier of the server date and the release
                        // date as the begin.
                        PurchaseWindow window = App.getInstance().getAccessPolicy().calcDateAndDays(mAboProduct, mCurrentDate, mIssue);
                        AccessPolicy b = App.getInstance().getAccessPolicy().getAccessModel().newBuilder();
                        AccessItem item = b.addItem(mAboProduct, window, mIssue, aboId);
                        b.applyAccessModel();

                        if (item.isSync() || !App.getInstance().getAccessPolicy().usesServerSidePaymentsVerification()) {
                            mState = TrialAboState.PRODUCT_ACTIVATED;
                        }


                    } catch (Throwable t) {
                        mState = TrialAboState.ERROR_REQUEST_OR_COMM_FAILED;
                    }

                    EventPoster.post("evTrialAboStatusUpdate", TrialAboRequest.this);
                }
            };

            App.getInstance().getSingleExecutor().execute(activator);
            return true;
        }

        /**
         * Starts the asynchronous check whether the probe abo can be used.
         *
         * @return false if the request could not be started
         */
        public boolean checkAboAvailability() {

            try {

                // Product id and group id are sent as query parameters; %d requires the int group
                // id. trialAboRequest calls this only when a product id exists.
                String url = String.format(App.getInstance().getInitState().getDataStore().getPaymentsProbeAboUrl() +
                        "?product_id=%s&pdf_place_id=%d", mProductId, mGroupId);

                // Asynchronous POST with this object as the response processor, so processResponse
                // sets the state.
                App.getInstance().getCacheStore().newAuthPost(url).setResponseProcessor(this).build2().executeAsync();

            } catch (Throwable tneg) {
                return false;
            }

            return true;
        }

        /**
         * Non-ok HTTP or an unparsable body give ERROR_REQUEST_OR_COMM_FAILED. Status ok, in any
         * case, gives PRODUCT_AVAILABLE, and any other status gives ERROR_ALREADY_USED. A missing
         * status field throws into the outer catch as a processing error. After that, currentDate
         * is parsed; the event is posted only on success, and otherwise the state becomes the comm
         * failure.
         */
        @Override
        public HttpResult processResponse(HttpResult result) {
            try {
                if (!result.isOk()) {
                    mState = TrialAboState.ERROR_REQUEST_OR_COMM_FAILED;
                    return result;
                } else {
                    mJson = getResponseAsJSONObject(result);
                    if (mJson == null) {
                        mState = TrialAboState.ERROR_REQUEST_OR_COMM_FAILED;
                        return result;
                    }
                    if (mJson.getString("status").equalsIgnoreCase("ok")) {
                        mState = TrialAboState.PRODUCT_AVAILABLE;
                    } else {
                        mState = TrialAboState.ERROR_ALREADY_USED;
                    }
                }
                try {
                    mCurrentDate = P4P_SDF.parse(mJson.getString("currentDate"));
                    EventPoster.post("evTrialAboStatusUpdate", this);
                } catch (Throwable t) {
                    mState = TrialAboState.ERROR_REQUEST_OR_COMM_FAILED;
                }

            } catch (Throwable t) {
                result.setProcessingError(t);
            }

            return result;
        }

        /**
         * When its own request completes, forwards that as a status update and unregisters.
         */
        @Override
        public boolean uiEvent(String event, Object data) {
            if (event.equals("P4PHttp_asyncReqDone")) {
                if (data == this) {
                    EventPoster.post("evTrialAboStatusUpdate", this);
                    return false;
                }
            }

            return true;
        }

        public TrialAboState getState() {
            return mState;
        }

        public String getProductId() { return mProductId; }

        public int getGroupId() {
            return mGroupId;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public Product getProduct() { return mAboProduct; }

        public Date getCurrentDate() {
            return mCurrentDate;
        }

        /**
         * True when the group had an abo product at construction.
         */
        public boolean isProbeAboProductConfigured() {
            return mProductId != null;
        }

        public enum TrialAboState {
            //error states:
            ERROR_PRODUCT_NOT_CONFIGURED,
            ERROR_ALREADY_USED,
            ERROR_REQUEST_OR_COMM_FAILED,

            //working product states:
            PRODUCT_CONFIGURED,
            PRODUCT_AVAILABLE,
            PRODUCT_ACTIVATION_IN_PROGRESS,
            PRODUCT_ACTIVATED
        }
    }

    /**
     * Redeems a coupon with the server, then refreshes the access model from the payments list.
     * The state moves from READY to IN_PROGRESS and then to a result state, and outcomes are
     * posted as evCouponRequestStatusUpdate.
     */
    public static class CouponRedeem extends HttpRequestFactory.BaseResponseHandler {
        private JSONObject response;
        private String orderId;

        public enum CouponRedeemState {
            READY,
            IN_PROGRESS,
            SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS,
            SUCCESS_ACCESS_UPDATED,
            ERROR_REQUEST_OR_COMM_FAILED,
            ERROR_NOT_VALID_YET,
            ERROR_NOT_VALID_FOR_APP,
            ERROR_NOT_EXISTS
        }

        private String couponId;
        private volatile CouponRedeemState state = CouponRedeemState.READY;

        protected CouponRedeem(String couponId) {
            this.couponId = couponId;
        }

        /**
         * Queues the redeem on the executor, then marks this object IN_PROGRESS.
         */
        protected void startRedeem() {
            Runnable activator = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first %@ in the coupon URL receives the user's udid, and every
                        // remaining %@ the coupon id.
                        String requestUrl = App.getInstance().getInitState().getDataStore().getCouponCheckUrl()
                                .replaceFirst("%@", App.getInstance().getUserIdPolicy().getUserId().udid)
                                .replace("%@", couponId);
                        // execute3 runs synchronously here, and processResponse sets state and
                        // orderId as part of that call.
                        HttpResult result = App.getInstance().getCacheStore().newAuthPost(requestUrl).setResponseProcessor(CouponRedeem.this).execute3();
                        if (state == CouponRedeemState.SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS) {
                            // Marks the coupon as in processing with its order id, so the coupon
                            // pass in setAccessModel can report it once the refreshed model
                            // contains it.
                            App.getInstance().getAccessPolicy().addCouponProductIdInProcessing(couponId, orderId);
                            // Up to two attempts: the first failure leaves one try and repeats,
                            // the second leaves zero and stops.
                            int triesLeft = 2;
                            P4PPaymentsRequest p4pPaymentsRequest;
                            while (true) {
                                p4pPaymentsRequest = App.getInstance().getAccessPolicy().performP4PPaymentsListRequestSync();
                                triesLeft--;
                                if (p4pPaymentsRequest != null) {
                                    break;
                                }
                                if (triesLeft <= 0) {
                                    break;
                                }
                            }

                            if (p4pPaymentsRequest == null) {
                                return;
                            }
                            // Reached only with a payments list in hand; the coupon remains in the
                            // processing set when both attempts failed.
                            AccessPolicy p = App.getInstance().getAccessPolicy().getAccessModel().newBuilder();
                            p.setFromResponse(p4pPaymentsRequest);
                            // Rebuilt from the server payments alone; no store tags are merged
                            // here, unlike in RestoreOperation.
                            p.rebuildFromPayments();
                            AccessItemList aim = p.snapshot();
                            // The asynchronous setAccessModel also queues the coupon pass that
                            // reports and clears this coupon.
                            App.getInstance().getAccessPolicy().setAccessModel(aim);
                            state = CouponRedeemState.SUCCESS_ACCESS_UPDATED;
                        } else if (!result.isSuccessful()) {
                            state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
                        }
                    } catch (Throwable t) {
                        state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
                    }
                    EventPoster.post("evCouponRequestStatusUpdate", CouponRedeem.this);
                }
            };

            App.getInstance().getSingleExecutor().execute(activator);
            state = CouponRedeemState.IN_PROGRESS;
        }

        public CouponRedeemState getState2() {
            return state;
        }

        /**
         * Maps the JSON status case-insensitively: ok gives
         * SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS, and notexists, notvalidyet and notvalidforapp
         * give their own errors. Any other status, a missing status, a non-ok HTTP result or an
         * exception give ERROR_REQUEST_OR_COMM_FAILED. orderId defaults to an empty string.
         */
        @Override
        public HttpResult processResponse(HttpResult result) {
            try {
                if (!result.isOk()) {
                    state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
                    return result;
                } else {
                    response = getResponseAsJSONObject(result);
                    if (response == null) {
                        state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
                        return result;
                    }
                    String status = response.optString("status", "error");
                    orderId = response.optString("orderId", "");
                    if (status.equalsIgnoreCase("ok")) {
                        state = CouponRedeemState.SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS;
                    } else {
                        if (status.equalsIgnoreCase("notexists")) {
                            state = CouponRedeemState.ERROR_NOT_EXISTS;
                        } else {
                            if (status.equalsIgnoreCase("notvalidyet")) {
                                state = CouponRedeemState.ERROR_NOT_VALID_YET;
                            } else {
                                if (status.equalsIgnoreCase("notvalidforapp")) {
                                    state = CouponRedeemState.ERROR_NOT_VALID_FOR_APP;
                                } else {
                                    state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                result.setProcessingError(t);
                state = CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED;
            }

            return result;
        }
    }

}
