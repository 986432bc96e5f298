/*
 * Collects tagged log output. createLogger and getLogger build TagLogger instances whose level
 * methods call the shared log method when their own debug flag or DebugFlags allows it. log drops
 * non-error messages while LogConfig is disabled and formats any arguments with Locale.ROOT. It
 * then writes through Timber, appends a timestamped line to an in-memory buffer capped at 200
 * entries, and passes the raw message and throwable to the LogConfig listener, if one is set.
 */
package app.di

import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

object Logger {
    private val dateFormats by lazy { DateFormatHolder() }

    /**
     * Guarded by its own monitor inside log; the oldest entry is at index 0.
     */
    private val logBuffer = mutableListOf<Pair<Long, String>>()

    /**
     * Incremented by every error call on any TagLogger, even when the message itself is not
     * written.
     */
    val logCounter = AtomicLong()

    abstract class TagLogger(private val tag: String, private val debugEnabled: Boolean) {
        // The cast makes the call resolve to the overload that takes a Throwable first, not back
        // to this one.
        fun debug(s: String?, vararg objArr: Any?) = debug(null as Throwable?, s, *objArr)

        fun debug(th: Throwable?, str: String?, vararg objArr: Any?) {
            if (debugEnabled || DebugFlags.isEnabled()) {
                Logger.log(tag, Log.DEBUG, th, str, *objArr)
            }
        }

        fun error(s: String?, vararg objArr: Any?) = error(null as Throwable?, s, *objArr)

        fun error(th: Throwable? = null, str: String? = null, vararg objArr: Any?) {
            Logger.logCounter.incrementAndGet()
            if (debugEnabled || DebugFlags.isEnabled()) {
                Logger.log(tag, Log.ERROR, th, str, *objArr)
            }
        }

        fun info(s: String?, vararg objArr: Any?) = info(null as Throwable?, s, *objArr)

        fun info(th: Throwable?, str: String?, vararg objArr: Any?) {
            if (debugEnabled || DebugFlags.isEnabled()) {
                Logger.log(tag, Log.INFO, th, str, *objArr)
            }
        }

        fun verbose(s: String?, vararg objArr: Any?) = verbose(null as Throwable?, s, *objArr)

        fun verbose(th: Throwable?, str: String?, vararg objArr: Any?) {
            if (debugEnabled || DebugFlags.isEnabled()) {
                Logger.log(tag, Log.VERBOSE, th, str, *objArr)
            }
        }

        fun warn(s: String?, vararg objArr: Any?) = warn(null as Throwable?, s, *objArr)

        fun warn(th: Throwable? = null, str: String? = null, vararg objArr: Any?) {
            if (debugEnabled || DebugFlags.isEnabled()) {
                Logger.log(tag, Log.WARN, th, str, *objArr)
            }
        }
    }

    private fun joinTags(vararg strs: String?): String {
        // Example: tags ("a", "b") give "IOMb:a:b", and no tags give "IOMb:".
        val strings = StringBuilder("IOMb").append(':')
        for (i in strs.indices) {
            strings.append(strs[i])
            if (i < (strs.size - 1)) {
                strings.append(":")
            }
        }
        return strings.toString()
    }

    @JvmStatic
    fun createLogger(tags: Array<out String>, debugEnabled: Boolean): TagLogger = object : TagLogger(joinTags(*tags), debugEnabled) {}

    private fun log(tag: String, priority: Int, th: Throwable?, msg: String?, vararg objArr: Any?) {
        // Errors, and any higher priority, pass even while LogConfig is disabled.
        if (!LogConfig.isEnabled() && priority < Log.ERROR) return
        // Unknown priorities, such as Log.ASSERT, are shown as their number, e.g. "7".
        val priorityString = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> priority.toString()
        }

        // Formatting runs only when arguments are given, so a message with a bare % and no
        // arguments passes through unchanged.
        val message = if (objArr.isNotEmpty() && msg != null) {
            msg.format(Locale.ROOT, *objArr)
        } else {
            msg
        }
        Timber.tag(tag).log(priority, th, message)
        val exceptionString = if (th != null) {
            ThrowableFormatter.format(th)
        } else {
            null
        }

        // The formatted throwable goes only into the buffered text; Timber and the listener
        // receive the message and throwable separately.
        val throwableText = if ((th != null) && (exceptionString != null)) {
            "$message\n$exceptionString"
        } else {
            message
        }
        // Calls with neither a message nor a throwable reach Timber but are neither buffered nor
        // sent to the listener.
        if ((message != null) || (th != null)) {
            // Keeps only the most recent 200 lines in memory
            synchronized(logBuffer) {
                // Dropping the oldest entry before adding keeps the buffer at no more than 200
                // entries.
                if (logBuffer.size >= 200 && logBuffer.size > 0) {
                    logBuffer.removeAt(0)
                }
                // Example entry text: "W/IOMb:net: timeout", with the current time in milliseconds
                // as the first value.
                logBuffer.add(Pair(System.currentTimeMillis(), "$priorityString/$tag: $throwableText"))
            }
            LogConfig.getListener()?.log(priority, tag, message, th)
        }
    }

    @JvmStatic
    fun getLogger(vararg tags: String): TagLogger {
        return Logger.createLogger(tags, false)
    }
}
