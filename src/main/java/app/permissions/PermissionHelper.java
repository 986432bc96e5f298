/*
 * Lazily created single instance whose permission-result handler does nothing and always returns
 * false, so callers treat every result as unhandled.
 */
package app.permissions;

public class PermissionHelper {

    private static PermissionHelper instance = null;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public synchronized boolean handlePermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        return false;
    }
}
