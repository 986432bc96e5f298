package com.obnomex.util;

import java.text.Normalizer;

/**
 * Text clean-up for names that are compared, indexed and sorted.
 */
public class StringUtil {

    /**
     * Composed Unicode form (so "u" plus a combining diaeresis equals "ü"), no surrounding white
     * space, and single spaces inside. Null stays null.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFC).trim().replaceAll("\\s+", " ");
    }
}
