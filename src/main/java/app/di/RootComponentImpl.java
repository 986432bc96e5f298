package app.di;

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

/**
 * Root object graph. It holds the providers shared by every IombComponent built from it, and each
 * nested component reads these fields through its parent reference.
 */
public final class RootComponentImpl implements RootComponent {
    private yc.a_2<Context> contextProvider;

    private yc.a_2<ComponentProvider> setupProvider;
    private yc.a_2<bc.o_2> dispatcherProvider;
    private yc.a_2<Component> componentProvider;
    private yc.a_2<Moshi> moshiProvider;

    private yc.a_2<DeviceIdProvider> measurementProvider;
    private yc.a_2<NetworkMonitor> monitorProvider;
    private yc.a_2<Config> configProvider;
    private yc.a_2<AppState> measurementProviderSecond;
    private yc.a_2<Store> rootProvider;
    private yc.a_2<androidx.lifecycle.o_2> lifecycleProvider;
    /**
     * Set by a field initializer, so it exists before the constructor calls initialize and the
     * anonymous provider below can capture it.
     */
    private final RootComponentImpl selfRef = this;

    /**
     * Order matters. Each create() receives the current field values rather than the fields, so a
     * provider must be assigned before any line that passes it on. Moving a line above its inputs
     * passes null into the graph.
     */
    private void initialize(MeasurementDependencies arg, Context arg2) {
        this.contextProvider = pb.c_2.a(arg2);
        // Each get() makes a new IombComponentBuilderImpl, and every one of them points back at
        // this root.
        this.setupProvider = pb.a_2.a(ComponentProviderFactory.create(new yc.a_2<IombComponent.IombComponentBuilder>() {
            @Override
            public IombComponent.IombComponentBuilder get() {
                return new IombComponentBuilderImpl(selfRef);
            }
        }));
        this.dispatcherProvider = pb.a_2.a(ExecutorFactory.create(arg));
        // ContextualServiceFactory is passed in directly, so ContextualService has no field of its
        // own and is reached only through componentProvider.
        this.componentProvider = pb.a_2.a(ComponentRootFactory.create(ContextualServiceFactory.create(this.contextProvider, this.setupProvider, this.dispatcherProvider), this.dispatcherProvider));
        this.moshiProvider = pb.a_2.a(MoshiFactory.create(arg));
        this.measurementProvider = pb.a_2.a(DeviceIdProviderFactory.create(this.contextProvider));
        this.monitorProvider = pb.a_2.a(NetworkMonitorFactory.create(this.contextProvider, this.dispatcherProvider));
        this.configProvider = pb.a_2.a(ConfigFactory.create());
        this.measurementProviderSecond = pb.a_2.a(AppStateFactory.create(this.contextProvider));
        this.rootProvider = pb.a_2.a(StoreFactory.create());
        this.lifecycleProvider = pb.a_2.a(LifecycleOwnerFactory.create(arg));
    }

    public static RootComponent.RootComponentFactory factory() {
        return new RootComponentImpl.AppComponentBuilder();
    }

    @Override
    public Component getComponent() {
        return componentProvider.get();
    }

    /**
     * Private: instances come only from factory().create(context).
     */
    private RootComponentImpl(MeasurementDependencies arg, Context arg2) {
        initialize(arg, arg2);
    }

    /**
     * One instance per build() call. Its own providers belong to that setup, while the parent's
     * fields are shared by every component of the same root.
     */
    private static final class IombComponentImpl implements IombComponent {
        private yc.a_2<Measurement.Builder> measurementProvider;

        private yc.a_2<bc.o_2> dispatcherProvider;

        private yc.a_2<Identifier> identifierSourceProvider;

        private yc.a_2<DeviceMeasurement> deviceMeasurementProvider;

        private yc.a_2<MeasurementPlugin> configProvider;

        private yc.a_2<Reporter> reporterProvider;

        private yc.a_2<Tracker> networkTrackerProvider;

