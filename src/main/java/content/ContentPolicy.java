package content;

/**
 * App's content policy; no member of it is used by this app.
 */
public interface ContentPolicy {
}
