package tracking;

/**
 * The IVW code of the screen in front; each new code is recorded.
 */
public final class IvwTracker {

    public static final IvwTracker INSTANCE = new IvwTracker();

    private IvwTracker() {
    }

    public void setCode(String code) {
        Tracking.record("ivw", code);
    }
}
