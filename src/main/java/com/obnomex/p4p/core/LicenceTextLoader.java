/*
 * Runs a subclass's doWork on a background thread as an AsyncTask that yields a Boolean.
 * executeWithExecutor uses the given executor on API levels above 10 and ignores it on older ones.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public abstract class LicenceTextLoader extends AsyncTask<Void, Void, Boolean> {
    protected abstract Boolean doWork();

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doWork();
    }

    public void executeWithExecutor(Executor executor) {
        // Up to API 10 executeOnExecutor is missing, so plain execute is used and the executor
        // argument is ignored.
        if (Build.VERSION.SDK_INT <= 10) {
            this.execute((Void[]) null);
        } else {
            this.executeOnExecutor(executor, (Void[]) null);
        }
    }

}
