package com.obnomex.deeplinks;

/**
 * General handler for deep links. For specific examples see
 * {@link CouponDeeplink}
 */
public abstract class DeeplinkHandler {

    protected final String mDeeplinkPreffix;

    /**
     * @param deeplinkPreffix Example "obnomex://engine/redeem/"
     */
    public DeeplinkHandler(String deeplinkPreffix) {
        // A null prefix is rejected because canHandleUrl, equals and hashCode all dereference it.
        if (deeplinkPreffix == null) {
            throw new IllegalArgumentException();
        }
        this.mDeeplinkPreffix = deeplinkPreffix;
    }

    /**
     * @return The deeplink preffix identifying this handler. Used internally
     * to find handlers for urls. Child classes could also use this for
     * any processing needed. e.g. for the class {@link CouponDeeplink}
     * this represents the prefix of any coupon code which initiates the
     * redeem process like obnomex://engine/redeem/.
     * . With this information
     * the class can do the rest of its processing for example
     * extract the coupon code from the full url.
     */
    public String getDeeplinkPreffix() {
        return mDeeplinkPreffix;
    }

    /**
     * Plain case-sensitive prefix test. A null url throws NullPointerException.
     */
    public final boolean canHandleUrl(String receivedUrl) {
        return receivedUrl.startsWith(this.mDeeplinkPreffix);
    }

    /**
     * @param receivedUrl Has to be canHandleUrl(..) == true.
     */
    public abstract boolean handleUrl(String receivedUrl);

    //notify Suppression
    protected void suppresses(DeeplinkHandler handler) {

    }

    /**
     * Handlers are equal only when they share the concrete class and the prefix. Two instances of
     * one handler type with the same prefix are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeeplinkHandler that = (DeeplinkHandler) o;

        return mDeeplinkPreffix.equals(that.mDeeplinkPreffix);

    }

    @Override
    public final int hashCode() {
        return mDeeplinkPreffix.hashCode();
    }
}