        private yc.a_2<MultiIdentifierBuilder> identifierProvider;

        private yc.a_2<LibraryInfoBuilder> infoProvider;

        private yc.a_2<AutoAppLifecycleTracker> trackerProvider;

        private yc.a_2<ClearProofToken> tokenProvider;

        private yc.a_2<Set<? extends Plugin>> setProvider;

        private yc.a_2<MeasurementWrapper> measurerProvider;

        private yc.a_2<Measurer> measurerImplProvider;

        private yc.a_2<IOMBSetup> setupProvider;

        private final RootComponentImpl parent;

        /**
         * Same ordering rule as the root: setupProvider comes first, then measurementProvider,
         * which dispatcherProvider and most later providers depend on.
         */
        private void initialize(MeasurementModule measurementModule, DispatcherModule dispatcherModule,
                IOMBSetup setup, IOMBConfig config) {
            setupProvider = pb.c_2.a(setup);
            measurementProvider = pb.a_2
                    .a(MeasurementSetupFactory.create(measurementModule, setupProvider));
            dispatcherProvider = pb.a_2.a(
                    DispatcherFromMeasurement.create(dispatcherModule, measurementProvider));
            // Left as the bare factory, so every get() on it builds a new MeasurementWrapper.
            measurerProvider = MeasurementWrapperFactory.create(measurementProvider);
            configProvider = pb.a_2.a(
                    MeasurementPluginFactory.create(measurementProvider, parent.moshiProvider));
            infoProvider =
                    pb.a_2.a(LibraryInfoBuilderFactory.create(measurementProvider));
            // Built only from root providers, unlike its neighbours, which also draw on
            // setup-scoped ones.
            identifierSourceProvider =
                    pb.e_2.a(AppPluginFactory.create(parent.contextProvider, parent.dispatcherProvider));
            deviceMeasurementProvider =
                    pb.a_2.a(
                            MeasurementFactory.create(
                                    measurementProvider,
                                    parent.contextProvider,
                                    parent.measurementProvider,
                                    parent.monitorProvider,
                                    identifierSourceProvider,
                                    parent.configProvider,
                                    parent.measurementProviderSecond));
            reporterProvider =
                    pb.a_2.a(
                            ReporterFactory.create(
                                    measurementProvider,
                                    dispatcherProvider,
                                    parent.moshiProvider,
                                    infoProvider,
                                    deviceMeasurementProvider,
                                    parent.rootProvider,
                                    parent.measurementProviderSecond));
            identifierProvider =
                    pb.a_2.a(
                            MultiIdentifierBuilderFactory.create(
                                    parent.moshiProvider, infoProvider, deviceMeasurementProvider, dispatcherProvider));
            trackerProvider =
                    pb.a_2.a(
                            AppLifecycleTrackerFactory.create(dispatcherProvider, parent.lifecycleProvider));
            networkTrackerProvider =
                    pb.a_2.a(NetworkAwareFactory.create(dispatcherProvider, parent.monitorProvider));
            tokenProvider =
                    pb.a_2.a(
                            ClearProofTokenFactory.create(
                                    dispatcherProvider, parent.lifecycleProvider, parent.measurementProviderSecond));
            setProvider =
                    pb.a_2.a(
                            PluginSetFactory.create(measurementModule, trackerProvider, networkTrackerProvider, tokenProvider));
            // ProcessorFactory.create() is the shared holder instance, but each get() on it yields
            // a new DefaultEventQueue. The argument order must match MeasurerFactory.create.
            measurerImplProvider =
                    pb.a_2.a(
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

        /**
         * Each call builds an independent component with new MeasurementModule and
         * DispatcherModule instances; only the root's providers are shared.
         */
        @Override
        public IombComponent build(IOMBSetup setup, IOMBConfig config) {
            pb.d_2.a(setup);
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
            pb.d_2.a(arg);
            return new RootComponentImpl(new MeasurementDependencies(), arg);
        }
    }
}
