/*
 * Downloads a batch of issues in the background through WorkManager and shows their combined
 * progress in a notification. start enqueues one unique job carrying the issue ids. doWork turns
 * those ids into issues, keeps the ones that pass the access and download-state checks, and
 * downloads them newest release first. Each downloader reports back through updateIssueProgress,
 * which writes into the shared issuesProgress map and redraws a throttled progress bar as the
 * foreground notification. At the end the progress notification is cancelled and a summary splits
 * the issues into downloaded and unavailable.
 */
package com.obnomex.p4p.autodownload

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obnomex.p4p.autodownload.downloader.DefaultIssueDownloader
import com.obnomex.p4p.autodownload.downloader.IssueDownloader
import com.obnomex.p4p.autodownload.downloader.PageByPageIssueDownloader
import com.obnomex.p4p.core.App
import app.brivetor.Issue
import com.obnomex.util.AndroidUtils
import actions.AutoDownloadAction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AutoDownloadWorker(
  appContext: Context,
  workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {

  private val downloadPolicy by lazy { App.getInstance().downloadPolicy }
  /**
   * Time of the last drawn bar that showed progress above zero; -1 means none yet, which lets the
   * first update through.
   */
  private var lastProgressTime = -1L
  private val accessPolicy by lazy { App.getInstance().accessPolicy }
  /**
   * Progress per issue id on a 0 to 100 scale, seeded with 0 for every issue before any download
   * starts so the bar's maximum covers all of them.
   */
  private val issuesProgress = ConcurrentHashMap<Int, Int>()

  private suspend fun updateProgress(
    notificationBuilder: NotificationCompat.Builder,
  ) {
    // The bar sums every issue's share: with three issues at 100, 50 and 0, max is 300 and
    // progress is 150.
    val max = issuesProgress.size * 100
    val progress = issuesProgress.values.sum()
    log("updateProgress(progress:$progress, progressMax:$max)")
    // Reaching max forces a redraw, so the throttle never hides the full bar.
    if (!shouldRefreshProgress(progress == max)) {
      return
    }
    notificationBuilder.setProgress(max, progress, false)
    updateNotification(notificationBuilder, 0, true)
    // Stamping the time only after real progress means zero-progress draws never hold back the
    // next update.
    if (progress > 0) {
      lastProgressTime = App.getInstance().currentTimeMillis
    }
  }

  private fun isDownloaded(issue: Issue): Boolean {
    return issue.storage?.state == 3
  }

  private fun hasDocument(issue: Issue): Boolean {
    return issue.newerIssue != null
  }

  /**
   * A redraw goes through when none has been stamped yet, when at least 1200 ms have passed since
   * the last one, or when forced.
   */
  private fun shouldRefreshProgress(force: Boolean): Boolean {
    val now = App.getInstance().currentTimeMillis
    return lastProgressTime < 0 || (now - lastProgressTime >= 1200) || force
  }

  private suspend fun updateIssueProgress(issue: Issue, progress: Int) {
    issuesProgress[issue.id] = progress
    updateProgress(downloadPolicy.createAutoDownloadProgressNotification(issue))
  }

  private suspend fun updateNotification(
    notificationBuilder: NotificationCompat.Builder,
    index: Int,
    foreground: Boolean,
  ) {
    val notification = notificationBuilder.build()
    // Index 0 maps to id 1, the progress notification; any other id first cancels id 1, so the
    // summary replaces the progress bar.
    val id = index + 1
    if (id != 1) {
      AndroidUtils.getNotificationManager().cancel(1)
    }
    AndroidUtils.getNotificationManager().notify(id, notification)
    if (foreground) {
      // A failure in setForeground is printed and ignored, and the notification posted above stays
      // shown.
      try {
        val foregroundInfo = ForegroundInfo(id, notification)
        setForeground(foregroundInfo)
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }
  }

  override suspend fun doWork(): Result {
    return withContext(Dispatchers.IO) {
      log("doWork")
      // Missing app state, input ids or session info fails the job; an empty issue list after
      // filtering counts as success.
      val appState = App.getInstance().appState ?: return@withContext Result.failure()
      log("doWork (appState:${appState})")
      var issueIdsArray = inputData.getIntArray("kIssueIdsArray") ?: return@withContext Result.failure()
      log("doWork (issueIdsArray:${issueIdsArray.contentToString()})")
      val pdfPlaces = App.getInstance().initState?.sessionInfo ?: return@withContext Result.failure()
      log("doWork (pdfPlaces:${pdfPlaces})")
      var issues = issueIdsArray.toList().mapNotNull {
        pdfPlaces.getDocument(it)
      }.filter {
        accessPolicy.hasDocAccess(it)
      }.filter {
        // Keeps issues that are not yet downloaded, plus downloaded ones that have a newerIssue.
        !isDownloaded(it) || hasDocument(it)
      }.sortedByDescending {
        it.releaseDate
      }
      log("doWork (issues:${issues.size})")
      if (issues.isEmpty()) {
        return@withContext Result.success()
      }
      val initNotification = downloadPolicy.createAutoDownloadInitNotification()
      updateNotification(initNotification, 0, true)
      delay(800)
      issues.forEach { issuesProgress[it.id] = 0 }
      issues.forEach {
        log("doWork | download ${it.id}")
        val downloader = if (it.isPageByPage) {
          PageByPageIssueDownloader(it.id, ::updateIssueProgress)
        } else {
          DefaultIssueDownloader(it.id, ::updateIssueProgress)
        }
        val res = downloader.execute()
        // A failed download is set to 100 so the combined bar can still reach its maximum.
        if (res ==  IssueDownloader.DownloadStatus.FAILED) {
          updateIssueProgress(it, 100)
        }
        log("doWork | download ${it.id} | result: ${res}")
      }
      delay(1000)
      // Download state is read again after the loop, and every issue that is not downloaded now
      // counts as unavailable.
      val downloaded = issues.filter { isDownloaded(it) }
      val unavailable = issues.filter { !downloaded.contains(it) }
      val finishNotification = downloadPolicy.createAutoDownloadFinishedNotification(downloaded, unavailable)
      updateNotification(finishNotification, 1, false)
      log("doWork | done")
      Result.success()
    }
  }

  companion object {
    // Logging is a no-op.
    private fun log(s: String) {
    }

    fun start(action: AutoDownloadAction) {
      log("start(action=$action)")
      // If mobile data is allowed, any connection will do; otherwise the job waits for an
      // unmetered network.
      val networkType = if (App.getInstance().downloadPolicy.isMobileNetworkAllowed()) {
        NetworkType.CONNECTED
      } else {
        NetworkType.UNMETERED
      }
      val constraints = Constraints.Builder()
          .setRequiredNetworkType(networkType).build()

      val inputData = Data.Builder()
          .put("kIssueIdsArray", action.issueIds())
          .build()

      val request = OneTimeWorkRequest.Builder(AutoDownloadWorker::class.java)
          .setConstraints(constraints)
          .setInputData(inputData)
          .build()
      // With KEEP, a start while an earlier job of this name is still pending or running leaves
      // that job in place and drops the new request.
      WorkManager.getInstance(App.getInstance().applicationContext).enqueueUniqueWork(
          "AutoDownloadWorker",
          ExistingWorkPolicy.KEEP,
          request
      )
    }
  }

}
