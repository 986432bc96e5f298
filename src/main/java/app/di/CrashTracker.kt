package app.di

import vc.a_2

abstract class CrashTracker(private val tag: String) : ConfigurableMeasurement {
    private var level: Int = 0

    /**
     * Each construction calls a_2.z again with a reporting callback.
     */
    init {
        a_2.z { ex ->
            reportCrash(ex)
        }
    }

    companion object {
        /**
         * Logged at info level, so it shows only when debug output and LogConfig are enabled.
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
