package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EvQueue;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.life.PushMessageManager;
import com.obnomex.p4p.policies.storage.StorageManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadManager;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

    /**
     * What ends with the app's process: its activity, its connectivity receiver, the listeners of
     * the event queue, the storage manager, the push message manager, the cloud manager and the
     * issue downloads' thread. The last five are statics that Robolectric keeps for the next
     * test's app, which would otherwise get this app's events, folders and executors (a download
     * still waiting for a network would hold the one download thread).
     */
    public static void endProcess(ActivityController<?> activity) throws ReflectiveOperationException {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        try {
            App.getInstance().getNetworkPolicy().unregister();
        } catch (IllegalArgumentException notRegistered) {
        }
        Object queue = field(EvQueue.class, "instance").get(null);
        if (queue != null) {
            Map<?, ?> listeners = (Map<?, ?>) field(EvQueue.class, "listeners").get(queue);
            synchronized (listeners) {
                listeners.clear();
            }
        }
        field(StorageManager.class, "instance").set(null, null);
        field(PushMessageManager.class, "mSingleton").set(null, null);
        field(CloudManager.class, "instance").set(null, null);
        ((ExecutorService) field(ZipDownloadManager.class, "executor").get(null)).shutdownNow();
        field(ZipDownloadManager.class, "executor").set(null, Executors.newSingleThreadExecutor());
    }

    /**
     * endProcess, and the app's executors stop, so no work of this test runs into the next.
     */
    public static void endApp(ActivityController<?> activity) throws ReflectiveOperationException {
        endProcess(activity);
        App.getInstance().getThreadPool().shutdownNow();
        App.getInstance().getSingleExecutor().shutdownNow();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
