package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.ui.messages.InAppMessageDialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * The in-app messages of the life API, on a server of their own: the server keeps the device's
 * confirmations, and a message confirmed in another test is not sent again. The first test
 * counts the server's confirmations, so it runs first (by name).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InAppMessagesTest extends AppScreens {

    @Test
    public void theNewestInAppMessageShowsInItsPopupIsConfirmedAndStaysInTheMenu() throws Exception {
        MainActivity activity = launch(null);
        // the app keeps one message, the newest: the server's page of message 2
        InAppMessageDialog popup = (InAppMessageDialog) MessagesTest.popup("inappPopup");
        View dialog = popup.getView();
        WebView html = dialog.findViewById(R.id.InAppMsgWebView);
        assertEquals(View.VISIBLE, html.getVisibility());
        TestApp.idleUntil(() -> shadowOf(html).getLastLoadedUrl().endsWith("/2/index.html"), 5000);
        settle();
        assertEquals(1, MessagesTest.requests("POST /life/msg/inappmsg/confirm"));
        // a link of the message opens in the in-app browser
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, server.baseUrl() + "web/help.html");
        Intent browser = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(InappBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.baseUrl() + "web/help.html", browser.getStringExtra("EXTRA_URL"));
        dialog.findViewById(R.id.InAppMsg_CloseButton).performClick();
        idle();

        // the menu's "last notifications" shows it again; the menu sets up that button when it
        // resumes or the init is done, which may come before the fetch at the start ends
        leaveAndReturn();
        click(activity, R.id.open_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_notifications_button).getVisibility());
        click(activity, R.id.last_notifications_button);
        WebView again = MessagesTest.popup("inappPopup").getView().findViewById(R.id.InAppMsgWebView);
        assertTrue(shadowOf(again).getLastLoadedUrl().endsWith("/2/index.html"));
    }

    @Test
    public void theShownPageOfAnHtmlMessageThatCouldNotBeFetchedIsItsAddressNotABlankCopy() throws Exception {
        // nothing listens on that port, so the app's copy of the page stays empty
        String page = "http://localhost:9/inapp.html";
        server.putData("life.json", "{\"channels\": {\"inapp\": 1}, \"inappMessages\": [{\"id\": 3, \"format\": \"HTML\","
                + " \"type\": \"info\", \"resendAfterHours\": 0, \"msg\": \"" + page + "\"}]}");
        try {
            launch(null);
            WebView html = MessagesTest.popup("inappPopup").getView().findViewById(R.id.InAppMsgWebView);
            assertEquals(page, shadowOf(html).getLastLoadedUrl());
        } finally {
            server.putData("life.json", null);
        }
    }
}
