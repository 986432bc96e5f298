// Stand-in for the Measurement type of the measurement SDK, which no registry serves; no real
// tracking. Only the nested types and the member that app.di names.
package de.infonline.lib.iomb.measurements

import com.squareup.moshi.JsonAdapter

interface Measurement {
    class Builder

    enum class Type

    object Adapters {
        /** Adds no adapters: Moshi falls through to its own. */
        @JvmStatic
        fun adapterFactory(): JsonAdapter.Factory = JsonAdapter.Factory { _, _, _ -> null }
    }
}
