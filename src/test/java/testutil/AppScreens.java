package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import de.inFrankenNews.news.R;

/**
 * The main screen as the manifest starts it, once the initial load is done, with the stand-in
 * server running for the test class.
 */
public abstract class AppScreens extends ServerTest {

    private static ActivityController<MainActivity> controller;


    /**
     * Starts MainActivity (a first start or a later one) on a device whose storage is mounted and
     * waits for evAppInitDone. The one-time check for notifications turned off counts as done
     * unless the test has set it.
     */
    public static MainActivity start(boolean firstStart) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(App.getInstance().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        SharedPreferences prefs = App.getInstance().getDefaultPreferences();
        prefs.edit().putBoolean(MainActivity.K_FIRST_APP_START, firstStart)
                .putBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES,
                        prefs.getBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES, false)).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idleUntil(() -> App.getInstance().getInitState() != null, 60000);
        idle();
        return controller.get();
    }

    /** Pauses and resumes the activity, as when the user leaves the app and comes back. */
    public static void leaveAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @After
    public void close() throws ReflectiveOperationException {
        TestApp.endApp(controller);
        controller = null;
    }

    /**
     * Runs what is due on the main looper for half a second, drawing the screen every frame as a
     * device does (the drawer slides while it is drawn).
     */
    public static void idle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (controller != null) {
                View screen = controller.get().getWindow().getDecorView();
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The fragment the drawer shows in its menu container. */
    public static Fragment inDrawer(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment)
                .getChildFragmentManager();
        return fm.findFragmentById(R.id.menu_container);
    }

    public static Fragment fullScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_container);
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
