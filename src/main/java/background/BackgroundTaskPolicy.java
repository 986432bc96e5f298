package background;

/**
 * A task that App queues on its single executor at start, when enabled.
 */
public interface BackgroundTaskPolicy {
    boolean isEnabled();

    Runnable getTask();
}
