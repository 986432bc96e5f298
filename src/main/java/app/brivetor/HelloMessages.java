package app.brivetor;

import android.content.SharedPreferences;

import com.obnomex.p4p.core.App;

/**
 * The welcome, update and end-of-life texts of the message popup (event evHelloMessagesUpdated).
 * Each text is shown once: after markShown the same text is not shown again, a changed text is.
 */
public class HelloMessages {

    private static final String PREFS = "helloMessages";

    private final HelloMessage helloMessage;
    private final HelloMessage updateMessage;
    private final HelloMessage eolMessage;

    /**
     * A null or empty text means there is no such message.
     */
    public HelloMessages(String helloText, String updateText, String eolText) {
        helloMessage = create("hello", helloText);
        updateMessage = create("update", updateText);
        eolMessage = create("eol", eolText);
    }

    private static HelloMessage create(String kind, String text) {
        return text == null || text.isEmpty() ? null : new HelloMessage(kind, text);
    }

    public HelloMessage getHelloMessage() {
        return helloMessage;
    }

    public HelloMessage getUpdateMessage() {
        return updateMessage;
    }

    public HelloMessage getEolMessage() {
        return eolMessage;
    }

    public static class HelloMessage {
        private final String kind;
        private final String text;

        HelloMessage(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        private static SharedPreferences prefs() {
            return App.getInstance().getPreferences(PREFS);
        }

        /**
         * False once this very text of this kind was marked shown.
         */
        public boolean shouldShow() {
            return !text.equals(prefs().getString(kind, null));
        }

        public void markShown() {
            prefs().edit().putString(kind, text).apply();
        }
    }
}
