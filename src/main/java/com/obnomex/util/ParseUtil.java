package com.obnomex.util;

/**
 * Lenient parsing of text values: null or unparsable text gives the default.
 */
public class ParseUtil {

    public static long parseLong(String s, long def) {
        if (s == null) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * "1"/"true" give true, "0"/"false" give false (any case).
     */
    public static boolean parseBoolean(String s, boolean def) {
        if (s == null) return def;
        String v = s.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        return def;
    }
}
