package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.app.ArticleFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.model.Article;
import com.obnomex.app.model.Feed;
import com.obnomex.p4p.core.App;
import com.obnomex.push.BaseFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppScreens;
import testutil.TestApp;

/**
 * The README's push example (`mvn -B -q test -Dtest=PushExample`; the normal test run leaves it
 * out): starts the stand-in server and the app as StartApp does, for a returning user, then does
 * FCM's part and no more: it hands the app's messaging service a token and two messages (a news
 * push with an article, an auto-download push), prints the notification that appears, taps it and
 * prints the article that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample extends AppScreens {

    @Test
    public void push() throws Exception {
        MainActivity activity = launch(null);
        System.out.println("App started: " + activity.getClass().getName() + " (evAppInitDone)");

        BaseFirebaseMessagingService fcm = Robolectric.setupService(BaseFirebaseMessagingService.class);
        fcm.onNewToken("example-fcm-token");
        settle();
        System.out.println("Push server's tokens for newsapp-android: " + server.pushTokensOf("newsapp-android")
                + ", pushes on for the app: " + App.getInstance().getPushPolicy().pushesEnabledOnAppLevel());

        fcm.onMessageReceived(new RemoteMessage.Builder("newsapp@fcm.googleapis.com")
                .addData("title", "Eilmeldung")
                .addData("message", "TSV Rednitzgrund gewinnt das Derby")
                .addData("media-url", server.baseUrl() + "img/push-1401.png")
                .addData("action", "{\"feedId\":\"sport\",\"categoryId\":\"sport\",\"articleGuid\":\"art-1401\",\"trackId\":\"push-1401\"}")
                .build());
        fcm.onMessageReceived(new RemoteMessage.Builder("newsapp@fcm.googleapis.com")
                .addData("apps", "{\"content-available\":1}")
                .addData("message", "Die neue Ausgabe ist da")
                .build());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // the picture loads through the app's image loader before the notification is posted
        TestApp.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000);
        settle();
        System.out.println("Messages handed to the service: 2, notifications: " + shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("Notification on channel " + shown.getChannelId() + ":");
        System.out.println("  title: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text: " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("  sound: " + notifications.getNotificationChannel(shown.getChannelId()).getSound());
        System.out.println("  picture: " + (shown.extras.get(Notification.EXTRA_PICTURE) != null));

        // the tap: the notification's intent brings the main activity to the front
        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Tap opens: " + tap.getComponent().getClassName());
        controller.pause();
        controller.newIntent(tap);
        controller.resume();
        TestApp.idleUntil(() -> fullScreen(activity) instanceof ArticleFragment, 10000);
        settle();
        Fragment article = fullScreen(activity);
        Article pushed = ((Feed) App.getInstance().getInitState().getEntry("sport").getData()).findArticle("art-1401");
        System.out.println("Article opened: " + article.getArguments().getString("ARTICLE_URL"));
        System.out.println("  " + pushed.getHeadline() + ": " + pushed.getTitle());
        System.out.println("Open confirmed to the server: " + server.requests().stream()
                .filter(r -> r.endsWith("/msg/pushmsg/confirm")).count() + " x POST /life/msg/pushmsg/confirm");
    }
}
