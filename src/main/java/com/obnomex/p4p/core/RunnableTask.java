/*
 * DispatchableTask whose dispatch() simply calls run() on the calling thread.
 */
package com.obnomex.p4p.core;

public abstract class RunnableTask extends DispatchableTask {

	@Override
	public void dispatch() {
		run();
	}

}
