/*
 * Notified when a download handle has finished its work.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface DownloadCallback {
	void onFinished(DownloadHandle handle);
}
