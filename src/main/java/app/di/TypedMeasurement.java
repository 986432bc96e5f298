/*
 * Anything that reports which Measurement.Type it belongs to.
 */
package app.di;

import de.infonline.lib.iomb.measurements.Measurement;

public interface TypedMeasurement {
    Measurement.Type getType();
}
