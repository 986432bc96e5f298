package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Small utility which keeps a list of all registered deeplink handlers.
 * When a deeplink is opened, we search all handlers to check if one will be able to
 * process it. Handlers are registered in the static initializer.
 */
public abstract class DeeplinkRegistry {

    private static List<DeeplinkHandler> handlers;

    static {
        // The list is filled completely before it is published to the static field.
        List<DeeplinkHandler> handlersTmp = new ArrayList<>();
        CouponDeeplink coupon = new CouponDeeplink();
        //add all handlers
        handlersTmp.add(coupon);

        handlers = handlersTmp;
    }

    public static DeeplinkHandler findHandler(String deeplink) {
        DeeplinkHandler winner = null;
        // The first registered handler whose prefix matches wins, so overlapping prefixes must be
        // added in priority order. Returns null when none matches.
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                DeeplinkHandler handler = handlers.get(i);
                //candidate
                if (handler.canHandleUrl(deeplink)) {
                    winner = handler;
                    break;
                }
            }
        }
        return winner;
    }
}
