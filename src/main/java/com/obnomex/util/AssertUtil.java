/*
 * Holds assertion helpers. The two-argument assertTrue throws AssertionError on false, the
 * one-argument checks forward to the debug variants, and logAssertionFailure writes an error log
 * line.
 */
package com.obnomex.util;

import android.util.Log;

public class AssertUtil {	
    /**
     * Throws directly on false, so the check is not tied to the Java assert keyword being enabled.
     */
    public static void assertTrue(boolean expr, String message) {
        if (!expr) throw new AssertionError(message);
    }
    
	public static void assertTrue(boolean exp) {
        debugAssertTrue(exp, null);
    }
	
	public static void assertNotNull(Object o) {
        debugAssertNotNull(o, null);
    }
	
	public static void logAssertionFailure(String msg) { 
	    Log.e("P4PAppLog-FF", "AssertionFailed: " + msg);
	}
	
	public static void debugAssertTrue(boolean exp, String msg) {  
	}
	
	public static void debugAssertNotNull(Object o, String msg) {
	}
}
