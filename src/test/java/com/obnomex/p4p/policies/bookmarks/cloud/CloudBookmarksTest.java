/*
 * Checks that bookmarks and last-read pages written through CloudBookmarkManager reach the cloud
 * key-value store and come back merged. Each test waits for CloudManager's first sync, then
 * changes data either in-process through CloudBookmarkManager.get() or through a manager bound to
 * CloudBookmarksService. It then drains the CloudManager executor and reads the store over HTTP
 * with kvs. Server keys are "lrp_<issue>", holding a page, and "bmp_<issue>_<page>", and in every
 * case asserted here the server's page is the local raw index plus one.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.AppIdManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.ServerTest;
import testutil.TestApp;

/**
 * Bookmarks and last-read pages in the cloud store of the stand-in server, from the start
 * (CloudBookmarksPolicy, UserIdSyncListener, CloudManager) and from the reader's process
 * (CloudBookmarksService), and the sync's merge rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarksTest extends ServerTest {

    /**
     * Issue id for the reader-process test, so its keys are "lrp_1101" and "bmp_1101_<page>".
     */
    private static final int ISSUE = 1101;
    /**
     * Every listener that record registers with EventPoster is kept here for as long as the test
     * instance lives.
     */
    private final List<EventListener> listeners = new ArrayList<>();

    /**
     * Runs after each test, so the next test begins with a new app start rather than the one this
     * test initialised.
     */
    @After
    public void endTheProcess() throws Exception {
        TestApp.endApp(null);
    }

    @Test
    public void theReadersBookmarksReachTheAppIdsStoreAndJoinTheSsoStoreOnLogin() throws Exception {
        // Registered before awaitCloud so that the update event of the first sync is not missed.
        List<Object> updates = record("evCloudBookmarksUpdated");
        CloudManager device = awaitCloud();
        // There is no SSO id yet, so this device's data lives in the store named by its app id.
        assertNull(device.getSsoId());
        TestApp.idleUntil(() -> !updates.isEmpty(), 5000);

        CloudBookmarkManager reader = bindReaderProcess();
        reader.setLastReadPage(ISSUE, 4);
        reader.setBookmark(ISSUE, 11, new Date(), 2);
        // Cleared so that the wait below only accepts an update event that comes after this sync.
        updates.clear();
        reader.synchronize();
        // Raw page 2 goes up as one-based page 3, hence the key "bmp_1101_3", and an update event
        // must also arrive.
        TestApp.idleUntil(() -> kvs(device.getAppId()).has("bmp_" + ISSUE + "_3") && !updates.isEmpty(), 10000);
        // Raw last-read index 4 is stored as "5".
        assertEquals("5", kvs(device.getAppId()).getString("lrp_" + ISSUE));
        assertTrue(reader.hasBookmark(ISSUE, 2));
        // The in-process manager sees the reader's bookmark too, and holds exactly one bookmark
        // for the issue.
        assertEquals(1, CloudBookmarkManager.get().getBookmarksForPdf(ISSUE).size());

        // login: the next getAppId names the SSO id, and the app id's store joins the SSO id's
        server.login(AppIdManager.getUdid(), "sso-42");
        // Asks the init policy to refresh user data, which lets the login made on the server take
        // effect in the app.
        App.getInstance().getInitPolicy().onUserDataRefreshRequest();
        // Done once the cloud manager reports sso-42 and the reader again reads raw page 4 from
        // the merged store.
        TestApp.idleUntil(() -> CloudManager.isInitialized() && "sso-42".equals(CloudManager.getInstance().getSsoId())
                && reader.getLastReadRawPageIdx(ISSUE) == 4, 30000);
        assertTrue(reader.hasBookmark(ISSUE, 2));
        assertEquals("5", kvs("sso-42").getString("lrp_" + ISSUE));
        // After the merge the value lives only under the SSO id and no longer under the app id.
        assertFalse(kvs(device.getAppId()).has("lrp_" + ISSUE));
    }

    @Test
    public void aSyncUploadsLocalChangesAndTakesTheServersOthers() throws Exception {
        CloudManager cloud = awaitCloud();
        String query = cloud.getAppQuery();
        // This is the store a sync writes to: the SSO id when one is set, otherwise the app id.
        String store = cloud.getSsoId() != null ? cloud.getSsoId() : cloud.getAppId();
        // another device: a last-read page, a bookmark and one more that it removes after this device saw it
        post(query, "{\"lrp_7\":\"9\",\"bmp_7_2\":\"1\",\"bmp_7_4\":\"1\"}", "[]");
        // The server's "9" arrives as raw index 8, and "bmp_7_4" arrives as raw page 3.
        sync();
        assertEquals(8, CloudBookmarkManager.get().getLastReadRawPageIdx(7));
        assertTrue(CloudBookmarkManager.get().hasBookmark(7, 3));

        // Another device removes "bmp_7_4" and puts nothing.
        post(query, "{}", "[\"bmp_7_4\"]");
        CloudBookmarkManager.get().setLastReadPage(7, 2);
        CloudBookmarkManager.get().setBookmark(7, 11, new Date(), 5);
        sync();
        JSONObject server = kvs(store);
        // Local raw index 2 goes up as "3" and replaces the server's "9".
        assertEquals("3", server.getString("lrp_7"));
        // Raw page 5 is uploaded as "bmp_7_6", while the server's "bmp_7_2" stays.
        assertTrue(server.has("bmp_7_6") && server.has("bmp_7_2"));
        assertEquals(2, CloudBookmarkManager.get().getLastReadRawPageIdx(7));
        // Server page 2 is local raw page 1, and the removed "bmp_7_4" takes raw page 3 away on
        // this device.
        assertTrue(CloudBookmarkManager.get().hasBookmark(7, 1));
        assertFalse(CloudBookmarkManager.get().hasBookmark(7, 3));
    }

    /** The cloud manager of the device's user, once its first sync is done. */
    private static CloudManager awaitCloud() throws InterruptedException {
        TestApp.awaitInit();
        // Waits up to 20 seconds for an initialised cloud manager and a user id, then drains
        // whatever syncs are queued.
        TestApp.idleUntil(() -> CloudManager.isInitialized() && App.getInstance().getUserIdPolicy().getUserId() != null, 20000);
        awaitSyncs();
        return CloudManager.getInstance();
    }

    /** One sync with the store, as the bookmarks screen and the sync trigger start it. */
    private static void sync() throws InterruptedException {
        CloudManager.getInstance().saveAndSync();
        awaitSyncs();
    }

    /**
     * Submits an empty task to the CloudManager executor and idles the app, for at most 10
     * seconds, until that task has run; the test takes this as the end of the syncs queued before
     * it.
     */
    private static void awaitSyncs() throws InterruptedException {
        Future<?> done = CloudManager.getInstance().getExecutor().submit(() -> { });
        TestApp.idleUntil(done::isDone, 10000);
    }

    /** The reader runs in a process of its own; Android binds it to CloudBookmarksService. */
    private static CloudBookmarkManager bindReaderProcess() {
        Intent intent = new Intent(App.getInstance(), CloudBookmarksService.class);
        // Maps the intent to the binder of a CloudBookmarksService built and created here, so that
        // a bindService for this intent connects to that binder.
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(App.getInstance(), CloudBookmarksService.class),
                Robolectric.buildService(CloudBookmarksService.class, intent).create().get().onBind(intent));
        CloudBookmarkManager reader = CloudBookmarkManager.getFactory().bindCloudService(App.getInstance());
        // Robolectric delivers the service connection through the main looper, so the looper is
        // idled before the manager is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /**
     * Reads the "kvs" object of the server's store for an id; checked exceptions are wrapped
     * because kvs is also called inside idleUntil conditions.
     */
    private static JSONObject kvs(String id) {
        try (InputStream in = new URL(server.baseUrl() + "cloud/kvstore?appId=" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("kvs");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts a form with the put JSON object and the remove JSON array, each URL-encoded, to the
     * store named by the app's query, and fails unless the server answers 200.
     */
    private static void post(String query, String put, String remove) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.baseUrl() + "cloud/kvstore?" + query).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("put=" + java.net.URLEncoder.encode(put, "utf-8") + "&remove="
                + java.net.URLEncoder.encode(remove, "utf-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Registers a listener for the event and returns the live list to which it appends each
     * event's data.
     */
    private List<Object> record(String event) {
        List<Object> seen = new ArrayList<>();
        EventListener l = (e, data) -> seen.add(data);
        listeners.add(l);
        EventPoster.register(event, l);
        return seen;
    }
}
