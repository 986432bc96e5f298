// Stand-in for the ConfigData type of the measurement SDK, which no registry serves; no real
// tracking. app.di names it only as a type bound.
package de.infonline.lib.iomb.measurements.common.config

interface ConfigData<A, B>
