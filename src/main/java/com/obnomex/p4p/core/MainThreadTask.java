/*
 * Marks a task that DispatchableTask.dispatch runs on the UI thread.
 */
package com.obnomex.p4p.core;

public abstract class MainThreadTask extends DispatchableTask {
}
