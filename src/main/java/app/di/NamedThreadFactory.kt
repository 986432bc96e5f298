/*
 * Creates threads named from a prefix and a shared counter starting at 1, so each created thread
 * gets a distinct number.
 */
package app.di

import java.util.Locale
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * A [ThreadFactory] implementation which allows naming application created threads.
 */
internal class NamedThreadFactory(private val threadPrefix: String) : ThreadFactory {

    private val counter = AtomicLong(1)

    override fun newThread(runnable: Runnable): Thread {
        val t = Thread(runnable)
        // A prefix containing %d is used as a format pattern, so "io-%d" gives io-1; otherwise the
        // number is appended, so "io" gives io-1.
        t.name = if (threadPrefix.contains("%d")) {
            String.format(Locale.ROOT, threadPrefix, counter.getAndIncrement())
        } else {
            "$threadPrefix-${counter.getAndIncrement()}"
        }
        return t
    }

}
