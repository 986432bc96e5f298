/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnomex.p4p.debug;

public class DebugStub {
}
