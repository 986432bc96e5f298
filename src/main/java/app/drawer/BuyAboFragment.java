/*
 * Shows a subscription offer in the drawer, with a buy button and a restore button. On creation it
 * looks up the 30-day subscription product and fills both texts with its price. If the price is
 * not ready yet, it asks the product to load its SKU details and waits for a loading-done event to
 * try again. Restoring purchases also waits for an event, then shows a dialog whose text depends
 * on whether any purchases were found.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.app.InfApp;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import app.brivetor.Product;

import de.inFrankenNews.news.R;

public class BuyAboFragment
    extends BaseFragment
    implements View.OnClickListener,EventListener{

    private TextView mBuyAboTip;
    private TextView mBuyAboButton;
    private TextView mRecoverSubscriptionButton;

    private Product mAboProduct;

    /**
     * Leaves mAboProduct null when no product of that type exists; the buy button then retries
     * this lookup instead of purchasing.
     */
    private void loadProduct(){
        //load product
        mAboProduct = InfApp.getInstance().findItemByType(Product.ProductType.ABO_30);
        if(mAboProduct!=null){
            //the sku details are needed to display the price
            setupPrice();
        }
    }

    /**
     * Requires mAboProduct to be non-null. A missing price, missing SKU details or the placeholder
     * "--" all take the loading branch.
     */
    private void setupPrice(){


        if(mAboProduct.getSkuDetails()!=null && mAboProduct.getPriceText()!=null && !mAboProduct.getPriceText().equals("--")){
            String priceTxt = mAboProduct.getPriceText();
            mBuyAboButton.setText(getString(R.string.pay_wall_buy_button,priceTxt));
            // The tip string takes the same price twice, once for each of its two format
            // arguments.
            mBuyAboTip.setText(getString(R.string.plus_buy_tip,priceTxt,priceTxt));
        }else{
            //prices are set once the sku details are loaded
            EventPoster.register("evAboProductSkuLoadingDone",this);
            mAboProduct.loadSkuDetails();
        }

    }

    @Override
    public void onClick(View v){


        if(v==mBuyAboButton){

            if(mAboProduct==null){
                // Only loads the product on this click, with no purchase; a second click is needed
                // to buy once a product is found.
                loadProduct();  //on demand load it now..
            }else{

                //buy
                if(InfApp.getInstance().getMainEntry()!=null)
                    App.getInstance().getAccessPolicy().purchase(mAboProduct, InfApp.getInstance().getMainEntry());
            }
        }

        if(v==mRecoverSubscriptionButton){
            //recover
            EventPoster.register("evRestorePurchasesDone",this);
            App.getInstance().getAccessPolicy().restorePurchases();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_abo, container, false);

        mBuyAboButton = view.findViewById(R.id.buy_abo_button);
        mBuyAboButton.setOnClickListener(this);
        mBuyAboTip = view.findViewById(R.id.buy_abo_tip);
        mRecoverSubscriptionButton = view.findViewById(R.id.recover_subscription_button);
        mRecoverSubscriptionButton.setOnClickListener(this);
        loadProduct();
        return view;
    }

    @Override
    public boolean uiEvent(String event,Object payload){

        if(!canHandleUIEvent()){
            return false;
        }

        // Claims the event by returning true even when the payload is another product, but only
        // refreshes the price when the product ids match.
        if(event.equals("evAboProductSkuLoadingDone")){
            if(payload instanceof Product)
                if(this.mAboProduct!=null && ((Product)payload).getProductId().equals(this.mAboProduct.getProductId())){
                    setupPrice(); //reload pricing
                }
            return true;
        }

        if(event.equals("evRestorePurchasesDone")){
            //tell the user whether purchases were found
            int resultSize = App.getInstance().getAccessPolicy().getAccessModel().getPurchases().size();
            App.getInstance().getStatsPolicy().createDialogFromResource(resultSize > 0 ? R.string.restore_purchases_done : R.string.restore_purchases_not_found)
                    .setPositiveButton(R.string.ok, null)
                    .show2();
            return true;
        }


        return false;
    }
}
