/*
 * Declares a stream of tracking events: identity-state tracking, or a dispatch request with a
 * forced flag.
 */
package app.di

import io.reactivex.Observable

interface EventSource {
    fun events(): Observable<TrackingEvent>

    sealed class TrackingEvent {
        data class Tracking(val iolEvent: IdentityState, val isAutoEvent: Boolean = false) : TrackingEvent()
        data class Dispatch(val forcedDispatch: Boolean) : TrackingEvent()
    }
}
