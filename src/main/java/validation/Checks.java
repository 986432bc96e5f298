/*
 * Argument check: returns a positive int unchanged, else throws IllegalArgumentException naming
 * the value.
 */
package validation;

public final class Checks {

    static {
        new Marker();
    }

    public static int checkPositive(int value, String msg) {
        if (value <= 0) {
            throw new IllegalArgumentException(msg + " > 0 required but it was " + value);
        }
        return value;
    }

    static final class Marker {}
}
