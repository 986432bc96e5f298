// Stand-in for the log switches of the measurement SDK, which no registry serves: debug output and
// the log listener are off, as in a release build. Only the members that app.di.Logger calls.
package app.di

object DebugFlags {
    fun isEnabled(): Boolean = false
}

object LogConfig {
    fun interface Listener {
        fun log(priority: Int, tag: String, message: String?, throwable: Throwable?)
    }

    fun isEnabled(): Boolean = false

    fun getListener(): Listener? = null
}

object ThrowableFormatter {
    fun format(throwable: Throwable): String = throwable.stackTraceToString()
}
