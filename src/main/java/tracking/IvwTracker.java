package tracking;

/**
 * The IVW code of the screen in front; each new code is recorded.
 */
public final class IvwTracker {

    public static final IvwTracker INSTANCE = new IvwTracker();

    private String code;

    private IvwTracker() {
    }

    public void setCode(String code) {
        this.code = code;
        Tracking.record("ivw", code);
    }

    public String getCode() {
        return code;
    }
}
