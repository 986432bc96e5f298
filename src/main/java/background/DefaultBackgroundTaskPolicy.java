package background;

/**
 * This app runs no background task at start.
 */
public class DefaultBackgroundTaskPolicy implements BackgroundTaskPolicy {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Runnable getTask() {
        return null;
    }
}
