// Stand-in for the lifecycle-tracker and clear-proof-token plugins of the measurement SDK, which no
// registry serves; no real tracking. Only the constructors that app.di calls.
package de.infonline.lib.iomb.plugins

import androidx.lifecycle.LifecycleOwner
import app.di.AppState
import app.di.Plugin
import io.reactivex.Scheduler

class AutoAppLifecycleTracker(dispatcher: Scheduler, lifecycleOwner: LifecycleOwner) : Plugin

class ClearProofToken(scheduler: Scheduler, lifecycleOwner: LifecycleOwner, appState: AppState) : Plugin
