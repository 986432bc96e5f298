/*
 * Hand-wired dependency graph split into a root scope and per-setup child scopes.
 * factory().create(context) builds the root, which memoizes shared services: the Context, the
 * Scheduler from MeasurementDependencies, Moshi, the network monitor, Config, AppState and Store.
 * The root's ComponentProvider holds a builder that, given an IOMBSetup, creates an
 * IombComponentImpl wiring its own Measurement.Builder, dispatcher, plugins and reporter on top of
 * the parent's providers. Nothing is built until a provider's get() is first called; DoubleCheck
 * then returns that instance on later calls.
 */
package app.di;

import androidx.lifecycle.LifecycleOwner;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;
import io.reactivex.Scheduler;
import javax.inject.Provider;

import android.content.Context;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.LibraryInfoBuilder;
import de.infonline.lib.iomb.measurements.common.MultiIdentifierBuilder;
import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;
import de.infonline.lib.iomb.measurements.iomb.IOMBConfig;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;
import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker;
import de.infonline.lib.iomb.plugins.ClearProofToken;

import java.util.Set;

public final class RootComponentImpl implements RootComponent {
    private Provider<Context> contextProvider;

    private Provider<ComponentProvider> setupProvider;
    private Provider<Scheduler> dispatcherProvider;
    private Provider<Component> componentProvider;
    private Provider<Moshi> moshiProvider;

    private Provider<DeviceIdProvider> measurementProvider;
    private Provider<NetworkMonitor> monitorProvider;
    private Provider<Config> configProvider;
    private Provider<AppState> measurementProviderSecond;
    private Provider<Store> rootProvider;
    private Provider<LifecycleOwner> lifecycleProvider;
    /**
     * Lets the anonymous Provider in initialize() reach the root, where this would mean the
     * Provider; field initializers run before the constructor body, so it is set in time.
     */
    private final RootComponentImpl selfRef = this;

    /**
     * Providers must be created after those they depend on, because factories capture provider
     * references; reordering would hand a null field to a create() call.
     */
    private void initialize(MeasurementDependencies arg, Context arg2) {
        this.contextProvider = InstanceFactory.create(arg2);
        // The DoubleCheck wrapper asks the anonymous provider once, so one
        // IombComponentBuilderImpl bound to this root backs the ComponentProvider.
        this.setupProvider = DoubleCheck.provider(ComponentProviderFactory.create(new Provider<IombComponent.IombComponentBuilder>() {
            @Override
            public IombComponent.IombComponentBuilder get() {
                return new IombComponentBuilderImpl(selfRef);
            }
        }));
        // This memoized logger() Scheduler feeds ContextualService, Component, NetworkMonitor and
        // the Identifier factory.
        this.dispatcherProvider = DoubleCheck.provider(ExecutorFactory.create(arg));
        // The ContextualService factory stays unwrapped: its only consumer here is the DoubleCheck
        // around the Component, which keeps the first result.
        this.componentProvider = DoubleCheck.provider(ComponentRootFactory.create(ContextualServiceFactory.create(this.contextProvider, this.setupProvider, this.dispatcherProvider), this.dispatcherProvider));
        this.moshiProvider = DoubleCheck.provider(MoshiFactory.create(arg));
        this.measurementProvider = DoubleCheck.provider(DeviceIdProviderFactory.create(this.contextProvider));
        this.monitorProvider = DoubleCheck.provider(NetworkMonitorFactory.create(this.contextProvider, this.dispatcherProvider));
        this.configProvider = DoubleCheck.provider(ConfigFactory.create());
        // One AppState for the whole root: the DeviceMeasurement, Reporter, ClearProofToken and
        // Measurer factories of each child component receive it.
        this.measurementProviderSecond = DoubleCheck.provider(AppStateFactory.create(this.contextProvider));
        this.rootProvider = DoubleCheck.provider(StoreFactory.create());
        this.lifecycleProvider = DoubleCheck.provider(LifecycleOwnerFactory.create(arg));
    }

    /**
     * Callers get a factory and call create(context), which null-checks the Context before
     * building anything.
     */
    public static RootComponent.RootComponentFactory factory() {
        return new RootComponentImpl.AppComponentBuilder();
    }

    @Override
    public Component getComponent() {
        return componentProvider.get();
    }

    private RootComponentImpl(MeasurementDependencies arg, Context arg2) {
        initialize(arg, arg2);
    }

    /**
     * Child scope built per IOMBSetup; its memoized providers are instance fields, so each child
     * has its own Builder, dispatcher, plugins and Measurer while sharing the parent's root
     * services.
     */
    private static final class IombComponentImpl implements IombComponent {
        private Provider<Measurement.Builder> measurementProvider;

        private Provider<Scheduler> dispatcherProvider;

        private Provider<Identifier> identifierSourceProvider;

        private Provider<DeviceMeasurement> deviceMeasurementProvider;

        private Provider<MeasurementPlugin> configProvider;

        private Provider<Reporter> reporterProvider;

        private Provider<Tracker> networkTrackerProvider;

        private Provider<MultiIdentifierBuilder> identifierProvider;

        private Provider<LibraryInfoBuilder> infoProvider;

        private Provider<AutoAppLifecycleTracker> trackerProvider;

        private Provider<ClearProofToken> tokenProvider;

        private Provider<Set<? extends Plugin>> setProvider;

        private Provider<MeasurementWrapper> measurerProvider;

        private Provider<Measurer> measurerImplProvider;

