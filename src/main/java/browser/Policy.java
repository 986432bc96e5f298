package browser;

/**
 * Decides whether the app takes over a URL that a web view is about to load.
 */
public abstract class Policy {
    /**
     * True when the app has handled the URL itself.
     */
    public abstract boolean handleUrl(String url);
}
