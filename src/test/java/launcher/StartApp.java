package launcher;

import static org.robolectric.Shadows.shadowOf;
import static testutil.AppScreens.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.policies.push.PushChannelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.inFrankenNews.news.R;
import publisher.PublisherServer;
import testutil.TestApp;

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`; the normal test run leaves it
 * out): starts the stand-in server, launches the manifest's launcher activity in the app
 * Robolectric built from the manifest, waits for evAppInitDone, prints the category tabs and the
 * first feed's article titles and writes PNGs of the screen to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 2220;
    private static PublisherServer server;
    private boolean initDone;
    private Object pushState;
    private Object pushChannels;
    // the event bus holds its listeners weakly
    private final EventListener initListener = (event, data) -> initDone = true;
    private final EventListener pushListener = (event, data) -> {
        if (event.equals("evPushStateUpdated")) pushState = data;
        else pushChannels = data;
        return true;
    };

    /** Before the app: Robolectric creates it from the manifest and it starts loading at once. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = TestApp.startServer();
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        System.out.println("App: " + RuntimeEnvironment.getApplication().getClass().getName());
        EventPoster.register("evAppInitDone", initListener);
        EventPoster.register("evPushStateUpdated", pushListener);
        EventPoster.register("evPushchannelsUpdate", pushListener);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        TestApp.idleUntil(() -> initDone, 30000);
        System.out.println("evAppInitDone");
        // the push server's answers (its TLS port): the app-level push state and the channel list
        TestApp.idleUntil(() -> pushState != null && pushChannels != null, 20000);
        System.out.println("Push state (getpushstate): " + pushState);
        List<String> channels = new ArrayList<>();
        for (PushChannelManager.PushChannel ch : (List<PushChannelManager.PushChannel>) pushChannels) {
            channels.add(ch.getId() + (ch.isSubscribed() ? " (subscribed)" : ""));
        }
        System.out.println("Push channels (directpush/puchannel): " + channels);
        // the splash hides 2.5 s after init
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestApp.idleUntil(() -> true, 0);
        Thread.sleep(1500);
        TestApp.idleUntil(() -> true, 0);

        View decor = activity.getWindow().getDecorView();
        layout(decor, HEIGHT);
        System.out.println("Category tabs: " + texts(activity.findViewById(R.id.bottom_category_recycler_view), R.id.bottom_category_title));
        ViewGroup feed = activity.findViewById(R.id.feed_recycler_view);
        // a tall layout binds every row of the first feed
        layout(feed, 40000);
        System.out.println("First feed (" + ((TextView) activity.findViewById(R.id.feed_title)).getText() + "):");
        for (String title : texts(feed, R.id.title)) {
            System.out.println("  " + title);
        }
        // the images of the rows load in the background
        Thread.sleep(1500);
        TestApp.idleUntil(() -> true, 0);
        layout(decor, HEIGHT);

        File dir = new File("target/start");
        dir.mkdirs();
        // a first start shows the region selection above the main screen
        write(decor, new File(dir, "first-start.png"));
        // the main screen below it: app bar, feed pages and category bar
        write((View) activity.findViewById(R.id.bottom_category_recycler_view).getParent(),
                new File(dir, "main-screen.png"));
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, height);
    }

    private static void write(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
