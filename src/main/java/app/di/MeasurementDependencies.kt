/*
 * Provides measurement dependencies: a Moshi instance with its serialization adapters, the
 * process-wide lifecycle owner, and a named scheduler.
 */
package app.di

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.squareup.moshi.Moshi

import de.infonline.lib.iomb.measurements.Measurement
import de.infonline.lib.iomb.util.serialization.HashingTypeAdapter
import de.infonline.lib.iomb.util.serialization.InstantAdapter
import de.infonline.lib.iomb.util.serialization.UUIDAdapter

class MeasurementDependencies {
    /**
     * Each call builds a fresh Moshi, and Moshi tries adapters in the order they were added.
     */
    fun moshi() = Moshi.Builder()
        .add(InstantAdapter)
        .add(Measurement.Adapters.adapterFactory())
        .add(HashingTypeAdapter)
        .add(UUIDAdapter)
        .build()

    fun lifecycleOwner(): LifecycleOwner = ProcessLifecycleOwner.get()

    fun logger() = SchedulerFactory.newScheduler(2, "IOL:Core")
}
