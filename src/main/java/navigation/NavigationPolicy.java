package navigation;

/**
 * App's navigation policy; no member of it is used by this app.
 */
public class NavigationPolicy {
}
