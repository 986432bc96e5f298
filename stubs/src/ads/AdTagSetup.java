package ads;

/**
 * Stand-in for the ad SDK's tag setup, which no registry serves: the real one reads the ad tag's
 * measurement URL (stored in AdConfig under the tag's key before init) and places ads against the
 * IVW code of the screen in front. No ads are placed here (the ad slots stay empty), so neither is
 * kept.
 */
public final class AdTagSetup {

    private AdTagSetup() {
    }

    public static void init(String key) {
    }

    public static void setIvwCode(String code) {
    }
}
