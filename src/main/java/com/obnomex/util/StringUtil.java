package com.obnomex.util;

import java.text.Normalizer;

public class StringUtil {

    /**
     * Trims the name and brings it to Unicode composed form (NFC), so that names from the server
     * compare and display alike whatever form they were sent in. Null stays null.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        return Normalizer.normalize(name.trim(), Normalizer.Form.NFC);
    }
}
