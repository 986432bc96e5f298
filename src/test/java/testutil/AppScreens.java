package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.app.MainActivity;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.inFrankenNews.news.R;

/**
 * The main screen as the manifest starts it, once the initial load is done, with the stand-in
 * server running for the test class.
 */
public abstract class AppScreens extends ServerTest {

    protected static ActivityController<MainActivity> controller;

    /**
     * Starts MainActivity (a first start or a later one) on a device whose storage is mounted and
     * waits for evAppInitDone. The one-time check for notifications turned off counts as done
     * unless the test has set it.
     */
    public static MainActivity start(boolean firstStart) throws InterruptedException {
        return start(firstStart, null);
    }

    /** start, with the intent the activity is launched with (null: the launcher's). */
    public static MainActivity start(boolean firstStart, Intent intent) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(App.getInstance().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        SharedPreferences prefs = App.getInstance().getDefaultPreferences();
        prefs.edit().putBoolean(MainActivity.K_FIRST_APP_START, firstStart)
                .putBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES,
                        prefs.getBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES, false)).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestApp.idleUntil(() -> App.getInstance().getInitState() != null, 60000);
        idle();
        return controller.get();
    }

    /** A returning user's start that waits until the first feed's rows show and the server is quiet. */
    public static MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity activity = start(false, intent);
        P4pInitPolicy policy = (P4pInitPolicy) App.getInstance().getInitPolicy();
        TestApp.idleUntil(() -> !policy.isContentRefreshInProgress(), 20000);
        TestApp.idleUntil(() -> {
            layout(activity);
            return texts(activity.findViewById(R.id.feed_recycler_view), R.id.title).size() > 2;
        }, 5000);
        settle();
        layout(activity);
        return activity;
    }

    /**
     * Waits until the server has had no request for a second. Tests share the static event bus,
     * so a start-up request still running would answer into the next test's app.
     */
    public static void settle() throws InterruptedException {
        long[] last = {server.requests().size(), System.currentTimeMillis()};
        TestApp.idleUntil(() -> {
            if (server.requests().size() != last[0]) {
                last[0] = server.requests().size();
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 1000;
        }, 20000);
    }

    public static void layout(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The texts of the TextViews with that id below root (R.id.title: a feed list's article titles). */
    public static List<String> texts(View root, int id) {
        List<String> result = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) {
            result.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return result;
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

    /** The latest alert shown (the message popups of the start are dialogs of another kind). */
    public static Dialog latestAlert() {
        Dialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            latest = d instanceof AlertDialog ? d : latest;
        }
        return latest;
    }

    /** Waits until the condition holds while the main looper runs on in time (see idle). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        TestApp.idleUntil(() -> {
            idle();
            return condition.getAsBoolean();
        }, 20000);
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
