// Stand-in for the pieces of the measurement SDK's internal object graph that app.di names but the
// first commit lacks (its components, services, modules and plugin types); the SDK is served by no
// registry. Only the constructors and members that app.di calls; no real tracking.
package app.di

import android.content.Context
import com.squareup.moshi.Moshi
import de.infonline.lib.iomb.measurements.Measurement
import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup
import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker
import de.infonline.lib.iomb.plugins.ClearProofToken
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

class Component(contextualService: ContextualService, dispatcher: Scheduler)

class ComponentProvider(builder: IombComponent.IombComponentBuilder)

class ContextualService(context: Context, componentProvider: ComponentProvider, dispatcher: Scheduler)

class Config

class AppState

class Store

class Identifier

class Reporter

class Measurer

class DeviceMeasurement(
    builder: Measurement.Builder,
    context: Context,
    deviceIdProvider: DeviceIdProvider,
    networkMonitor: NetworkMonitor,
    identifier: Identifier,
    config: Config,
    appState: AppState,
)

class MeasurementPlugin(builder: Measurement.Builder, moshi: Moshi)

class MeasurementWrapper(builder: Measurement.Builder)

interface Plugin

class Tracker(scheduler: Scheduler, monitor: NetworkMonitor) : Plugin

interface EventProcessor {
    interface Base
}

class MeasurementModule {
    fun createMeasurement(setup: IOMBSetup): Measurement.Builder = Measurement.Builder()

    fun createPlugins(
        autoAppLifecycleTracker: AutoAppLifecycleTracker,
        networkAwareClient: Tracker,
        clearProofToken: ClearProofToken,
    ): Set<Plugin> = setOf(autoAppLifecycleTracker, networkAwareClient, clearProofToken)
}

class DispatcherModule {
    fun dispatcher(measurement: Measurement.Builder): Scheduler = Schedulers.single()
}

object SchedulerFactory {
    /** A scheduler over a pool of [threads] threads named after [name]. */
    fun newScheduler(threads: Int, name: String): Scheduler =
        Schedulers.from(Executors.newFixedThreadPool(threads, NamedThreadFactory(name)))
}
