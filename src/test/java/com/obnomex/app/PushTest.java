/*
 * Robolectric tests of push handling. They build FCM tokens and RemoteMessages and pass them
 * straight to a BaseFirebaseMessagingService that Robolectric sets up. Results are checked in
 * three places: the shadow NotificationManager, the main activity after a notification's content
 * intent is sent, and the push server, which pushServer queries directly. Opened pushes are
 * checked through the test server's request log (confirms) or its confirmedPushes list. Two tests
 * change the environment: one replaces App's private threadPool by reflection with an executor
 * that drops schedule delays; another stops the test server and starts a new one in a finally
 * block, so later tests still have a running server.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.app.policy.StartupLoadTest;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.push.PushChannelManager;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * Pushes as FCM hands them to the app's messaging service: the token and the push state on the
 * push server, topic subscriptions, the notification of a push and the article that its tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppScreens {

    /**
     * Push action payloads: feed, category, article guid and the track id that the server lists
     * once the push is confirmed.
     */
    private static final String SPORT_PUSH = "{\"feedId\":\"sport\",\"categoryId\":\"sport\",\"articleGuid\":\"art-1401\",\"trackId\":\"push-1401\"}";
    private static final String NEWS_PUSH = "{\"feedId\":\"nachrichten\",\"categoryId\":\"nachrichten\",\"articleGuid\":\"art-1001\",\"trackId\":\"push-1001\"}";

    private static BaseFirebaseMessagingService fcm() {
        // Each call creates a new service instance through Robolectric.
        return Robolectric.setupService(BaseFirebaseMessagingService.class);
    }

    /**
     * Arguments alternate key and value. An odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException; for example, ("title", "A", "message", "B") adds two data
     * entries.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("newsapp@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b.build();
    }

    private static List<Notification> notifications() {
        // Every notification posted so far, as recorded by Robolectric's shadow of the system
        // NotificationManager.
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The push server's answer to a query of the test's own (the test JVM trusts its certificate). */
    private static String pushServer(String path) throws Exception {
        // Removes every "mobile" from the push URL to get the server's base, so that paths such as
        // "mobile?opcode=..." and "directpush/..." can be appended to it.
        String base = App.getInstance().getBuildConfig().getPushUrl().replace("mobile", "");
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean serverPushState() throws Exception {
        // True only when the "state" field is exactly the string "true".
        return new JSONObject(pushServer("mobile?opcode=getpushstate&appid=newsapp-android")).getString("state").equals("true");
    }

    private static String pushParam() {
        Map<String, Object> params = new HashMap<>();
        // putParams fills the map; in these tests push_enabled is read as "0" or "1".
        App.getInstance().putParams(params);
        return (String) params.get("push_enabled");
    }

    /** Taps the notification: its intent brings the main activity back with the push's extras. */
    private static MainActivity tap(Notification notification) throws Exception {
        // Sending the content intent makes Robolectric record the activity start, which is then
        // delivered to the running activity through pause, newIntent and resume.
        notification.contentIntent.send();
        Intent intent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        idle();
        return controller.get();
    }

    private static long confirms() {
        // Counts exact POST requests to the confirm endpoint; callers compare the count before and
        // after a tap.
        return server.requests().stream().filter(r -> r.equals("POST /life/msg/pushmsg/confirm")).count();
    }

    @Test
    public void aTokenFromFcmIsRegisteredAndTheServersPushStateIsReported() throws Exception {
        launch(null);
        // Before any token has arrived, push_enabled is "0".
        assertEquals("0", pushParam());

        fcm().onNewToken("token-41");
        settle();
        // The token reaches the push server for this app id, and push_enabled turns "1".
        assertTrue(server.pushTokensOf("newsapp-android").contains("token-41"));
        assertEquals("1", pushParam());

        // pushes turned off on the server: the app's next look (at each init done) reports it
        pushServer("mobile?opcode=setpushstateoff&appid=newsapp-android");
        App.getInstance().getPushPolicy().updatePushesEnabledOnAppLevel();
        TestApp.idleUntil(() -> "0".equals(pushParam()), 5000);
    }

    @Test
    public void theServerPushStateIsForcedOnFiveTimesAtMost() throws Exception {
        launch(null);
        // the 30 s before each new attempt pass at once
        Field pool = App.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        pool.set(App.getInstance(), new ScheduledThreadPoolExecutor(2) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                // Keeps the unit but forces a zero delay, so every scheduled task runs as soon as
                // a pool thread is free.
                return super.schedule(command, 0, unit);
            }
        });
        // Six rounds in which the server state is turned off each time: rounds 1 to 5 expect the
        // app to have turned it back on, and round 6 expects it to stay off.
        for (int report = 1; report <= 6; report++) {
            pushServer("mobile?opcode=setpushstateoff&appid=newsapp-android");
            App.getInstance().getPushPolicy().updatePushesEnabledOnAppLevel();
            settle();
            assertEquals("report " + report, report <= 5, serverPushState());
        }
    }

    @Test
    public void aSettingsSwitchSubscribesTheTopicOnThePushServer() throws Exception {
        // A one-element array, so the listener lambda can keep the list from the update event.
        List<?>[] update = {null};
        EventListener listener = (event, data) -> {
            update[0] = (List<?>) data;
            return true;
        };
        MainActivity activity = launch(null);
        EventPoster.register("evPushchannelsUpdate", listener);
        click(activity, R.id.open_menu);
        click(activity, R.id.settings_button);
        RecyclerView pushes = activity.findViewById(R.id.news_push_recycler_view);
        // The sport row is at position 2 of the settings list.
        assertEquals("Sport", ((TextView) pushes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.push_title)).getText().toString());
        pushes.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Waits up to 5 s for the evPushchannelsUpdate event that the click triggers.
        TestApp.idleUntil(() -> update[0] != null, 5000);
        settle();

        String udid = App.getInstance().getSubscriptionPolicy().getUdid();
        JSONArray onServer = new JSONArray(pushServer("directpush/puchannel?appid=newsapp-android&udid=" + udid));
        for (int i = 0; i < onServer.length(); i++) {
            JSONObject ch = onServer.getJSONObject(i);
            // Only push_sport is subscribed on the server; the channel id is the assert message,
            // so a failure names the channel.
            assertEquals(ch.getString("id"), ch.getString("id").equals("push_sport"), ch.getBoolean("subscribed"));
        }
        // In the event's list, the sport channel is at index 3, not at 2 as in the settings list.
        assertTrue(((PushChannelManager.PushChannel) update[0].get(3)).isSubscribed());
    }

    @Test
    public void aChannelListThatFailsToLoadLeavesTheLastOneInPlace() throws Exception {
        PushChannelManager pushes = InfApp.getInstance().getPushPolicy();
        launch(null);
        assertEquals(4, pushes.getCurrChannelList().size());
        // With the server stopped, the sync below cannot load a new list.
        server.stop();
        try {
            pushes.getChannel("push_sport").setSubscribed(true);
            pushes.requestSync();
            idle();
            // A real 1 s sleep between two idles, so that work done outside the main looper can
            // finish.
            Thread.sleep(1000);
            idle();
            // the list of the last answer, kept in the preferences, with the choice made since
            assertEquals(4, pushes.getCurrChannelList().size());
            // The subscription set since the last answer is still on the kept list.
            assertTrue(pushes.getChannel("push_sport").isSubscribed());
        } finally {
            // Assigns a new running server to the shared field even when an assertion above fails.
            server = TestApp.startServer();
        }
    }

    @Test
    public void aNewsPushShowsANotificationWithItsPicture() throws Exception {
        launch(null);
        fcm().onMessageReceived(message("title", "Eilmeldung", "message", "TSV Rednitzgrund gewinnt das Derby",
                "media-url", server.baseUrl() + "img/push-1401.png", "action", SPORT_PUSH));
        // Waits up to 10 s, longer than the other tests, since the picture is fetched from
        // media-url.
        TestApp.idleUntil(() -> notifications().size() == 1, 10000);

        Notification n = notifications().get(0);
        assertEquals("mainSingleNotificationChannel", n.getChannelId());
        assertEquals("Eilmeldung", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("TSV Rednitzgrund gewinnt das Derby", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void onlyPushesWithAnActionShowAndASilentOneGoesToTheSilentChannel() throws Exception {
        launch(null);
        BaseFirebaseMessagingService fcm = fcm();
        // Three pushes: this one has no action, the next has only an "apps" payload and a message,
        // and the third has an action and sound "0".
        fcm.onMessageReceived(message("title", "Ohne Ziel", "message", "Keine Aktion"));
        fcm.onMessageReceived(message("apps", "{\"content-available\":1}", "message", "Die neue Ausgabe ist da"));
        fcm.onMessageReceived(message("title", "Leise", "message", "Ohne Ton", "sound", "0", "action", SPORT_PUSH));
        TestApp.idleUntil(() -> notifications().size() > 0, 5000);
        idle();

        // Only the push with an action is shown, and because of sound "0" it goes to the silent
        // channel.
        assertEquals(1, notifications().size());
        assertEquals("Leise", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("mainSilentNotificationChannel", notifications().get(0).getChannelId());
    }

    @Test
    public void tappingAPushOpensItsArticleAndConfirmsTheOpen() throws Exception {
        launch(null);
        fcm().onMessageReceived(message("title", "Eilmeldung", "message", "Derby", "action", SPORT_PUSH));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);

        long confirmed = confirms();
        MainActivity activity = tap(notifications().get(0));
        TestApp.idleUntil(() -> fullScreen(activity) instanceof ArticleFragment, 5000);
        // The tap opens the article from the push's articleGuid on the test server.
        assertEquals(server.baseUrl() + "articles/art-1401.html", fullScreen(activity).getArguments().getString("ARTICLE_URL"));
        settle();
        // Exactly one more confirm request follows the open.
        assertEquals(confirmed + 1, confirms());
    }

    @Test
    public void aLaterPushsNotificationOpensItsOwnArticle() throws Exception {
        launch(null);
        BaseFirebaseMessagingService fcm = fcm();
        fcm.onMessageReceived(message("title", "Eilmeldung", "message", "Derby", "action", SPORT_PUSH));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);
        fcm.onMessageReceived(message("title", "Landtag", "message", "Haushalt", "action", NEWS_PUSH));
        // Waits until the notification at index 0 has the second push's title before tapping it.
        TestApp.idleUntil(() -> "Landtag".equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))), 5000);

        MainActivity activity = tap(notifications().get(0));
        TestApp.idleUntil(() -> fullScreen(activity) instanceof ArticleFragment, 5000);
        assertEquals(server.baseUrl() + "articles/art-1001.html", fullScreen(activity).getArguments().getString("ARTICLE_URL"));
        settle();
        // Only the tapped push is confirmed, by its track id.
        assertEquals(List.of("push-1001"), server.confirmedPushes());
    }

    @Test
    public void twoPushesOpenedInARowAreBothConfirmed() throws Exception {
        launch(null);
        BaseFirebaseMessagingService fcm = fcm();
        fcm.onMessageReceived(message("title", "Eilmeldung", "message", "Derby", "action", SPORT_PUSH));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);
        int confirmed = server.confirmedPushes().size();
        // the first tap, and the next push opened before the screen is drawn: within the 2 s that
        // the confirmation queue waits between two flushes
        notifications().get(0).contentIntent.send();
        controller.pause();
        controller.newIntent(shadowOf(App.getInstance()).getNextStartedActivity());
        controller.resume();
        fcm.onMessageReceived(message("title", "Landtag", "message", "Haushalt", "action", NEWS_PUSH));
        TestApp.idleUntil(() -> "Landtag".equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))), 5000);
        tap(notifications().get(0));
        // A real 2.5 s sleep, longer than the 2 s between two flushes of the queue, so both
        // confirmations can be sent.
        Thread.sleep(2500);
        settle();
        List<String> pushes = server.confirmedPushes();
        // Both track ids are confirmed in the order the pushes were opened, counted from the size
        // taken before the taps.
        assertEquals(List.of("push-1401", "push-1001"), pushes.subList(confirmed, pushes.size()));
    }

    @Test
    public void aPushForAFeedTheAppHasNotLoadedOpensItsArticleFromTheServer() throws Exception {
        launch(null);
        // a feed added to the region since the app loaded its categories: no data source of its own
        fcm().onMessageReceived(message("title", "Erlangen", "message", "Neue Rubrik", "action",
                "{\"feedId\":\"erlangen\",\"categoryId\":\"regional\",\"articleGuid\":\"art-1103\",\"trackId\":\"push-1103\"}"));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);

        MainActivity activity = tap(notifications().get(0));
        TestApp.idleUntil(() -> fullScreen(activity) instanceof ArticleFragment, 5000);
        // The article of a feed the app has not loaded still opens from the server's article URL.
        assertEquals(server.baseUrl() + "articles/art-1103.html", fullScreen(activity).getArguments().getString("ARTICLE_URL"));
    }

    @Test
    public void aPushOpenedTwiceIsConfirmedOnce() throws Exception {
        launch(null);
        fcm().onMessageReceived(message("title", "Eilmeldung", "message", "Derby", "action", SPORT_PUSH));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);
        Notification n = notifications().get(0);
        long confirmed = confirms();
        tap(n);
        settle();
        tap(n);
        settle();
        // Two taps on the same notification give a single confirm request.
        assertEquals(confirmed + 1, confirms());
    }

    @Test
    public void aPushedArticleThatIsNowhereShowsTheDoesNotExistDialog() throws Exception {
        launch(null);
        fcm().onMessageReceived(message("title", "Eilmeldung", "message", "Weg", "action",
                SPORT_PUSH.replace("art-1401", "art-9999").replace("push-1401", "push-9999")));
        TestApp.idleUntil(() -> notifications().size() == 1, 5000);
        tap(notifications().get(0));
        // the feed reloaded and get_article both without it
        StartupLoadTest.awaitDialog(App.getInstance().getString(R.string.push_article_does_not_exist));
        // The app asked the server for the article by POST before showing the dialog, and no
        // article screen opened.
        assertTrue(server.requests().contains("POST /rss/get_article"));
        assertFalse(fullScreen(controller.get()) instanceof ArticleFragment);
    }
}
