package ads;

/**
 * The ad tag of the app: its measurement URL (stored in AdConfig under the tag's key before init)
 * and the IVW code of the screen in front, which ads are placed against.
 */
public final class AdTagSetup {

    private static String tagUrl;
    private static String ivwCode;

    private AdTagSetup() {
    }

    public static void init(String key) {
        tagUrl = AdConfig.instance.get(key);
    }

    public static void setIvwCode(String code) {
        ivwCode = code;
    }
}
