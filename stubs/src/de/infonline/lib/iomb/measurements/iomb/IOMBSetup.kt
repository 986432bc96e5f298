// Stand-in for the setup and config types of the measurement SDK, which no registry serves; no
// real tracking. app.di passes them on only.
package de.infonline.lib.iomb.measurements.iomb

class IOMBSetup

class IOMBConfig
