/*
 * A Measurement that also exposes an Observable stream of its configuration data.
 */
package app.di;

import io.reactivex.Observable;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.config.ConfigData;

public interface ConfigurableMeasurement extends Measurement {
	Observable<? extends ConfigData<?, ?>> getConfigSource();
}
