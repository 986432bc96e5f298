package callbacks;

import com.obnomex.events.EventPoster;

/**
 * Tells the lists whose content depends on the login (paid articles, topic monitor) that the SSO
 * state changed, by posting "evSsoStateChanged".
 */
public final class GenericListCallback {

    public static final GenericListCallback INSTANCE = new GenericListCallback();

    private GenericListCallback() {
    }

    public void notifyChanged() {
        EventPoster.post("evSsoStateChanged", null);
    }
}
