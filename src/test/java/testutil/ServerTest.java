package testutil;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import publisher.PublisherServer;

/**
 * Runs a test class against the stand-in server. It starts before the first test's app, which
 * Robolectric creates from the manifest and which starts loading at once.
 */
public abstract class ServerTest {

    protected static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
