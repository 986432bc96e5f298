package com.obnomex.welritec;

import android.content.Context;

import app.welritec.billing.GooglePlayPayment;

import mapping.SkuMapping;

public abstract class WelriTecInitializer extends WelriTecProvider {

    protected WelriTecInitializer(Context context) {
        super(context);
    }

    /**
     * The mapping is set even if provider creation then fails. The old provider is disposed first
     * so only one is live. On failure the instance stays null and "evWelriTecInitDone" is posted
     * with false.
     */
    private static boolean initLibrary(Context context, String publicKey, SkuMapping skuMapping) {
        SkuItem.skuMapping = skuMapping;

        WelriTecProvider oldInstance = WelriTecProvider.instance;
        if(oldInstance != null) {
            oldInstance.dispose();
            WelriTecProvider.instance = null;
        }
        try {
            WelriTecProvider.instance = new GooglePlayPayment(context, publicKey);
            return true;
        } catch (Throwable t) {
            com.obnomex.events.EventPoster.post("evWelriTecInitDone", Boolean.FALSE);
            return false;
        }
    }

    public static boolean initialize(Context context, boolean usePurchaseListener, String publicKey, SkuMapping skuMapping) {
        // usePurchaseListener is not passed on.
        return initLibrary(context, publicKey, skuMapping);
    }
}
