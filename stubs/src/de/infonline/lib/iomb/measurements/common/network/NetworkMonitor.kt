// Stand-in for the NetworkMonitor of the measurement SDK, which no registry serves; no real
// tracking. Only the constructor that app.di calls.
package de.infonline.lib.iomb.measurements.common.network

import android.content.Context
import io.reactivex.Scheduler

class NetworkMonitor(context: Context, dispatcher: Scheduler)
