/*
 * Holds one request code in a public, mutable, non-final static field.
 */
package com.obnomex.p4p.core;

public class RequestCodes {

	public static  int REQUEST_CODE=1001;

}
