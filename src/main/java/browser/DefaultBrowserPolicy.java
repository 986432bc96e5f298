package browser;

/**
 * Leaves every URL to the web view.
 */
public class DefaultBrowserPolicy extends Policy {
    @Override
    public boolean handleUrl(String url) {
        return false;
    }
}
