/*
 * Abstract DispatchableTask subtype that declares no members of its own.
 */
package com.obnomex.p4p.core;

public abstract class SimpleTask extends DispatchableTask {
}
