/*
 * Launches a purchase as an event-driven sequence. launchPurchase creates a PurchaseListener,
 * which subscribes to SKU-loading and purchase-result events and asks the subscription product to
 * load its SKU details, and keeps the listener in a synchronized list. When the SKU-loaded event
 * for that same product arrives with details, the access policy starts the purchase. A success
 * event shows a message dialog.
 */
package com.obnomex.p4p.policies.issueclick;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.brivetor.Product;
import app.brivetor.Purchase;

import java.util.ArrayList;
import java.util.List;

import app.res.StringResources;

public class PurchaseIssueClickPolicy extends IssueClickPolicy{

    /**
     * Keeps a reference to the active listeners; every access synchronizes on the list itself.
     */
    private final List<PurchaseListener> purchases = new ArrayList<>();

    @Override
    public boolean launchPurchase(final P4PBaseActivity activity, Issue issue, Product aboProduct, Object extra1, Object extra2) {
        // A null product returns false before any listener registers for events.
        if (aboProduct != null){
            // The constructor registers for events before start() asks for SKU details, so a SKU
            // event posted during loadSkuDetails is still received.
            PurchaseListener pl = new PurchaseListener(issue, aboProduct);
            if (pl.start()){
                synchronized (purchases){
                    // ArrayList.add returns true, so a started purchase reports true.
                    return purchases.add(pl);
                }
            }else{
                return false;
            }
        }
        return false;
    }

    private class PurchaseListener implements EventListener{

        private Issue mIssue;
        private Product mAboProduct;
        private IssueGroup mGroup;
        /**
         * Holds the Purchase that the access policy returned once SKU details were available.
         */
        private Purchase mPurchaseTag;

        PurchaseListener(Issue issue, Product aboProduct) {
            EventPoster.register("evAboProductSkuLoadingDone", this);
            EventPoster.register("evWelriTecPurchaseCancelled", this);
            EventPoster.register("evWelriTecPurchaseFailed", this);
            EventPoster.register("evWelriTecPurchaseSuccess", this);

            mAboProduct = aboProduct;
            mIssue = issue;
            mGroup = mIssue.getGroup();
        }

        public boolean start(){
            mAboProduct.loadSkuDetails();
            return true;
        }

        @Override
        public boolean uiEvent(String tag, Object msgOb) {
            if (tag.equals("evAboProductSkuLoadingDone")){
                // This is an identity check, so only an event carrying this exact Product instance
                // triggers a purchase; events for other products return true.
                if (msgOb == mAboProduct){
                    // Without SKU details no purchase is started, and the handler returns false.
                    if (mAboProduct.getSkuDetails() == null){
                        return false;
                    }else{
                        mPurchaseTag = App.getInstance().getAccessPolicy().purchase(mAboProduct, mIssue);
                        return true;
                    }
                }else{
                    return true;
                }
            }else if (tag.equals("evWelriTecPurchaseSuccess")){
                // The dialog is shown inside try/catch, so any error while showing it is printed
                // rather than thrown back into event dispatch.
                try {
                    App.getInstance().getStatsPolicy().createDialogFromResource(StringResources.buyProductDeeplinkPurchaseSuccessMsgText).
                            setTitle(StringResources.buyProductDeeplinkPurchaseSuccessMsgTitle).show2();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return true;
            }else if (tag.equals("evWelriTecPurchaseCancelled")){
                return true;
            }else if (tag.equals("evWelriTecPurchaseFailed")){
                return true;
            }
            return true;
        }
    }
}
