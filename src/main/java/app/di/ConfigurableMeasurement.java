package app.di;

import bc.i_2;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.config.ConfigData;

/**
 * A Measurement that also exposes the source of its ConfigData.
 */
public interface ConfigurableMeasurement extends Measurement {
	i_2<? extends ConfigData<?, ?>> getConfigSource();
}
