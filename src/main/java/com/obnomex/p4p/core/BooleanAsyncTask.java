package com.obnomex.p4p.core;

import java.util.concurrent.Executor;

/**
 * A background task whose work answers true or false. doWork runs on the given executor;
 * onPreExecute and onPostExecute keep their AsyncTask threads.
 */
public abstract class BooleanAsyncTask extends P4PAsyncTask<Void, Void, Boolean> {

    protected abstract Boolean doWork();

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doWork();
    }

    public void executeOn(Executor executor) {
        executeOnExecutor(executor, (Void[]) null);
    }
}
