/*
 * Converts ASCII capitals to lower case and leaves every other character unchanged.
 */
package app.text;

public final class AsciiCase {

    // Lowers ASCII upper-case letters only; returns the same instance when there are none.
    public static String toLowerAscii(String strVal) {

        int len = strVal.length();
        // Scans for the first capital, and only then copies a char array and resumes conversion
        // from that index. XOR 32 clears the case bit; for example, 'C' (67) becomes 'c' (99), so
        // "abC" gives "abc".
        for (int i = 0; i < len; i++)
            if (isAsciiUpper(strVal.charAt(i))) {
                char[] chars = strVal.toCharArray();
                for (; i < len; i++) {
                    char c = chars[i];
                    if (isAsciiUpper(c))
                        chars[i] = (char)(c ^ 32);
                }
                return String.valueOf(chars);
            }

        return strVal;
    }

    public static boolean isAsciiUpper(char strChr) {
        return strChr >= 'A' && strChr <= 'Z';
    }


}
