/*
 * Robolectric tests of the publisher's popup and the in-app switch, run through the activity
 * controller and test server that AppScreens shares. Each test launches the app and waits on the
 * fragment manager or a view for the state it expects. It then calls comeBack to leave the app and
 * return, so a second init runs and the test can check what that second pass shows or leaves out.
 * The switch test reads its result back from the test server's life/channels endpoint, not from
 * the app.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.ui.messages.InAppMessageDialog;
import com.obnomex.p4p.ui.messages.MessageTabsDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.inFrankenNews.news.R;
import prompts.PushesSelectionFragment;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * The publisher's messages: the hello / update / end-of-life popup from the config and the
 * server-side in-app switch (the in-app messages: InAppMessagesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppScreens {

    /**
     * Waits up to 10 s for a fragment with this tag to be added, then idles once more so that its
     * view is built before the caller reads it.
     */
    static Fragment popup(String tag) throws InterruptedException {
        TestApp.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        idle();
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The user leaves the app and comes back after the session ended: a full init follows. */
    private static void comeBack() throws InterruptedException {
        // The session object from before leaving; the wait below ends only once getInitState
        // returns a different instance.
        AppSession before = App.getInstance().getInitState();
        controller.pause().stop();
        // Advances the main looper's clock by 2 s while the activity is stopped, before it is
        // restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.restart().start().resume();
        // Compares by reference: a new AppSession instance is the sign that a full init has run
        // again. Allows up to 20 s.
        TestApp.idleUntil(() -> App.getInstance().getInitState() != before, 20000);
        settle();
        idle();
    }

    /**
     * Queries the test server directly for the state it holds for this device's udid and parses
     * the UTF-8 body as JSON. The try-with-resources closes the stream.
     */
    private static JSONObject lifeChannels() throws Exception {
        String udid = App.getInstance().getSubscriptionPolicy().getUdid();
        try (InputStream in = new URL(server.baseUrl() + "life/channels?udid=" + udid).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Counts recorded requests that equal the argument exactly, so the caller must pass the exact
     * form the server records; for example, two matching entries give 2.
     */
    static long requests(String request) {
        return server.requests().stream().filter(r -> r.equals(request)).count();
    }

    @Test
    public void theConfigsHelloUpdateAndEndOfLifeTextsShowOnce() throws Exception {
        launch(null);
        View dialog = popup("helloPopup").getView();
        TabLayout tabs = dialog.findViewById(R.id.HelloMessageDialog_TabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Welcome", tabs.getTabAt(0).getText().toString());
        assertEquals("Notice", tabs.getTabAt(2).getText().toString());
        WebView hello = dialog.findViewById(R.id.HelloMessageDialog_HelloWebView);
        assertEquals(View.VISIBLE, hello.getVisibility());
        // The WebView was loaded with Base64-encoded data, so the HTML is decoded from the
        // shadow's last load before the text check.
        String html = new String(Base64.decode(shadowOf(hello).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Willkommen"));
        dialog.findViewById(R.id.HelloMessageDialog_CloseButton).performClick();
        idle();

        // the next session's init done brings the same texts: they are not shown again
        comeBack();
        // After the second init the tag is absent: the same texts do not open the popup again.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("helloPopup"));
    }

    @Test
    public void theInAppSwitchReadsAndWritesTheServersState() throws Exception {
        MainActivity activity = start(true);
        click(activity, R.id.on_boarding_next_button);
        assertTrue(fullScreen(activity) instanceof PushesSelectionFragment);
        // the next session's init done lists every switch, the in-app one too
        comeBack();
        RecyclerView list = activity.findViewById(R.id.pushes_selection_recycler_view);
        // Four rows after the second init; the in-app switch is the last one, at position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        // A layout pass is needed first; without it, findViewHolderForAdapterPosition can return
        // null.
        layout(activity);
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        SwitchCompat inapp = row.findViewById(R.id.news_push_switch);
        // The switch can start out disabled, so the test waits up to 5 s for it to be enabled
        // before reading its checked state.
        TestApp.idleUntil(inapp::isEnabled, 5000);
        assertTrue(inapp.isChecked());

        // The click goes to the row, not to the switch. The server then holds 0 for "inapp".
        row.performClick();
        settle();
        assertFalse(inapp.isChecked());
        assertEquals(0, lifeChannels().getInt("inapp"));
    }
}
