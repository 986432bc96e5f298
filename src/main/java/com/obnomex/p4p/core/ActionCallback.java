package com.obnomex.p4p.core;

/**
 * A dialog button action: onAction runs on the thread that dispatches it (the UI thread for a
 * button click).
 */
public abstract class ActionCallback extends RunnableTask {

    public abstract void onAction();

    @Override
    public void run() {
        onAction();
    }
}
