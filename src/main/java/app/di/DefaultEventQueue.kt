package app.di

import de.infonline.lib.iomb.measurements.common.processor.StandardProcessedEvent
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A [EventQueue] implementation which keeps its events in memory only.
 */
internal class DefaultEventQueue : EventQueue {

    /**
     * Item which contains the state of the [ConcurrentLinkedQueue] with an ongoing dispatch
     */
    data class State(
        override val inQueue: List<StandardProcessedEvent> = emptyList(),
        override val inDispatch: List<StandardProcessedEvent> = emptyList()
    ) : EventQueue.QueueItem<StandardProcessedEvent>

    /**
     * Starts with an empty list; each later value is only the batch just added, not the whole
     * queue.
     */
    private val stateSubject = xc.a_2.c0<List<StandardProcessedEvent>>(emptyList())
    private var queue = ConcurrentLinkedQueue<StandardProcessedEvent>()

    /**
     * Events join the queue before they are published, so anyone reacting to the value finds them
     * already queued.
     */
    private fun enqueueAndNotify(events: List<StandardProcessedEvent>): Boolean {
        queue.addAll(events)
        stateSubject.onNext(events)
        return true
    }

    override fun getEvents(): bc.i_2<List<StandardProcessedEvent>> = stateSubject

    override fun enqueue(events: List<StandardProcessedEvent>): bc.p_2<EventQueue.QueueItem<StandardProcessedEvent>> {
        // the given events are taken out of the in-memory queue
        events.forEach { queue.remove(it) }
        return bc.p_2.m(State())
    }

    override fun drain(start: Int, end: Int): bc.p_2<List<StandardProcessedEvent>> {
        val events = ArrayList<StandardProcessedEvent>()
        // Takes everything queued, in insertion order, regardless of start and end; an empty queue
        // gives an empty list.
        while (queue.peek() != null) {
            events.add(queue.poll()!!)
        }

        return bc.p_2.m(events)
    }

    override fun discard(events: List<StandardProcessedEvent>): bc.a_2 = bc.a_2
        .h {
            enqueueAndNotify(events)
        }

    override fun release(): bc.a_2 {
        return bc.a_2.d()
    }
}
