/*
 * Maps each update of the issue's own directory to a download status and a progress value, which
 * IssueDownloader's polling loop reads.
 */
package com.obnomex.p4p.autodownload.downloader

import app.brivetor.Issue
import com.obnomex.p4p.policies.storage.ItemState
import com.obnomex.p4p.policies.storage.download.zip.ZipDir

internal class DefaultIssueDownloader(issueId: Int, updateProgress: suspend (issue: Issue, progress: Int) -> Unit) :
        IssueDownloader(issueId, updateProgress) {

    override val logTag: String = "DefaultIssueDownloader"

    override fun onIssueDirUpdate(dirEvent: ItemState, zipDir: ZipDir) {
        // Flags are tested in order, so ready wins over error; no flag set gives UNIDENTIFIED.
        updateStatus(when {
            dirEvent.isReady -> DownloadStatus.SUCCESS
            dirEvent.isError -> DownloadStatus.FAILED
            dirEvent.isProgress -> DownloadStatus.IN_PROGRESS
            else -> DownloadStatus.UNIDENTIFIED
        })
        // With one argument this calls the protected updateProgress(Int), not the two-argument
        // constructor callback.
        this.updateProgress(zipDir.scaleProgress(100))
    }

    companion object {
        private const val TAG = "DefaultIssueDownloader"
    }

}
