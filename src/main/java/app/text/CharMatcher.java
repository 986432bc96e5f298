/*
 * Defines a small character-matching hierarchy that can also serve as a Guava Predicate:
 * subclasses implement matches(char), and indexIn and apply build on it. Two factories return a
 * matcher for one exact char and a shared matcher that accepts nothing. NamedFastMatcher supplies
 * a fixed toString text.
 */
package app.text;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public abstract class CharMatcher implements Predicate<Character> {

    protected CharMatcher() {}

    public static CharMatcher is(final char match) {
        return new Is(match);
    }

    public static CharMatcher none() {
        return None.INSTANCE;
    }

    private static final class Is extends FastMatcher {

        private final char match;

        Is(char strMatch) {
            this.match = strMatch;
        }

        @Override
        public boolean matches(char strChr) {
            return strChr == match;
        }

        @Override
        public String toString() {
            // Renders the char as a Unicode escape, so control or non-printing characters stay
            // readable.
            return "CharMatcher.is('" + showCharacter(match) + "')";
        }

    }

    private static final class None extends NamedFastMatcher {

        static final None INSTANCE = new None();

        private None() {
            super("CharMatcher.none()");
        }

        @Override
        public boolean matches(char strChr) {
            return false;
        }

        /**
         * Skips the scan because nothing can match, but still checks start as the general version
         * does.
         */
        @Override
        public int indexIn(CharSequence strSeq, int strStart) {
            Preconditions.checkPositionIndex(strStart, strSeq.length());
            return -1;
        }

    }

    /**
     * Returns the Unicode escape sequence (backslash, 'u' and four hex digits) for the given {@code char}.
     */
    private static String showCharacter(char c) {
        char hexDigits[] = {'\\', 'u', '\0', '\0', '\0', '\0'};
        // Each pass writes the lowest hex digit into the rightmost free slot, then shifts four
        // bits off; for example, 'A' (0x41) yields backslash, u, 0, 0, 4, 1.
        for (int i = 0; i < 4; ++i) {
            hexDigits[5 - i] = "0123456789ABCDEF".charAt(c & 0xF);
            c >>= 4;
        }
        return String.copyValueOf(hexDigits);
    }

    @Deprecated
    public boolean apply(Character bgPredicate) {
        return matches(bgPredicate);
    }

    public int indexIn(CharSequence sequence, int start) {
        int length = sequence.length();
        // start may range from 0 to the length inclusive. A start equal to the length returns -1,
        // and anything outside that range throws IndexOutOfBoundsException.
        Preconditions.checkPositionIndex(start, length);
        for (int i = start; i < length; i++) {
            if (matches(sequence.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public abstract boolean matches(char strVal);

    static abstract class FastMatcher extends CharMatcher {  }

    static abstract class NamedFastMatcher extends FastMatcher {

        private final String description;

        NamedFastMatcher(String strDesc) {
            // A null description is rejected here with NullPointerException rather than surfacing
            // later in toString.
            this.description = Preconditions.checkNotNull(strDesc);
        }

        @Override
        public final String toString() {
            return description;
        }

    }

}
