/*
 * Drives the download of one issue and reports its progress until it ends. execute runs on the IO
 * dispatcher: it looks up the issue in the app's session, registers this listener for issue dir
 * update events, asks the click policy to add and download the issue, then polls every 200 ms.
 * uiEvent runs on posted events, records the latest dir state and passes updates for this issue's
 * id to the subclass's onIssueDirUpdate. That method sets status and progress in atomics that the
 * polling loop reads, and once the loop ends, isFinished makes uiEvent ignore further events.
 */
package com.obnomex.p4p.autodownload.downloader

import android.util.Log
import app.brivetor.Issue
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.storage.ItemState
import com.obnomex.p4p.policies.storage.download.zip.ZipDir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal abstract class IssueDownloader(
        protected val issueId: Int,
        protected val updateProgress: suspend (issue: Issue, progress: Int) -> Unit) : EventListener {

    /**
     * Assigned only after the document lookup in execute succeeds; reading issue before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _issue: Issue
    val issue: Issue
        get() = _issue
    open val logTag: String = TAG

    private val appState by lazy { App.getInstance().initState }
    private val issueActionPolicy by lazy { App.getInstance().issueClickPolicy }

    private val _issueState = AtomicInteger(0)
    private val _status = AtomicReference(DownloadStatus.UNIDENTIFIED)
    private val _progress = AtomicInteger(0)
    private var isFinished = false

    val progress: Int get() = _progress.get()
    val status: DownloadStatus get() = _status.get()
    val issueState: Int get() = _issueState.get()

    suspend fun execute(): DownloadStatus {
        // check if valid state
        return withContext(Dispatchers.IO) {
            log("execute | issueId: $issueId, appState: $appState")
            // An id of zero or below, or a missing init state, ends at once with FAILED; the lazy
            // appState is first resolved by the log line above.
            if (issueId <= 0 || appState == null) return@withContext result(DownloadStatus.FAILED)

            val issue = appState?.sessionInfo?.getDocument(issueId) ?: return@withContext result(DownloadStatus.FAILED)
            _issue = issue

            issue.newerIssue?.takeIf { issue.storage?.size == 0L }?.run { }

            // poster event
            EventPoster.register("evIssueDirUpdate", this@IssueDownloader)
            // download
            if (!issueActionPolicy.addAndDownloadIssue(issue, this@IssueDownloader)) {
                return@withContext result(DownloadStatus.FAILED)
            }

            App.getInstance().connectivityMonitor.setDownloadProperties(issueId, true, App.getInstance().currentTimeMillis)

            // monitor progress
            do {
                // Each pass waits 200 ms, runs the subclass hook, then sends the current progress
                // to the constructor callback before testing for the end.
                delay(200)
                onCustomCheck()
                updateProgress(issue, progress)
            } while (!checkIfFinished())

            isFinished = true
            return@withContext result(status)
        }
    }

    open fun checkIfFinished(): Boolean {
        // FAILED ends the loop at any progress, but SUCCESS ends it only at exactly 100: SUCCESS
        // at 99, or 100 with IN_PROGRESS, keeps polling.
        return (progress == 100 && status == DownloadStatus.SUCCESS) || status == DownloadStatus.FAILED
    }

    open suspend fun onCustomCheck() {

    }

    /**
     * Records the status so that the status property matches what execute returns.
     */
    protected fun result(result: DownloadStatus): DownloadStatus {
        updateStatus(result)
        return result
    }

    protected fun updateIssueState(state: Int) {
        _issueState.set(state)
        log("updateIssueState | state: $state")
    }

    protected fun updateProgress(progress: Int) {
        _progress.set(progress)
        log("updateProgress | progress: $progress")
    }

    protected fun updateStatus(status: DownloadStatus) {
        _status.set(status)
        log("updateStatus | status: $status")
    }

    protected fun log(message: String) {
        // DBG is false, so nothing is logged; when it is enabled, messages are written at error
        // level.
        if (DBG) Log.e(logTag, message)
    }

    /**
     * Listens for the latest issue dir for further processing.
     *
     * @param uiEvent Posted event name
     * @param uiParam Posted issue dir event (ItemState)
     * @return whether this event was handled
     */
    override fun uiEvent(uiEvent: String?, uiParam: Any?): Boolean {
        // Returns true for every dir update event while unfinished, even when the parameter is not
        // an ItemState holding a ZipDir; issueState takes the state of any ZipDir, whatever its
        // id.
        return if (!isFinished && uiEvent == "evIssueDirUpdate") {
            (uiParam as? ItemState)?.let { dirEvent ->
                (dirEvent.item as? ZipDir)?.let {

                    // common handling (last state)
                    updateIssueState(it.state)

                    // distinguish specific issue event
                    if (it.id == issueId) {
                        onIssueDirUpdate(dirEvent, it)
                    }
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Handles an update of this issue's dir.
     */
    abstract fun onIssueDirUpdate(dirEvent: ItemState, zipDir: ZipDir)

    enum class DownloadStatus {

        UNIDENTIFIED, SUCCESS, IN_PROGRESS, FAILED
    }

    companion object {

        private const val DBG = false
        private const val TAG = "IssueDownloader"
    }

}
