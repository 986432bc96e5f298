/*
 * Redeems coupons from deep links. handleUrl strips the prefix, starts a redemption through the
 * access policy and keeps the returned request. When a status update event arrives for that same
 * request with access updated, a success dialog is shown.
 */
package com.obnomex.deeplinks;

import app.res.StringResources;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessManager;

/**
 * Handles the coupon redeem process. This handler is called for links in the format
 * obnomex://engine/redeem/COUPONCODE. The coupon code following the prefix
 * ({@link #mDeeplinkPreffix}) is passed to {@link AccessManager#redeemCoupon(String)}.
 */
public class CouponDeeplink extends DeeplinkHandler implements EventListener {

    private static final String EV_COUPON_REQUEST_STATUS_UPDATE = "evCouponRequestStatusUpdate";
    private AccessManager.CouponRedeem mRequest;

    public CouponDeeplink() {
        super("obnomex://engine/redeem/");
        // The event queue holds this listener only weakly; the registry's static list keeps the
        // instance reachable.
        EventPoster.register(EV_COUPON_REQUEST_STATUS_UPDATE, this);
    }

    @Override
    public boolean handleUrl(String receivedUrl) {
        try {
            String couponCode = receivedUrl.substring(mDeeplinkPreffix.length());
            mRequest = App.getInstance().getAccessPolicy().redeemCoupon(couponCode);
            return mRequest != null;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object params) {
        if (eventName != null && eventName.equals(EV_COUPON_REQUEST_STATUS_UPDATE)) {
            // The identity comparison lets only the request started by this handler trigger the
            // dialog.
            if (params != null && params instanceof AccessManager.CouponRedeem && params == mRequest) {
                if (((AccessManager.CouponRedeem) params).getState2()
                        == AccessManager.CouponRedeem.CouponRedeemState.SUCCESS_ACCESS_UPDATED) {
                    App.getInstance().getStatsPolicy().createDialogFromResource(StringResources.couponDeeplinkRedeemSuccessMsgText).setTitle(StringResources.couponDeeplinkRedeemSuccessMsgTitle).show2();
                }
            }
        }
        // Returning true keeps the listener registered for later redemptions.
        return true;
    }

}
