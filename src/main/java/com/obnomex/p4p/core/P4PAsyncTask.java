/*
 * Starts an AsyncTask on one of the app's executors, chosen by method: the shared app thread pool
 * for the P4P and reporting variants, or the zip download executor. On API 11 and up
 * executeOnExecutor is used, and on API 10 and below, where it does not exist, every variant falls
 * back to execute(). As with any AsyncTask, each instance can be started only once.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadManager;

public abstract class P4PAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

    public void executeOnP4PExecutor(_PARAMS... params) {
        // GINGERBREAD_MR1 is API 10, and executeOnExecutor first appeared in API 11.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute(params);
        } else {
            executeOnExecutor(App.getInstance().getThreadPool(), params);
        }
    }

    public void executeOnP4PReportingExecutor(_PARAMS... params) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute(params);
        } else {
            // This is the same pool as executeOnP4PExecutor, so reporting tasks compete with
            // general tasks for its threads.
            executeOnExecutor(App.getInstance().getThreadPool(), params);
        }
    }

    public void executeOnZipDownloadExecutor(_PARAMS... params) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute(params);
        } else {
            executeOnExecutor(ZipDownloadManager.getExecutor(), params);
        }
    }

    public void executeOnP4PExecutor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The no-argument forms pass a null array, so doInBackground receives null rather than
            // an empty array.
            execute((_PARAMS[])null);
        } else {
            executeOnExecutor(App.getInstance().getThreadPool(),(_PARAMS[])null);
        }
    }

    public void executeOnP4PReportingExecutor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute((_PARAMS[])null);
        } else {
            executeOnExecutor(App.getInstance().getThreadPool(),(_PARAMS[])null);
        }
    }

    public void executeOnZipDownloadExecutor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            execute((_PARAMS[])null);
        } else {
            executeOnExecutor(ZipDownloadManager.getExecutor(),(_PARAMS[])null);
        }
    }
}
