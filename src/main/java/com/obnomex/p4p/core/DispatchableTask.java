package com.obnomex.p4p.core;

/**
 * Runs itself on a thread chosen by its subtype. MainThreadTask is checked first, so a class that
 * is both runs on the UI thread.
 */
public abstract class DispatchableTask implements Runnable{

	/**
	 * A task that is neither a MainThreadTask nor a SimpleTask is never run.
	 */
	public void dispatch(){
		if(this instanceof MainThreadTask) {
			App.getInstance().runOnUiThread(this);
		} else if(this instanceof SimpleTask) {
			App.getInstance().getThreadPool().execute(this);
		}
	}
}
