/*
 * Receives a handle's state changes and progress counted against a total.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface ProgressListener {
	void onStateChanged(DownloadHandle handle, int state);
	void onProgress(DownloadHandle handle, int progress, int of);
}
