/*
 * Holds processed events in memory only. Enqueue appends a batch to a concurrent queue and
 * publishes that batch to getEvents subscribers. Drain empties the queue into a list, and discard
 * removes given events. Nothing is persisted, so release has no work to do.
 */
package app.di

import de.infonline.lib.iomb.measurements.common.processor.StandardProcessedEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A [EventQueue] implementation which keeps its events in memory only.
 */
internal class DefaultEventQueue : EventQueue<StandardProcessedEvent> {

    /**
     * Item which contains the state of the [ConcurrentLinkedQueue] with an ongoing dispatch
     */
    data class State(
        val inQueue: List<StandardProcessedEvent> = emptyList(),
        val inDispatch: List<StandardProcessedEvent> = emptyList()
    ) : EventQueue.QueueItem<StandardProcessedEvent>

    /**
     * Starts as an empty list and replays only the last enqueued batch to each new subscriber, not
     * the whole queue.
     */
    private val stateSubject = BehaviorSubject.createDefault<List<StandardProcessedEvent>>(emptyList())
    private var queue = ConcurrentLinkedQueue<StandardProcessedEvent>()

    private fun enqueueAndNotify(events: List<StandardProcessedEvent>): Boolean {
        queue.addAll(events)
        stateSubject.onNext(events)
        return true
    }

    override fun getEvents(): Observable<List<StandardProcessedEvent>> = stateSubject

    override fun enqueue(events: List<StandardProcessedEvent>): Single<EventQueue.QueueItem<StandardProcessedEvent>> {
        // the given events are added to the in-memory queue and published
        enqueueAndNotify(events)
        return Single.just(State())
    }

    override fun drain(start: Int, end: Int): Single<List<StandardProcessedEvent>> {
        val events = ArrayList<StandardProcessedEvent>()
        // Polls from the head until nothing is left, so one call returns every queued event in
        // FIFO order; an empty queue yields an empty list.
        while (queue.peek() != null) {
            events.add(queue.poll()!!)
        }

        return Single.just(events)
    }

    override fun discard(events: List<StandardProcessedEvent>): Completable = Completable
        .fromCallable {
            // Removes each queued element equal to one given; events already drained are gone, so
            // discarding them changes nothing.
            queue.removeAll(events)
        }

    override fun release(): Completable {
        return Completable.complete()
    }
}
