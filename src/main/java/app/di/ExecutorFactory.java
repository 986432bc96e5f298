package app.di;

import bc.o_2;

/**
 * The o_2 supplied here is whatever MeasurementDependencies.logger() returns, read again on each
 * get().
 */
public final class ExecutorFactory implements pb.b_2<o_2> {
  private final MeasurementDependencies componentProvider;

  public ExecutorFactory(MeasurementDependencies componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public o_2 get() {
    return provideExecutor(componentProvider);
  }

  public static ExecutorFactory create(MeasurementDependencies componentProvider) {
    return new ExecutorFactory(componentProvider);
  }

  public static o_2 provideExecutor(MeasurementDependencies componentProvider) {
    return pb.d_2.c(componentProvider.logger());
  }
}
