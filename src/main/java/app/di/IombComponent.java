/*
 * Component exposing a Measurer, built per IOMBSetup and IOMBConfig pair by its nested builder.
 */
package app.di;

import de.infonline.lib.iomb.measurements.iomb.IOMBConfig;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

public interface IombComponent {
    Measurer getMeasurer();

    interface IombComponentBuilder {
        IombComponent build(IOMBSetup setup, IOMBConfig config);
    }
}
