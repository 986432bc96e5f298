/*
 * Starts MainActivity with neither a server nor a cache and waits for the no-network loading error
 * dialog. The app then has no init state. Confirming the dialog finishes the activity. The FAQ and
 * imprint buttons open nothing, and the drawer ends on the settings screen. The controller is kept
 * in a field so the After method can end the app after each test.
 */
package com.obnomex.app.policy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;

import de.inFrankenNews.news.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.drawer.SettingsFragment;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * A first start with no server and no cache cannot load, says so and ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineFirstStartTest {

    private ActivityController<MainActivity> activity;

    @After
    public void endApp() throws Exception {
        TestApp.endApp(activity);
    }

    @Test
    public void withoutServerAndCacheTheAppCannotLoadAndEnds() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = StartupLoadTest.awaitDialog(App.getInstance().getString(R.string.errorLoadingAppNoNetwork));
        // No session exists, because neither the server nor a cache supplied one.
        assertNull(App.getInstance().getInitState());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void faqAndImprintDoNothingBeforeTheAppHasLoaded() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        StartupLoadTest.awaitDialog(App.getInstance().getString(R.string.errorLoadingAppNoNetwork));
        // Imprint is clicked after settings, so a drawer that still shows SettingsFragment at the
        // end means the imprint click did nothing.
        for (int id : new int[]{R.id.open_menu, R.id.faq_button, R.id.settings_button, R.id.imprint_button}) {
            activity.get().findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppScreens.inDrawer(activity.get()) instanceof SettingsFragment);
    }
}
