/*
 * Robolectric tests of a PLUS article's paywall and of purchases, run against the test server and,
 * in three of the four tests, a TestStore that has two prices. Each paywall test opens the third
 * feed row through openPlusArticle and reads the page's texts and visibility. Purchase checks take
 * the server's request count before an action and use requestsSince to see whether a POST
 * /payments/buy followed. Events are wired through EventPoster; the static listener field keeps
 * the purchase-failed listener reachable. clearData resets the store and payments data on the
 * server after every test, so none of it carries over to the next test.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.brivetor.GooglePlayPurchaseTag;
import app.brivetor.Product;
import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;
import testutil.TestStore;

/**
 * A PLUS article's paywall, the store's prices on it, buying there and buying an issue from its
 * tile. Without the tests' store nothing answers, so every purchase ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidArticleTest extends AppScreens {

    /** Holds the test's event listener (the event queue holds listeners weakly). */
    private static EventListener listener;

    /** Opens the third row of the first feed: the PLUS article art-1003. */
    private static View openPlusArticle() throws Exception {
        // Clicks adapter position 2 and waits up to 5 s for the article pager. The visible page is
        // the child fragment whose getUserVisibleHint is true, because the pager can hold other
        // pages as well.
        RecyclerView list = controller.get().findViewById(R.id.feed_recycler_view);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestApp.idleUntil(() -> fullScreen(controller.get()) instanceof ArticlePagerFragment, 5000);
        for (Fragment page : fullScreen(controller.get()).getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        // Reached only when no child fragment of the pager reports itself visible.
        throw new AssertionError("no article page");
    }

    /** The server's requests after the first n. */
    static java.util.List<String> requestsSince(int n) {
        java.util.List<String> all = server.requests();
        // n must lie between 0 and the current size, or subList throws IndexOutOfBoundsException.
        // For example, 12 requests before a tap and 15 after give the last 3.
        return all.subList(n, all.size());
    }

    private static String text(View page, int id) {
        // Casts without a check, so the id must name a TextView or a subclass such as a Button in
        // the page.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static TestStore storeWithPrices() throws Exception {
        TestStore store = TestStore.install();
        // Keys are store product ids, mapped to the price texts that the paywall and the abo
        // product later show.
        store.prices.put("abo.digital.monat", "9,99 €");
        store.prices.put("artikel.einzel", "0,99 €");
        return store;
    }

    @After
    public void clearData() {
        // Runs after every test and sets both server data files to null, so purchase data from one
        // test does not reach the next.
        server.putData("store.json", null);
        server.putData("payments.json", null);
    }

    @Test
    public void aPlusArticleIsLockedAndItsLoginButtonOpensTheLoginPage() throws Exception {
        launch(null);
        View page = openPlusArticle();
        // With no store installed, the button texts carry no price.
        assertEquals(View.VISIBLE, page.findViewById(R.id.locked_article_section).getVisibility());
        assertEquals("PLUS-Abo abschließen", text(page, R.id.buy_abo_button));
        assertEquals("Diesen Artikel kaufen", text(page, R.id.buy_single_article_button));

        // no store answers: the price stays unknown and a tap on buy buys nothing
        int requests = server.requests().size();
        page.findViewById(R.id.buy_single_article_button).performClick();
        idle();
        settle();
        assertFalse(requestsSince(requests).contains("POST /payments/buy"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.locked_article_section).getVisibility());

        page.findViewById(R.id.login_button).performClick();
        idle();
        // The login page is opened in the drawer, and its URL is passed as the ARTICLE_URL
        // argument.
        assertEquals(server.baseUrl() + "web/login.html", inDrawer(controller.get()).getArguments().getString("ARTICLE_URL"));
    }

    @Test
    public void theStoresPricesShowOnThePaywall() throws Exception {
        launch(null);
        // Installed after launch and before the article is opened.
        storeWithPrices();
        View page = openPlusArticle();
        // The prices arrive asynchronously, so the button text is polled until it contains the
        // amount.
        await(() -> text(page, R.id.buy_abo_button).contains("9,99"));
        assertEquals("PLUS-Abo für 9,99 € abschließen", text(page, R.id.buy_abo_button));
        assertEquals("Diesen Artikel für 0,99 € kaufen", text(page, R.id.buy_single_article_button));
        assertEquals("Nur diesen Artikel lesen: einmalig 0,99 €.", text(page, R.id.buy_article_tip));
    }

    @Test
    public void aStorePurchaseIsCheckedRegisteredWithThePublisherAndUnlocksTheArticle() throws Exception {
        launch(null);
        TestStore store = storeWithPrices();
        View page = openPlusArticle();
        await(() -> text(page, R.id.buy_single_article_button).contains("0,99"));
        // A one-element array, so the listener lambda can store the tag of the failed purchase.
        GooglePlayPurchaseTag[] failed = {null};
        // The assignment inside the comparison stores the event data in failed[0]; the listener
        // returns true only when that data was null.
        listener = (event, data) -> (failed[0] = (GooglePlayPurchaseTag) data) == null;
        // Registered before the tap so that the failure event is not missed.
        EventPoster.register("evWelriTecPurchaseFailed", listener);

        int requests = server.requests().size();
        page.findViewById(R.id.buy_single_article_button).performClick();
        // Exactly one purchase flow, opened by the tap.
        await(() -> store.flows.size() == 1);
        // the store reports the purchase; its signature does not verify (no key), so it fails
        com.android.billingclient.api.Purchase bought = store.completePurchase("artikel.einzel", "GPA.1001");
        await(() -> failed[0] != null);
        settle();
        assertFalse(requestsSince(requests).contains("POST /payments/buy"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.locked_article_section).getVisibility());

        // behind the check: the store is paid (by this test) and the publisher knows the order
        server.putData("store.json", "[{\"orderId\": \"GPA.1001\", \"productId\": \"artikel.einzel\"}]");
        // Copies the store purchase's details into the tag that failed and reposts it as a
        // success. This runs the steps that follow a passed check for order GPA.1001.
        failed[0].setFromBillingDetails(bought);
        EventPoster.post("evWelriTecPurchaseSuccess", failed[0]);
        // the publisher confirms it (paymentsBuyV2), the access model takes it and the article unlocks
        await(() -> page.findViewById(R.id.locked_article_section).getVisibility() == View.GONE
                && App.getInstance().getAccessPolicy().getAccessModel().getItemsByOrderId("GPA.1001").get(0).isSync());
        assertTrue(requestsSince(requests).contains("POST /payments/buy"));
        assertEquals(9001, App.getInstance().getAccessPolicy().getAccessModel().getItemsByOrderId("GPA.1001").get(0).getIssueId());
    }

    @Test
    public void anIssueTileBuysItsSubscription() throws Exception {
        launch(null);
        TestStore store = storeWithPrices();
        Product abo = InfApp.getInstance().findItemByType(Product.ProductType.ABO_30);
        // launchPurchase must report true for the abo on the main entry; the test passes null for
        // the last two arguments.
        assertTrue(App.getInstance().getIssueClickPolicy().launchPurchase(controller.get(), InfApp.getInstance().getMainEntry(), abo, null, null));
        // prices first, then the store's purchase flow for the subscription
        await(() -> store.flows.size() == 1);
        // After the flow opens, the abo product carries the store's price text.
        assertEquals("9,99 €", abo.getPriceText());

        GooglePlayPurchaseTag tag = new GooglePlayPurchaseTag(abo, InfApp.getInstance().getMainEntry());
        // A success is posted directly for the abo on the main entry, without any store purchase;
        // the alert that follows shows the purchase message.
        EventPoster.post("evWelriTecPurchaseSuccess", tag);
        await(() -> latestAlert() != null && latestAlert().isShowing());
        Dialog alert = latestAlert();
        assertEquals("Ihr Kauf war erfolgreich. Die Ausgabe steht jetzt für Sie bereit.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        settle();
    }
}
