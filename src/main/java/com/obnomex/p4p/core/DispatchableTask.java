package com.obnomex.p4p.core;

/**
 * Runs itself on a thread chosen by its subtype. MainThreadTask is checked first, so a class that
 * is both runs on the UI thread.
 */
public abstract class DispatchableTask implements Runnable{

	/**
	 * A task that is neither a MainThreadTask nor an AccessSyncListener is never run.
	 */
	public void dispatch(){
		if(this instanceof MainThreadTask) {
			App.get().runOnUiThread(this);
		} else if(this instanceof AccessSyncListener) {
			App.get().getExecutor().execute(this);
		}
	}

	/**
	 * Final so subclasses put their work in execute4.
	 */
	@Override
	public final void run() {
		execute4();
	}

	public abstract void execute4();
}
