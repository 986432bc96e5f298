/*
 * Each test drives MainActivity through the AppScreens helpers (start, click, await, settle)
 * against a local test server. Tests fill the server's payments, coupons and logins data with
 * putData, and the @After method resets it so no test sees another's data. The helpers
 * openAccount, signIn, logInOnTheLoginPage and dialogMessage are shared by the tests.
 */
package app.drawer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.SsoAccessCheck;
import com.obnomex.app.policy.DocAccessPolicy;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.debug.DebugWelritecFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import androidx.recyclerview.widget.RecyclerView;

import app.brivetor.GooglePlayPurchaseTag;
import app.brivetor.Product;
import app.webview.WebViewUtils;
import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;
import testutil.TestStore;

/**
 * The account screen and what it leads to: the SSO login, register, profile, logout, restoring
 * purchases and redeeming coupon codes (also from a link in an in-app page); the hidden purchase
 * debug screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppScreens {

    /**
     * With the password "lesen" this login gets a redirect from the login form, and with "falsch"
     * it gets none.
     */
    public static final String USER = "leser@regionalnews.example";

    @After
    public void clearData() {
        // Putting null resets each data file, so the next test starts without payments, coupons or
        // logins.
        server.putData("payments.json", null);
        server.putData("coupons.json", null);
        server.putData("logins.json", null);
    }

    /**
     * Goes from the menu through settings to the account screen, after waiting for the app to
     * settle.
     */
    static MainActivity openAccount() throws InterruptedException {
        MainActivity activity = start(false);
        settle();
        click(activity, R.id.open_menu);
        click(activity, R.id.settings_button);
        click(activity, R.id.my_account_button);
        return activity;
    }

    /** The login page's form post; its answer sends the page on to the config's redirectUrl. */
    public static String signIn(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "sso/login").openConnection();
        // Redirects are not followed so that the Location header, which holds the redirect target
        // with its hash and token, can be read and passed on.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Only the user is URL-encoded, because of its @, and the passwords used here are plain
        // letters.
        c.getOutputStream().write(("user=" + java.net.URLEncoder.encode(user, UTF_8) + "&password=" + password).getBytes(UTF_8));
        // This is null when the server answers without a redirect, as it does for a wrong
        // password.
        return c.getHeaderField("Location");
    }

    /** Signs in on the login page the account screen opened; returns when the login checked valid. */
    static void logInOnTheLoginPage(MainActivity activity) throws Exception {
        click(activity, R.id.login_button);
        // The login button opens the login page as an ArticleFragment in the drawer.
        ArticleFragment page = (ArticleFragment) inDrawer(activity);
        assertEquals(server.baseUrl() + "web/login.html", page.getArguments().getString("ARTICLE_URL"));
        WebView web = page.getView().findViewById(R.id.article_webview);
        // Handing the redirect URL to the web view client plays the page's navigation to it, and
        // true means the app took the URL over.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn(USER, "lesen")));
        // The login is checked with the server asynchronously, so the test waits until the account
        // screen is back and shows its logged-in section.
        await(() -> inDrawer(activity) instanceof UserAccountFragment
                && activity.findViewById(R.id.logged_in_section).getVisibility() == View.VISIBLE);
    }

    static String dialogMessage() {
        Dialog d = latestAlert();
        // Returns null when no alert is showing, so await conditions can poll it repeatedly.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aLoginOnTheLoginPageIsCheckedShownAndComesBackAtTheNextStart() throws Exception {
        MainActivity activity = openAccount();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_out_section).getVisibility());
        assertNull(signIn(USER, "falsch"));

        logInOnTheLoginPage(activity);
        SsoAccessCheck login = InfApp.getInstance().findFirstLocalAbo();
        assertEquals(USER, login.getLogin());
        assertTrue(login.isAuthenticated());
        // the shipped login is valid but grants no paid access
        assertFalse(login.getAccess());
        // The stored login was confirmed through the server's check endpoint.
        assertTrue(server.requests().contains("GET /sso/check"));

        // an article page opened now (its site has set a cookie) carries the login in its cookie
        CookieManager.getInstance().setCookie(SsoAccessCheck.COOKIE_DOMAIN, "visited=1");
        WebViewUtils.syncSsoCookie();
        assertTrue(CookieManager.getInstance().getCookie(SsoAccessCheck.COOKIE_DOMAIN).contains("l=" + USER));

        // the next start loads the saved login again
        DocAccessPolicy next = new DocAccessPolicy();
        // The user id event makes the fresh policy load its saved logins, as at a new start.
        next.uiEvent("evUserIdEstablished", null);
        await(() -> next.getAllExternalAbos().size() == 1);
        assertEquals(USER, ((SsoAccessCheck) next.getAllExternalAbos().get(0)).getLogin());
    }

    @Test
    public void aLoginCookieOfTheArticlePagesSignsTheAppIn() throws Exception {
        start(false);
        String to = signIn(USER, "lesen");
        android.net.Uri redirect = android.net.Uri.parse(to);
        // The cookie is built from the redirect's hash and token in the form the article sites
        // set, so syncing it signs the app in without the login page.
        CookieManager.getInstance().setCookie(SsoAccessCheck.COOKIE_DOMAIN, "sso=h=" + redirect.getQueryParameter("hash")
                + "&l=" + USER + "&t=" + redirect.getQueryParameter("token"));
        WebViewUtils.syncSsoCookie();
        await(() -> InfApp.getInstance().findFirstLocalAbo() != null);
        assertEquals(USER, InfApp.getInstance().findFirstLocalAbo().getLogin());
    }

    @Test
    public void theAccountScreenLeadsToRegisterFaqHelpAndSubscriptionsAndAfterALoginToProfileAndLogout() throws Exception {
        MainActivity activity = openAccount();
        click(activity, R.id.subscription_settings_button);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals(server.baseUrl() + "web/login.html?abo=1", manage.getDataString());
        click(activity, R.id.help_and_feedback_button);
        // The mail intent for help starts asynchronously, so the test waits for it before taking
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        logInOnTheLoginPage(activity);
        click(activity, R.id.user_profile_button);
        // In the profile URL the login is appended directly after account=1.
        assertEquals(server.baseUrl() + "web/login.html?account=1" + USER, inDrawer(activity).getArguments().getString("ARTICLE_URL"));
        click(activity, R.id.drawer_back_button);
        click(activity, R.id.logout_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_out_section).getVisibility());
        // Logout removes the stored login and the cookie of the article domain.
        assertNull(InfApp.getInstance().findFirstLocalAbo());
        assertNull(CookieManager.getInstance().getCookie(SsoAccessCheck.COOKIE_DOMAIN));

        click(activity, R.id.register_button);
        assertEquals(server.baseUrl() + "web/login.html?register=1", fullScreen(activity).getArguments().getString("ARTICLE_URL"));
        // Back closes the full-screen register page, and idle lets that finish before the menu
        // opens again.
        controller.get().onBackPressed();
        idle();
        click(activity, R.id.open_menu);
        click(activity, R.id.faq_button);
        assertEquals(server.baseUrl() + "web/faq.html", fullScreen(activity).getArguments().getString("ARTICLE_URL"));
    }

    @Test
    public void restoringFindsNothingUntilThePublisherHasAPayment() throws Exception {
        MainActivity activity = openAccount();
        // the restore at the start asked for the payments already
        assertTrue(server.requests().contains("GET /payments/list"));
        click(activity, R.id.restore_purchases_button);
        await(() -> "Es wurden keine Käufe gefunden.".equals(dialogMessage()));
        latestAlert().dismiss();

        // Payments are keyed by this installation's user id, so the data applies only to this app.
        String udid = App.getInstance().getUserIdPolicy().getUserId().udid;
        // One purchase of a single issue for one day.
        server.putData("payments.json", "{\"" + udid + "\": [{\"groupID\": 11, \"issueID\": 1101, \"product\": {\"productId\": "
                + "\"epaper.nbg.20250314\", \"subscriptionPeriod\": 1}, \"purchases\": [{\"date\": \"2025-03-14\", \"days\": 1, \"sys\": \"android\"}]}]}");
        click(activity, R.id.restore_purchases_button);
        await(() -> "Ihre Käufe wurden wiederhergestellt.".equals(dialogMessage()));
        latestAlert().dismiss();

        // the offers screen's restore counts the store's purchases only: there are none
        click(activity, R.id.show_offer_button);
        click(activity, R.id.recover_subscription_button);
        await(() -> "Es wurden keine Käufe gefunden.".equals(dialogMessage()));
    }

    @Test
    public void aCouponCodeShowsTheDialogOfItsStatus() throws Exception {
        // The three coupons are valid, not valid until a far later date, and meant for another
        // app.
        server.putData("coupons.json", "[{\"code\": \"PLUS30\", \"groupID\": 1, \"days\": 30, \"validFrom\": \"2025-01-01\"},"
                + "{\"code\": \"SPAETER\", \"groupID\": 1, \"days\": 30, \"validFrom\": \"2999-01-01\"},"
                + "{\"code\": \"ANDERE\", \"groupID\": 1, \"days\": 30, \"validFrom\": \"2025-01-01\", \"app\": \"other-app\"}]");
        MainActivity activity = openAccount();
        click(activity, R.id.redeem_code_button);
        EditText input = activity.findViewById(R.id.redeem_coupon_input);
        String fail = "Der Code konnte nicht eingelöst werden.";
        // An unknown code, a coupon that is not yet valid and a coupon for another app all get the
        // same failure message.
        for (String code : new String[]{"GIBTESNICHT", "SPAETER", "ANDERE"}) {
            input.setText(code);
            click(activity, R.id.redeem_coupon);
            await(() -> fail.equals(dialogMessage()));
            latestAlert().dismiss();
        }
        input.setText("PLUS30");
        click(activity, R.id.redeem_coupon);
        await(() -> "Der Code wurde erfolgreich eingelöst.".equals(dialogMessage()));
        latestAlert().dismiss();
        // the coupon's payment opens the PLUS articles
        assertTrue(App.getInstance().getAccessPolicy().hasDocAccess(InfApp.getInstance().findArticleById("art-1003")));

        // no connection
        server.stop();
        try {
            input.setText("PLUS30");
            click(activity, R.id.redeem_coupon);
            await(() -> fail.equals(dialogMessage()));
        } finally {
            server = TestApp.startServer();
        }
    }

    @Test
    public void aCouponLinkInAnInAppPageRedeemsItsCode() throws Exception {
        server.putData("coupons.json", "[{\"code\": \"PLUS30\", \"groupID\": 1, \"days\": 30, \"validFrom\": \"2025-01-01\"}]");
        launch(null);
        MainActivity activity = controller.get();
        // the web page of the weather tab
        ((RecyclerView) activity.findViewById(R.id.bottom_category_recycler_view)).getChildAt(4).performClick();
        await(() -> activity.findViewById(R.id.web_feed_webview) != null);
        WebView web = activity.findViewById(R.id.web_feed_webview);
        // The redeem link carries the code as its last path segment. Its success message is worded
        // differently from the account screen's.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obnomex://engine/redeem/PLUS30"));
        await(() -> "Ihr Gutschein wurde erfolgreich eingelöst.".equals(dialogMessage()));
        assertTrue(App.getInstance().getAccessPolicy().hasDocAccess(InfApp.getInstance().findArticleById("art-1003")));
    }

    @Test
    public void theHiddenDebugScreenListsTheStoresCheckedPurchases() throws Exception {
        MainActivity activity = start(false);
        settle();
        click(activity, R.id.open_menu);
        // The debug entry is hidden from the menu, so the screen is opened directly below.
        assertEquals(View.GONE, activity.findViewById(R.id.debug_mode_button).getVisibility());
        // The test store reports one owned monthly subscription at the given price.
        TestStore store = TestStore.install();
        store.prices.put("abo.digital.monat", "9,99 €");
        store.owned.add(TestStore.purchase("abo.digital.monat", "GPA.3001"));

        DebugWelritecFragment.show(activity);
        idle();
        View screen = activity.getSupportFragmentManager().findFragmentByTag(DebugWelritecFragment.TAG).getView();
        RecyclerView list = screen.findViewById(R.id.debugWelritec_RecyclerView);
        // the store's purchase carries no valid signature, so the screen lists none
        await(() -> list.getAdapter() != null && store.restores > 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.debugWelritec_EmptyView).getVisibility());

        // behind the check: a checked purchase of the subscription is listed
        Product abo = InfApp.getInstance().findItemByType(Product.ProductType.ABO_30);
        abo.loadSkuDetails();
        // The tag posted next is built from the product, so the test waits for the product's store
        // details first.
        await(() -> abo.getSkuDetails() != null);
        // Posting the restored-purchases event directly hands the screen a purchase that passed
        // the check.
        EventPoster.post("evWelriTecPurchasesRestored", Collections.singletonList(new GooglePlayPurchaseTag(abo, InfApp.getInstance().getMainEntry())));
        await(() -> list.getVisibility() == View.VISIBLE);
        View window = screen.getRootView();
        // The list creates no rows until it is laid out, so the window is measured and laid out at
        // 1080x1920 before the first row is read.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        assertEquals("abo.digital.monat", ((TextView) list.getChildAt(0).findViewById(R.id.debugWelritecItem_ProductIdTextView)).getText().toString());
    }
}
