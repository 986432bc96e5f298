package ads;

/**
 * The ad tag of the app: its measurement URL (stored in AdConfig under the tag's key before init)
 * and the IVW code of the screen in front, which ads are placed against. No ads are placed here
 * (the ad slots stay empty), so neither is kept.
 */
public final class AdTagSetup {

    private AdTagSetup() {
    }

    public static void init(String key) {
    }

    public static void setIvwCode(String code) {
    }
}
