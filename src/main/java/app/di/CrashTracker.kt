/*
 * Routes every error reaching RxJava's global error handler into an info log line, re-registering
 * that handler on each construction, and keeps a tag and a settable integer level.
 */
package app.di

import io.reactivex.plugins.RxJavaPlugins

abstract class CrashTracker(private val tag: String) : ConfigurableMeasurement {
    private var level: Int = 0

    /**
     * Each construction calls RxJavaPlugins.setErrorHandler again with a reporting callback.
     */
    init {
        RxJavaPlugins.setErrorHandler { ex ->
            reportCrash(ex)
        }
    }

    companion object {
        /**
         * Uses a logger created with debugEnabled false, so the line is written only when
         * DebugFlags and LogConfig both allow it.
         */
        private fun reportCrash(ex: Throwable?) {
            Logger.getLogger("AutoCrashTracker").info("Tracking uncaught exception: %s", ex)
        }
    }

    fun setLevel(level: Int) {
        this.level = level
    }

    fun getLevel(): Int {
        return this.level
    }

    fun getTag(): String {
        return this.tag
    }

    fun onCrash(th: Throwable?) {}
}
