// Stand-in for the StandardProcessedEvent of the measurement SDK, which no registry serves; no
// real tracking. app.di.DefaultEventQueue only queues it.
package de.infonline.lib.iomb.measurements.common.processor

import app.di.EventProcessor

class StandardProcessedEvent : EventProcessor.Base
