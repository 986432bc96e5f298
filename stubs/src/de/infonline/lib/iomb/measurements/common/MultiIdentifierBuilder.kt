// Stand-in for LibraryInfoBuilder and MultiIdentifierBuilder of the measurement SDK, which no
// registry serves; no real tracking. Only the constructors that app.di calls.
package de.infonline.lib.iomb.measurements.common

import app.di.DeviceMeasurement
import com.squareup.moshi.Moshi
import io.reactivex.Scheduler

class LibraryInfoBuilder

class MultiIdentifierBuilder(
    moshi: Moshi,
    libraryInfoBuilder: LibraryInfoBuilder,
    deviceMeasurement: DeviceMeasurement,
    dispatcher: Scheduler,
)
