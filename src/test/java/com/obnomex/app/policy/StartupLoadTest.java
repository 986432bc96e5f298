/*
 * Checks the app start from the test server and from its cache, using the InfApp singleton and a
 * MainActivity built by Robolectric. restart simulates a later start: TestApp.endProcess ends the
 * activity, then onCreate runs again on the same application object and a new activity is set up,
 * so files the first start wrote remain. restartWithServerDown also stops the server and clears
 * the active network, saving that network so a test can bring it back. The last two tests drive
 * P4PDataSource directly under one cache key, whose two slot files slots() names, to see which
 * slot a cache load reads.
 */
package com.obnomex.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.feed.CategoryConfig;

import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.model.Feed;
import com.obnomex.app.model.PushSwitchList;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PDataSource.LoadStatus;
import com.obnomex.p4p.policies.userid.AppIdManager;
import com.obnomex.util.FileUtils;

import de.inFrankenNews.news.R;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import testutil.ServerTest;
import testutil.TestApp;

/**
 * The start-up load from the stand-in server, later starts, and the rules of
 * the two-slot cache. The program has no restart path of its own; a later start is what a new
 * process runs, Application.onCreate on the application, once the old process's activity,
 * connectivity receiver and event queue are gone (the files dir stays, as on a device).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupLoadTest extends ServerTest {

    /**
     * One application object for the whole test; restart calls onCreate again on this same
     * instance.
     */
    private final InfApp app = InfApp.getInstance();
    /**
     * Stays null in tests that never build or restart an activity.
     */
    private ActivityController<MainActivity> activity;


    /** The test's process ends; the next test's app starts with the server up. */
    @After
    public void endTheProcessAndServeAgain() throws Exception {
        TestApp.endApp(activity);
        // restartWithServerDown leaves the field null. Only then is a new server started, so a
        // server that is still running is not replaced.
        if (server == null) {
            server = TestApp.startServer();
        }
    }

    @Test
    public void initLoadsConfigPlacesCategoriesPushSwitchesAndFeedsFromTheServer() throws Exception {
        // Registered before the init is awaited, so the done event cannot arrive unrecorded.
        List<Object> done = record("evAppInitDone");
        AppSession session = TestApp.awaitInit();
        // Waits up to 5 seconds for the event's data, which must be the very session awaitInit
        // returned.
        TestApp.idleUntil(() -> !done.isEmpty(), 5000);

        assertSame(session, done.get(0));
        assertEquals("newsapp-android", session.getDataStore().getJsonObject().optString("appId"));
        assertNotNull(session.getSessionInfo().findGroup("MAIN"));
        List<String> ids = new ArrayList<>();
        for (CategoryConfig cc : app.getNewsCategories().getCategories()) {
            ids.add(cc.getId());
            // Each category's default feed must already be in the session as a Feed, not only
            // configured.
            assertTrue(session.getEntry(cc.getDefaultFeedId()).getData() instanceof Feed);
        }
        // The categories are compared in the order the app holds them.
        assertEquals(List.of("nachrichten", "regional", "entdecken", "sport", "wetter"), ids);
        assertEquals(6, ((Feed) session.getEntry("nachrichten").getData()).getArticles().size());
        assertEquals(3, app.getPushSwitches().getSwitches().size());
    }

    @Test
    public void theUserIdArrivesAndASecondStartKeepsTheSavedOne() throws Exception {
        // Registered before the wait, so the event posted when the id is first established is
        // captured.
        List<Object> established = record("evUserIdEstablished");
        TestApp.idleUntil(() -> app.getUserIdPolicy().getUserId() != null, 20000);
        AppIdManager.UserId first = app.getUserIdPolicy().getUserId();
        assertTrue(established.contains(first));
        // The id pairs this device's udid with the app id the server assigned to that udid.
        assertEquals(AppIdManager.getUdid(), first.udid);
        assertEquals(server.appIdOf(first.udid), first.appId);

        // With no server to ask, the id can only come from the saved model.
        restartWithServerDown();
        TestApp.idleUntil(() -> app.getUserIdPolicy().getUserId() != null, 5000);
        // Equality with the first id shows the saved model was reused, since no server was there
        // to hand out a new one.
        assertEquals(first, app.getUserIdPolicy().getUserId());
    }

    @Test
    public void aStartWithTheServerDownLoadsFromTheCacheAndSaysSo() throws Exception {
        AppSession first = TestApp.awaitInit();
        restartWithServerDown();

        Dialog notice = awaitDialog(app.getString(R.string.appLoadedFromCache));
        AppSession cached = app.getInitState();
        // A different session object that was built from cache. Its five categories and six
        // articles match the server load the first start made.
        assertNotSame(first, cached);
        assertTrue(cached.getDataStore().isFromCache());
        assertTrue(app.getInitPolicy().isLoadedFromCache());
        assertEquals(5, app.getNewsCategories().getCategories().size());
        assertEquals(6, ((Feed) cached.getEntry("nachrichten").getData()).getArticles().size());
        // The notice about the cache load stays on screen rather than closing by itself.
        assertTrue(notice.isShowing());
    }

    @Test
    public void theNetworkComingBackAfterACacheStartReloadsFromTheServer() throws Exception {
        TestApp.awaitInit();
        restartWithServerDown();
        awaitDialog(app.getString(R.string.appLoadedFromCache));
        AppSession cached = app.getInitState();

        // The server is started first. Then the network saved in restartWithServerDown is made
        // active again and the connectivity broadcast is sent.
        server = TestApp.startServer();
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Compares by reference: any new session means a reload ran, and the asserts below require
        // that it did not come from cache.
        TestApp.idleUntil(() -> app.getInitState() != cached, 20000);

        assertFalse(app.getInitState().getDataStore().isFromCache());
        assertFalse(app.getInitPolicy().isLoadedFromCache());
    }

    @Test
    public void comingBackToTheForegroundStartsAFullInit() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        AppSession first = TestApp.awaitInit();
        // The activity is paused only after the first init's content refresh is over.
        TestApp.idleUntil(() -> !app.getInitPolicy().isContentRefreshInProgress(), 20000);

        // The session ends a second after the last pause; the next resume starts a new one.
        activity.pause().stop();
        // Two seconds of looper time exceed the one second after the pause, so the session has
        // ended before the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.start().resume();
        TestApp.idleUntil(() -> app.getInitState() != first, 20000);

        assertFalse(app.getInitState().getDataStore().isFromCache());
    }

    @Test
    public void aHigherMinimumVersionOnTheServerForcesTheUpdate() throws Exception {
        // The update text is read from the first session's data store, before the server changes,
        // so the dialog can be found by that text.
        String updateText = TestApp.awaitInit().getDataStore().getUpdateText();
        // The server now requires version 99.0; the finally block sets it back to null so later
        // tests start normally.
        server.setMinVersion("99.0");
        try {
            restart();
            Dialog dialog = awaitDialog(updateText);
            // The update dialog cannot be dismissed, so the user can only follow it.
            assertFalse(shadowOf(dialog).isCancelable());

            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming starts a view intent for the server's update page and finishes the
            // activity.
            Intent store = shadowOf(activity.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(server.baseUrl() + "web/update.html", store.getDataString());
            assertTrue(activity.get().isFinishing());
        } finally {
            server.setMinVersion(null);
        }
    }

    @Test
    public void theCacheKeepsTheNewerSlotAndAFailedDownloadNeverReplacesIt() throws Exception {
        // Two successful loads, dated T1 and then T2, fill the two slots.
        assertEquals(LoadStatus.LOADED_SERVER, load(pushUrl(), T1).getStatus());
        assertEquals(LoadStatus.LOADED_SERVER, load(pushUrl(), T2).getStatus());
        // The 404 body is written into the spare slot, which then gets the date 0.
        P4PDataSource<PushSwitchList> failed = load(server.baseUrl() + "rss/missing.json", T2 + 60000);
        assertEquals(LoadStatus.FAILED_SERVER, failed.getStatus());
        // The failed load carries no data, even though the 404 body was stored.
        assertNull(failed.getData());

        // The cache load skips the failed slot dated 0 and reads the one dated T2, with its three
        // switches.
        P4PDataSource<PushSwitchList> cached = fromCache();
        assertEquals(T2, cached.getCachedDate().getTime());
        assertEquals(LoadStatus.LOADED_CACHE, cached.getStatus());
        assertEquals(3, cached.getData().getSwitches().size());
        // Each slot is read as raw bytes, and none holds the push switch JSON key as readable
        // text, including the slot that got the 404 body.
        for (File slot : slots()) {
            assertFalse(new String(Files.readAllBytes(slot.toPath()), StandardCharsets.ISO_8859_1).contains("pushSwitchDTOS"));
        }
    }

    @Test
    public void anUnreadableSlotFailsCleanlyAndTheOtherSlotIsReadNext() throws Exception {
        load(pushUrl(), T1);
        load(pushUrl(), T2);
        // A slot's modified time is its load's date, so the slot stamped T2 is the newer one.
        File newer = slots()[0].lastModified() == T2 ? slots()[0] : slots()[1];
        File older = newer == slots()[0] ? slots()[1] : slots()[0];
        // Valid JSON written under a key other than the one the app reads with, so decoding this
        // slot fails.
        try (OutputStream out = FileUtils.openEncryptedOutputStream(newer, "another-key")) {
            out.write("{\"pushSwitchDTOS\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        // The failed slot gets the date 0, so the next load takes the other one.
        assertEquals(LoadStatus.FAILED_CACHE, fromCache().getStatus());

        // The second cache load falls back to the slot dated T1 and still gets its three switches.
        P4PDataSource<PushSwitchList> fallback = fromCache();
        assertEquals(T1, fallback.getCachedDate().getTime());
        assertEquals(3, fallback.getData().getSwitches().size());

        // Both unreadable: no cache is offered, so a start loads from the server.
        Files.write(older.toPath(), new byte[5]);
        assertEquals(LoadStatus.FAILED_CACHE, fromCache().getStatus());
        // With both slots failed, a new data source reports no cache at all.
        assertFalse(new P4PDataSource<>(CACHE_KEY, pushUrl(), new Date()).isCacheAvailable());
    }

    /**
     * The cache key for the data sources in these tests; its slot files are CACHE_KEY-0 and
     * CACHE_KEY-1.
     */
    private static final String CACHE_KEY = "cacheRules";
    private static final long T1 = 1700000000000L;
    /**
     * T2 is one minute after T1, so the two slots are told apart by date.
     */
    private static final long T2 = T1 + 60000;

    private static String pushUrl() {
        return server.baseUrl() + "rss/push.json";
    }

    /** A load from the server into the cache, as the init does it, dated at. */
    private static P4PDataSource<PushSwitchList> load(String url, long at) {
        // The data source is dated at the given time, and that date is what its slot records.
        P4PDataSource<PushSwitchList> ds = new P4PDataSource<>(CACHE_KEY, url, new Date(at));
        ds.loadFromServer(new PushSwitchList(), false);
        return ds;
    }

    private static P4PDataSource<PushSwitchList> fromCache() {
        // Dated now; which slot it reads depends only on the dates and readability of the slots.
        P4PDataSource<PushSwitchList> ds = new P4PDataSource<>(CACHE_KEY, pushUrl(), new Date());
        ds.loadFromCache(new PushSwitchList(), null);
        return ds;
    }

    private static File[] slots() {
        File dir = App.getInstance().getFileStoragePolicy().getAppDataDir();
        return new File[] {new File(dir, CACHE_KEY + "-0"), new File(dir, CACHE_KEY + "-1")};
    }

    /**
     * The active network before restartWithServerDown cleared it;
     * theNetworkComingBackAfterACacheStartReloadsFromTheServer sets it active again.
     */
    private NetworkInfo network;

    /**
     * The old process's activity and connectivity receiver end; then the app starts again with
     * its launcher activity, with neither server nor network.
     */
    private void restartWithServerDown() throws Exception {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Saved before it is cleared, because the shadow manager then holds no network.
        network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        cm.setActiveNetworkInfo(null);
        server.stop();
        // Nulling the field is what tells the After method to start a server again.
        server = null;
        restart();
    }

    private void restart() throws Exception {
        // The old activity ends before onCreate runs again, and a new launcher activity is set up
        // afterwards.
        TestApp.endProcess(activity);
        app.onCreate();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static Dialog awaitDialog(String message) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        // Looks through every dialog shown so far, not only the latest, and waits up to 20 seconds
        // for one whose message matches.
        TestApp.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView text = d.findViewById(android.R.id.message);
                // contentEquals compares the message's characters with the TextView's
                // CharSequence, whatever its type.
                if (text != null && message.contentEquals(text.getText())) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /**
     * Every listener that record registers is kept here for the life of the test instance.
     */
    private final List<EventListener> listeners = new ArrayList<>();

    /** The data of every event of that name from now on. */
    private List<Object> record(String event) {
        List<Object> data = new ArrayList<>();
        // Stores each event's data, so a test can check both that the event came and what it
        // carried.
        EventListener l = (name, o) -> data.add(o);
        listeners.add(l);
        EventPoster.register(event, l);
        return data;
    }
}
