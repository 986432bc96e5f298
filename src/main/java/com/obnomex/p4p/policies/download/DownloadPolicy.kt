/*
 * Decides whether an incoming push should trigger an automatic download, and builds the
 * notifications shown while that download starts, runs and finishes. processPush checks the push
 * with isAutoDownloadPush and builds an action with getAutoDownloadAction. It then stamps the time
 * in preferences, stores the action as pending and listens for evAppInitDone. When that event
 * reaches uiEvent, offerPendingAction starts AutoDownloadWorker if the app state is ready.
 * Preferences hold the enabled flags and the last action timestamp. Subclasses supply the download
 * queue and the idle state.
 */
package com.obnomex.p4p.policies.download

import android.app.NotificationChannel
import android.os.Build
import androidx.core.app.NotificationCompat
import app.brivetor.Issue
import app.res.DrawableResources
import app.res.StringResources
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.autodownload.AutoDownloadWorker
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.storage.CacheItem
import com.obnomex.util.AndroidUtils
import actions.AutoDownloadAction
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class DownloadPolicy
    : EventListener
{

    companion object
    {

        private const val DBG = false

        private const val TAG = "DownloadPolicy"

        // 8 hours, or 28,800,000 ms: the window after an auto download action during which a plain
        // message push counts as consumed.
        private val CONSUME_NEW_ISSUE_PUSH_DELAY = TimeUnit.HOURS.toMillis(8)

    }

    private val preferences by lazy { App.getInstance().defaultPreferences }

    // Reading this first reads autoDownloadChannel, so the channel is created and registered with
    // the notification manager before its id is used.
    private val autoDownloadChannelId by lazy { getAutoDownloadNotificationChannelId() }

    private val autoDownloadChannel by lazy { createAutoDownloadNotificationChannel() }

    // Holds the action from processPush until evAppInitDone; a later push overwrites it, and it is
    // cleared only once a worker has started.
    private var pendingDownloadAction : AutoDownloadAction? = null

    private fun createAutoDownloadNotificationChannel(): NotificationChannel?
    {
        var channel : NotificationChannel? = null

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channel =
            NotificationChannel(
                "auto_download_channel_01",
                AndroidUtils.getString(StringResources.autoDownloadNotificationChannelName),
                getAutoDownloadNotificationImportance()
            )
            channel.description = AndroidUtils.getString(StringResources.autoDownloadNotificationChannelDescription)
            channel.enableLights(true)
            channel.enableVibration(true)

            AndroidUtils.getNotificationManager().createNotificationChannel(channel)
        }

        return channel
    }

    private fun getAutoDownloadNotificationChannelId(): String
    {
        var id = "miscellaneous"
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val channel = autoDownloadChannel
            // Non-null on O and above, because createAutoDownloadNotificationChannel always builds
            // a channel there.
            id = channel!!.id
        }
        return id
    }

    // Defaults are ongoing with an app start intent; the finished and init builders override
    // these.
    private fun getDefaultNotificationBuilder() : NotificationCompat.Builder =
    NotificationCompat.Builder(App.getInstance(), autoDownloadChannelId)
        .setContentTitle(AndroidUtils.getString(StringResources.app_name))
        .setContentIntent(App.getInstance().initPolicy.getSimpleAppStartPendingIntent(null))
        .setStyle(NotificationCompat.BigTextStyle())
        .setOngoing(true)

    open fun isAutoDownloadEnabledByDefault(): Boolean = false

    // With an "apps" JSON field, only content-available == 1 counts; otherwise the action string
    // must contain "download" and one of the two id keys. Malformed "apps" JSON throws, and
    // processPush catches it and returns false.
    private fun isAutoDownloadPush(action: String?, messageData: Map<String, String>): Boolean
    {
        var result = false
        // check if push has an embedded JSONObject
        val appsString = messageData.get("apps")
        val appsObject = if(appsString != null) JSONObject(appsString) else null
        if(appsObject != null)
        {
            // check for default AutoDownloadAction:
            // fields "content-available = 1, and data = apps (apps is supposed to be a JSONObject)"
            result = appsObject.optInt("content-available",0) == 1
            log("isAutoDownloadPush | appsObject result (isAutoDownloadPush:$result)")
        }
        else if(action != null && action.contains("download"))
        {
            // check if push contain Issue Ids
            result = action.contains("pdfDocumentIds") || action.contains("pdfPlaceIds")

            log("isAutoDownloadPush | ACTION result (isAutoDownloadPush:$result)")

        }
        return result
    }

    private fun offerPendingAction()
    {
        val action  = pendingDownloadAction
        log("offerPendingAction (action:$action)")
        // If the app state is not ready, the action stays pending and is offered again on the next
        // evAppInitDone.
        if(startDownloadWorker(action))
            pendingDownloadAction = null

    }

    private fun startDownloadWorker(action: AutoDownloadAction?) : Boolean
    {
        log("startDownloadWorker (action:$action, state:${App.getInstance().appState})")
        if(action != null && App.getInstance().appState != null && App.getInstance().appState.isReady())
        {
            AutoDownloadWorker.start(action)
            return true
        }
        return false
    }

    open fun getAutoDownloadAction(data: JSONObject?): AutoDownloadAction
    {
        return AutoDownloadAction(data)
    }

    open fun getAutoDownloadNotificationImportance(): Int
    {
        // The value 2 matches NotificationManager.IMPORTANCE_LOW; subclasses may raise it.
        return 2
    }

    abstract fun getDownloadQueue(): MutableList<CacheItem>

    abstract fun isIdle(): Boolean

    open fun isAutoDownloadAvailable(): Boolean = false

    // An unset preference reads as disabled.
    open fun isAutoDownloadEnabled(): Boolean =
    preferences.getBoolean("prefAutoDownloadEnabled", false)

    fun isMobileNetworkAllowed(): Boolean =
    preferences.getBoolean("prefAutoDownloadAllowMobileNetwork", false)

    // Only the exact string "1" counts; a missing init state, data store or parameters gives null,
    // which compares false.
    fun isSecureDownload() : Boolean =
    App.getInstance().initState?.dataStore?.parameters?.optString("secureDownload", "0") == "1"

    fun processPush(action: String?, messageData: Map<String, String>): Boolean
    {
        try
        {
            log("processPush(action=$action, " + "messageData=$messageData" + ")")

            // process push if it is an AutoDownloadPush
            var result = false
            val isAutoDownloadPush = isAutoDownloadPush(action, messageData)
            log("processPush (isAutoDownloadPush=$isAutoDownloadPush)")
            if(isAutoDownloadPush)
            {
                val isValidAction = action != null && !action.isEmpty()
                // A non-empty action that is not valid JSON throws here, and the catch below
                // returns false.
                val append = if(isValidAction) JSONObject(action) else null

                val downloadAction = getAutoDownloadAction(append)
                if(this.isAutoDownloadAvailable() && downloadAction != null)
                {
                    if(isAutoDownloadEnabled())
                    {
                        // The timestamp is written before the worker starts, so plain message
                        // pushes within the next 8 hours are treated as consumed.
                        val editor = preferences.edit()
                        val now = App.getInstance().currentTimeMillis
                        editor.putLong("prefAutoDownloadLastActionTsMillis", now)
                        editor.apply()
                        pendingDownloadAction = downloadAction
                        // The start is deferred: uiEvent handles evAppInitDone by offering the
                        // pending action, and the refresh request follows.
                        EventPoster.register("evAppInitDone", this)
                        App.getInstance().initPolicy.onUserDataRefreshRequest()
                        result = downloadAction.consumesPush()
                    }
                    else
                    {
                        log("processPush | AutoDownload disabled")
                        // Even when disabled, the return value follows consumesPush, so the caller
                        // treats the push as it would with auto download on.
                        result = downloadAction.consumesPush()
                    }
                }
                else
                {
                    // AutoDownloadAction is empty
                    log("processPush | no AutoDownloadAction")

                    // if 'message' exists, check timestamp
                    if(append == null && messageData.containsKey("message"))
                    {
                        // check timestamp of the last auto download action
                        val lastActionTimestamp = preferences.getLong("prefAutoDownloadLastActionTsMillis", 0)
                        // Example: last action at T and a push at T + 3 h gives 3 h < 8 h, so the
                        // push is consumed. The default timestamp 0 makes the difference large, so
                        // the result is false.
                        val isDownloadJustDone = App.getInstance().currentTimeMillis - lastActionTimestamp < CONSUME_NEW_ISSUE_PUSH_DELAY
                        result = isDownloadJustDone
                    }
                }
            }
            return result
        }
        catch (t: Throwable)
        {
            log("processPush | failed: $t")
            t.printStackTrace()
        }
        // Reached only when an exception was caught above.
        return false
    }

    open fun setAutoDownloadEnabled(enabled: Boolean)
    {
        preferences.edit().putBoolean("prefAutoDownloadEnabled", enabled).apply()
    }

    fun setMobileNetworkAllowed(enabled: Boolean)
    {
        preferences.edit().putBoolean("prefAutoDownloadAllowMobileNetwork", enabled).apply()
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean
    {
        log("uiEvent (eventName:$eventName, data:$data)")
        var result = false
        // Only evAppInitDone is handled and returns true; any other event name returns false.
        when(eventName)
        {
            "evAppInitDone" ->
            {
                result = true
                offerPendingAction()
            }
        }

        return result
    }

    open fun createAutoDownloadFinishedNotification(downloadedIssues: List<Issue>, failedIssues: List<Issue>) : NotificationCompat.Builder
    {
        // The success line ends with a newline before the failure line; with both lists empty, the
        // content text is empty.
        val remoteViewsText = StringBuilder()

        // update text
        if (downloadedIssues.isNotEmpty())
        {
            val succeed = createDatesString(downloadedIssues)
            val stringIdentifier = StringResources.autoDownloadNotifyDownloadSuccess
            val notificationMessage = App.getInstance().getString(stringIdentifier, succeed)
            remoteViewsText.append(notificationMessage)
            remoteViewsText.append("\n")
        }
        if (failedIssues.isNotEmpty())
        {
            val failed = createDatesString(failedIssues)
            val stringIdentifier = StringResources.autoDownloadNotifyDownloadFailed
            val notificationMessage = App.getInstance().getString(stringIdentifier, failed)
            remoteViewsText.append(notificationMessage)
        }

        val notificationContent = remoteViewsText.toString()
        val drawable = DrawableResources.autoDownloadNotificationIconDownloadDone
        // Unlike the default, this notification is not ongoing and is dismissed when tapped.
        return getDefaultNotificationBuilder()
                .setSmallIcon(drawable)
                .setTicker(notificationContent)
                .setContentText(notificationContent)
                .setOngoing(false)
                .setAutoCancel(true)
    }

    open fun createAutoDownloadInitNotification() : NotificationCompat.Builder
    {
        val drawable = DrawableResources.autoDownloadNotificationIconDownloadInit
        val stringIdentifier = StringResources.autoDownloadNotifyInitializing
        return getDefaultNotificationBuilder()
                .setSmallIcon(drawable)
                .setTicker(AndroidUtils.getString(stringIdentifier))
                .setContentText(AndroidUtils.getString(stringIdentifier))
                .setContentIntent(null)
    }

    open fun createAutoDownloadProgressNotification(issue: Issue): NotificationCompat.Builder
    {
        // The release date is shown as day.month.year, with the device's default locale.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val dateString = date.format(issue.releaseDate)
        val stringIdentifier = StringResources.autoDownloadNotifyDownloading
        val notificationMessage = App.getInstance().getString(stringIdentifier, dateString)
        var remoteViewsText = notificationMessage
        return getDefaultNotificationBuilder()
                .setSmallIcon(DrawableResources.autoDownloadNotificationIconDownloadInProgress)
                .setTicker(remoteViewsText)
                .setContentText(remoteViewsText)
    }

    // Joins release dates as "A, B und C". With three issues, ", " follows index 0 only (0 < 1),
    // and " und " precedes the last. Two issues give "A und B", one gives "A", and an empty list
    // gives "".
    protected fun createDatesString(issues: List<Issue>): String
    {
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val datesBuilder = StringBuilder()
        for ((i, issue) in issues.withIndex())
        {
            if ((i == issues.size - 1) && (issues.size > 1))
            {
                datesBuilder.append(" und ")
            }
            datesBuilder.append(date.format(issue.releaseDate))
            if (i < issues.size - 2)
            {
                datesBuilder.append(", ")
            }
        }

        return datesBuilder.toString()
    }

    // Every log call is a no-op; its message is still built, then discarded.
    private fun log(message: String)
    {
        // debug logging is disabled
    }

}
