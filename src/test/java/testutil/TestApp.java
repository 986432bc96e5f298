package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;

import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

/**
 * Test helpers: the stand-in publisher server on the port the app's settings name, and waiting
 * for the app's work, which runs on background threads and posts to the main looper.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Starts the stand-in server where the shipped settings point (localhost:18080).
     */
    public static PublisherServer startServer() throws Exception {
        return PublisherServer.start(PublisherServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper until the condition holds; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the initial data load has produced the session.
     */
    public static AppSession awaitInit() throws InterruptedException {
        idleUntil(() -> App.getInstance().getInitState() != null, 20000);
        return App.getInstance().getInitState();
    }
}
