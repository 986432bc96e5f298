package com.obnomex.app.policy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.obnomex.app.SsoAccessCheck;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessManager;
import com.obnomex.p4p.policies.access.AccessManager.TrialAboRequest.TrialAboState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.brivetor.ExternalAboAccess.ValidityStatus;
import app.brivetor.Issue;
import app.drawer.AccountScreensTest;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * The rules access rests on: the access model rebuilt from the publisher's payments, the trial
 * subscription once per app, a free issue, and the SSO login's check with its grace period.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest extends AppScreens {

    private static final long DAY = 86400000L;
    private static EventListener listener;

    /** The magazine group offers a trial subscription in this class's catalog. */
    @BeforeClass
    public static void offerATrial() throws Exception {
        server.putData("places.json", new String(Files.readAllBytes(Paths.get("stubs/server/data/places.json")), UTF_8)
                .replace("\"name\": \"Wochenend-Magazin\",", "\"name\": \"Wochenend-Magazin\", \"probeAbo\": {\"issueCount\": 1, \"days\": 14},")
                .replace("{\n    \"productId\": \"abo.magazin.monat\"", "{\"productId\": \"probeAbo.magazin\", \"subscriptionPeriod\": 14, \"available\": 1},"
                        + "{\n    \"productId\": \"abo.magazin.monat\""));
    }

    @After
    public void clearData() {
        server.putData("payments.json", null);
        server.putData("logins.json", null);
    }

    private static Issue issue(int id) {
        return App.getInstance().getInitState().getSessionInfo().getDocument(id);
    }

    private static boolean access(int issueId) {
        return App.getInstance().getAccessPolicy().hasDocAccess(issue(issueId));
    }

    private static String payment(int group, int issue, String product, int period, long start, int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "{\"groupID\": " + group + ", \"issueID\": " + issue + ", \"product\": {\"productId\": \"" + product + "\", \"subscriptionPeriod\": "
                + period + "}, \"purchases\": [{\"date\": \"" + f.format(new Date(start)) + "\", \"days\": " + days
                + ", \"sys\": \"android\", \"originalStoreProductId\": \"" + product + "\"}]}";
    }

    private static void restore() throws InterruptedException {
        TestApp.idleUntil(() -> !App.getInstance().getAccessPolicy().isRestorePurchasesInProgress(), 20000);
        boolean[] done = {false};
        listener = (event, data) -> done[0] = true;
        EventPoster.register("evRestorePurchasesDone", listener);
        App.getInstance().getAccessPolicy().restorePurchases();
        TestApp.idleUntil(() -> done[0], 20000);
    }

    @Test
    public void theAccessModelIsRebuiltFromThePayments() throws Exception {
        start(false);
        settle();
        assertFalse(access(2001));
        long now = System.currentTimeMillis();
        server.putData("payments.json", "{\"" + App.getInstance().getUserIdPolicy().getUserId().udid + "\": ["
                + payment(2, -1, "abo.magazin.monat", 30, now - 5 * DAY, 30) + ","
                + payment(1, -1, "abo.digital.monat", 30, now - 60 * DAY, 30) + ","
                + payment(12, 1201, "epaper.fue.20250314", 1, java.time.LocalDate.of(2025, 3, 14).toEpochDay() * DAY, 1) + ","
                + payment(11, -1, "COUPON-PLUS30", 30, now - DAY, 30) + ","
                + payment(3, -1, "PrintAbo.bote.2025", 0, now - DAY, 0) + "]}");
        restore();
        // an active subscription opens its group's issues, an expired one does not
        assertTrue(access(2001));
        assertFalse(access(9001));
        // a single issue opens that issue only; a coupon opens its group
        assertTrue(access(1201));
        assertFalse(access(1202));
        assertTrue(access(1101) && access(1102));
        // a print subscription is kept but opens nothing until print subscriptions are loaded
        AccessItem print = App.getInstance().getAccessPolicy().getAccessModel().getItemsByOrderId("RESTORED").stream()
                .filter(i -> i.getType() == AccessItem.AccessType.PRINT_ABO).findFirst().get();
        assertFalse(print.isActiveOn(new Date()));
    }

    @Test
    public void aTrialSubscriptionIsGrantedOncePerApp() throws Exception {
        start(false);
        settle();
        AccessManager access = App.getInstance().getAccessPolicy();
        assertTrue(access.canUseProbeAbo());
        AccessManager.TrialAboRequest trial = access.trialAboRequest(issue(2001));
        TestApp.idleUntil(() -> trial.getState() == TrialAboState.PRODUCT_AVAILABLE, 10000);
        assertTrue(trial.activateAbo(true));
        TestApp.idleUntil(() -> trial.getState() == TrialAboState.PRODUCT_ACTIVATED, 10000);
        assertTrue(server.requests().contains("POST /payments/buy"));
        assertFalse(access.canUseProbeAbo());

        AccessManager.TrialAboRequest again = access.trialAboRequest(issue(2001));
        TestApp.idleUntil(() -> again.getState() == TrialAboState.ERROR_ALREADY_USED, 10000);
        // the publisher refuses a second trial for this device as well
        assertEquals("used", again.getJson().getString("status"));
    }

    @Test
    public void aFreeIssueIsAddedToTheUsersIssuesWithoutAStorePurchase() throws Exception {
        start(false);
        settle();
        int requests = server.requests().size();
        App.getInstance().getAccessPolicy().buyFreeIssue(issue(1102), issue(1102).findProduct(false));
        TestApp.idleUntil(() -> App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(1102) != null, 10000);
        // the publisher was told (and knows no store order for it); the item is this device's own
        assertTrue(server.requests().subList(requests, server.requests().size()).contains("POST /payments/buy"));
        assertTrue(App.getInstance().getAccessPolicy().getAccessModel().getItems().stream().anyMatch(i -> i.getIssueId() == 1102 && i.isSync()));
        // it is no store purchase, so it opens the issue only where that issue is kept on the device
        assertFalse(access(1102));
    }

    /** A login of the shipped user with that token and hash, last checked that many days ago. */
    private static SsoAccessCheck login(String token, String hash, Integer checkedDaysAgo, Integer graceDaysAgo) {
        return new SsoAccessCheck(AccountScreensTest.USER, token, hash) {
            {
                lastCheckedAt = checkedDaysAgo == null ? null : new Date(System.currentTimeMillis() - checkedDaysAgo * DAY);
                graceStartedAt = graceDaysAgo == null ? null : new Date(System.currentTimeMillis() - graceDaysAgo * DAY);
            }

            @Override
            public int getRetryDelay() {
                return 0;
            }
        };
    }

    @Test
    public void anSsoLoginIsValidInvalidOrUncheckedWithinItsGracePeriod() throws Exception {
        start(false);
        settle();
        server.putData("logins.json", "[{\"user\": \"" + AccountScreensTest.USER + "\", \"password\": \"lesen\", \"access\": true}]");
        Uri signedIn = Uri.parse(AccountScreensTest.signIn(AccountScreensTest.USER, "lesen"));
        String token = signedIn.getQueryParameter("token"), hash = signedIn.getQueryParameter("hash");

        assertEquals(ValidityStatus.INVALID, login("other", hash, null, null).check());
        // a valid login that grants access opens every issue, and the issues the user adds keep it
        SsoAccessCheck valid = login(token, hash, null, null);
        App.getInstance().getAccessPolicy().addExternalAbo(valid);
        TestApp.idleUntil(() -> valid.isAuthenticated() && access(2001), 10000);
        assertFalse(valid.needsCheck());
        App.getInstance().getUserIssuesPolicy().addUserIssues(false, issue(2001));
        TestApp.idleUntil(() -> App.getInstance().getUserIssuesPolicy().getUserIssuesModel().hasLocalAccess(2001), 10000);
        valid.logout();
        assertFalse(access(1201));
        assertTrue(access(2001));

        // the check service cannot be reached: the login stays valid for the grace period only
        server.stop();
        try {
            SsoAccessCheck recent = login(token, hash, 2, null);
            assertEquals(ValidityStatus.FAILED_TO_CHECK, recent.check());
            assertTrue(recent.isValid());
            SsoAccessCheck old = login(token, hash, 10, 8);
            assertEquals(ValidityStatus.FAILED_TO_CHECK, old.check());
            assertFalse(old.isAuthenticated());
        } finally {
            server = TestApp.startServer();
            offerATrial();
        }
    }
}
