package app.di

import bc.i_2

interface EventSource {
    fun events(): i_2<TrackingEvent>

    sealed class TrackingEvent {
        // isAutoEvent defaults to false, so explicit events can omit it.
        data class Tracking(val iolEvent: IdentityState, val isAutoEvent: Boolean = false) : TrackingEvent()
        data class Dispatch(val forcedDispatch: Boolean) : TrackingEvent()
    }
}