        private Provider<IOMBSetup> setupProvider;

        /**
         * Assigned in the constructor before initialize(), which reads the parent's providers.
         */
        private final RootComponentImpl parent;

        private void initialize(MeasurementModule measurementModule, DispatcherModule dispatcherModule,
                IOMBSetup setup, IOMBConfig config) {
            setupProvider = InstanceFactory.create(setup);
            measurementProvider = DoubleCheck
                    .provider(MeasurementSetupFactory.create(measurementModule, setupProvider));
            // Derived from this child's Measurement.Builder through DispatcherModule, so it can
            // differ from the root's logger() Scheduler.
            dispatcherProvider = DoubleCheck.provider(
                    DispatcherFromMeasurement.create(dispatcherModule, measurementProvider));
            // Left unwrapped; each get() makes a new MeasurementWrapper, but its only consumer is
            // the memoized Measurer factory.
            measurerProvider = MeasurementWrapperFactory.create(measurementProvider);
            configProvider = DoubleCheck.provider(
                    MeasurementPluginFactory.create(measurementProvider, parent.moshiProvider));
            infoProvider =
                    DoubleCheck.provider(LibraryInfoBuilderFactory.create(measurementProvider));
            // SingleCheck memoizes without locking, so concurrent first access may run the
            // Identifier factory more than once; it uses the root's Context and logger()
            // Scheduler.
            identifierSourceProvider =
                    SingleCheck.provider(AppPluginFactory.create(parent.contextProvider, parent.dispatcherProvider));
            // Mixes per-child inputs, the Builder and Identifier, with root services: Context,
            // device-id, network monitor, Config and AppState.
            deviceMeasurementProvider =
                    DoubleCheck.provider(
                            MeasurementFactory.create(
                                    measurementProvider,
                                    parent.contextProvider,
                                    parent.measurementProvider,
                                    parent.monitorProvider,
                                    identifierSourceProvider,
                                    parent.configProvider,
                                    parent.measurementProviderSecond));
            // Shares this child's dispatcher, library info and DeviceMeasurement with the
            // identifier builder, plus the root's Moshi, Store and AppState.
            reporterProvider =
                    DoubleCheck.provider(
                            ReporterFactory.create(
                                    measurementProvider,
                                    dispatcherProvider,
                                    parent.moshiProvider,
                                    infoProvider,
                                    deviceMeasurementProvider,
                                    parent.rootProvider,
                                    parent.measurementProviderSecond));
            identifierProvider =
                    DoubleCheck.provider(
                            MultiIdentifierBuilderFactory.create(
                                    parent.moshiProvider, infoProvider, deviceMeasurementProvider, dispatcherProvider));
            trackerProvider =
                    DoubleCheck.provider(
                            AppLifecycleTrackerFactory.create(dispatcherProvider, parent.lifecycleProvider));
            networkTrackerProvider =
                    DoubleCheck.provider(NetworkAwareFactory.create(dispatcherProvider, parent.monitorProvider));
            tokenProvider =
                    DoubleCheck.provider(
                            ClearProofTokenFactory.create(
                                    dispatcherProvider, parent.lifecycleProvider, parent.measurementProviderSecond));
            // The same MeasurementModule that built the Measurement.Builder also builds the plugin
            // set.
            setProvider =
                    DoubleCheck.provider(
                            PluginSetFactory.create(measurementModule, trackerProvider, networkTrackerProvider, tokenProvider));
            // The Measurer tops the child graph: the first getMeasurer() builds everything it
            // needs, and the unwrapped ProcessorFactory gives it a fresh DefaultEventQueue.
            measurerImplProvider =
                    DoubleCheck.provider(
                            MeasurerFactory.create(
                                    setupProvider,
                                    dispatcherProvider,
                                    measurerProvider,
                                    ProcessorFactory.create(),
                                    configProvider,
                                    reporterProvider,
                                    parent.monitorProvider,
                                    identifierProvider,
                                    setProvider,
                                    parent.measurementProviderSecond));
        }

        @Override
        public Measurer getMeasurer() {
            return measurerImplProvider.get();
        }

        private IombComponentImpl(
                RootComponentImpl parent,
                MeasurementModule measurementModule,
                DispatcherModule dispatcherModule,
                IOMBSetup setup,
                IOMBConfig config) {
            this.parent = parent;
            initialize(measurementModule, dispatcherModule, setup, config);
        }
    }

    private static final class IombComponentBuilderImpl implements IombComponent.IombComponentBuilder {
        private final RootComponentImpl component;

        @Override
        public IombComponent build(IOMBSetup setup, IOMBConfig config) {
            // A null setup throws NullPointerException before any module is created.
            Preconditions.checkNotNull(setup);
            // Every build creates fresh modules and a new child component, so repeated builds
            // never share child-scoped instances.
            return new IombComponentImpl(component, new MeasurementModule(), new DispatcherModule(), setup,
                    config);
        }

        private IombComponentBuilderImpl(RootComponentImpl component) {
            this.component = component;
        }
    }

    private static final class AppComponentBuilder implements RootComponent.RootComponentFactory {
        @Override
        public RootComponent create(Context arg) {
            // A null Context throws NullPointerException before MeasurementDependencies or the
            // root is created.
            Preconditions.checkNotNull(arg);
            // Each create() makes new MeasurementDependencies and a new root, so separate roots
            // share no memoized services.
            return new RootComponentImpl(new MeasurementDependencies(), arg);
        }
    }
}
