/*
 * Drives the side drawer of the main activity under Robolectric. Each test starts the activity
 * with start(false) and opens the drawer with the menu button, then taps through the drawer's
 * screens. It checks which fragment the drawer holds, which ARTICLE_URL a full-screen page was
 * given, what reached the model and preferences, and which intent was started. The click, idle,
 * start, inDrawer and fullScreen helpers come from AppScreens. Every expected page address begins
 * with the base URL of the shared test server.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.model.Article;
import com.obnomex.app.model.Feed;
import com.obnomex.p4p.core.App;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest extends AppScreens {

    /**
     * Every test begins here. The activity comes back with the drawer already opened by a tap on
     * open_menu, so callers can look up drawer views at once.
     */
    private static MainActivity openMenu() throws InterruptedException {
        MainActivity activity = start(false);
        click(activity, R.id.open_menu);
        return activity;
    }

    /**
     * Presses back and then drains the main looper, so the back navigation has run before the test
     * taps again.
     */
    private static void back(MainActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /**
     * Tests learn which page a search, link or button opened by reading the ARTICLE_URL argument
     * of the fragment shown full screen.
     */
    private static String url(MainActivity activity) {
        return fullScreen(activity).getArguments().getString("ARTICLE_URL");
    }

    @Test
    public void theMenuButtonOpensTheDrawerWhoseSubScreensSlideInAndGoBack() throws Exception {
        // The drawer must be open at the START edge and hold the MenuFragment. The settings button
        // and the drawer's back button then swap the drawer's content while the drawer stays open.
        MainActivity activity = openMenu();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(inDrawer(activity) instanceof MenuFragment);

        click(activity, R.id.settings_button);
        assertTrue(inDrawer(activity) instanceof SettingsFragment);
        click(activity, R.id.drawer_back_button);
        assertTrue(inDrawer(activity) instanceof MenuFragment);

        // In the regions' submenu the user stars Fürth; closing the drawer reloads the region tab.
        RecyclerView menu = activity.findViewById(R.id.menu_recycler_view);
        // Tapping the category_name view of the menu row at position 1, not the row itself, is
        // what opens the SubmenuFragment.
        menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_name).performClick();
        idle();
        assertTrue(inDrawer(activity) instanceof SubmenuFragment);
        RecyclerView regions = activity.findViewById(R.id.submenu_recycler_view);
        // The star of the submenu row at position 1 is tapped. Then two back taps follow: the
        // first leaves the submenu and the second leaves the menu, after which the drawer must be
        // closed.
        regions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_star).performClick();
        click(activity, R.id.drawer_back_button);
        click(activity, R.id.drawer_back_button);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The region tab reloads asynchronously, so the test polls for up to ten seconds. It stops
        // when the set of placemarks of the regional feed is exactly the single place FÜRTH.
        TestApp.idleUntil(() -> regionalPlaces().equals(Collections.singleton("FÜRTH")), 10000);
    }

    /**
     * Collects the distinct placemarks of the articles in the "regional" entry of the init state.
     * A set with a single element means the feed holds articles of that one place only.
     */
    private static Set<String> regionalPlaces() {
        Set<String> places = new HashSet<>();
        for (Article article : ((Feed) App.getInstance().getInitState().getEntry("regional").getData()).getArticles()) {
            places.add(article.getPlacemark());
        }
        return places;
    }

    @Test
    public void searchOpensTheSearchPageForTheQuery() throws Exception {
        MainActivity activity = openMenu();
        EditText input = activity.findViewById(R.id.search_input);
        input.setText("Kirchweih");
        // The query is submitted by sending IME_ACTION_SEARCH to the input. The result is a
        // full-screen ArticleFragment whose URL is web/search with q set to the query.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertTrue(fullScreen(activity) instanceof ArticleFragment);
        assertEquals(server.baseUrl() + "web/search?q=Kirchweih", url(activity));

        back(activity);
        click(activity, R.id.open_menu);
        // The second query checks the encoding. Spaces become %20, ü becomes its UTF-8 bytes
        // %C3%BC and the ampersand becomes %26, so "& Markt" stays inside q instead of starting a
        // new parameter.
        input.setText("Kirchweih Fürth & Markt");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(server.baseUrl() + "web/search?q=Kirchweih%20F%C3%BCrth%20%26%20Markt", url(activity));
    }

    @Test
    public void menuLinksAndFaqOpenFullScreen() throws Exception {
        MainActivity activity = openMenu();
        RecyclerView links = activity.findViewById(R.id.services_recycler_view);
        // The services list must hold exactly two links. The one at position 1 opens the help page
        // with the app=1 parameter.
        assertEquals(2, links.getAdapter().getItemCount());
        links.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(server.baseUrl() + "web/help.html?app=1", url(activity));

        back(activity);
        // Back left the help page, so the menu is opened again before the FAQ button is tapped.
        click(activity, R.id.open_menu);
        click(activity, R.id.faq_button);
        assertEquals(server.baseUrl() + "web/faq.html", url(activity));
    }

    @Test
    public void draggingACategoryMovesItsTabAndTheOrderIsSaved() throws Exception {
        MainActivity activity = openMenu();
        RecyclerView list = activity.findViewById(R.id.menu_recycler_view);
        // Drags the menu row at position 1 downward with hand-made touch events. A DOWN goes at
        // the row's centre, then four MOVEs each a third of a row height further, then an UP. For
        // a row 120 px high, the pointer ends 160 px below its start, one and a third rows down.
        View row = list.getChildAt(1);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // All events share the down time t. Their event times step 20 ms apart, so the gesture
        // ends at t + 100.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * i / 3f, 0));
            // Idling after each MOVE lets the list's touch handling run between events, as it
            // would on a device.
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + row.getHeight() * 4 / 3f, 0));
        idle();

        // After the drop, "entdecken" sits at index 1 of the categories and the saved position of
        // "regional" is 2. The bottom bar's second tab reads "Entdecken", so the new order reached
        // the model, the preferences and the tab bar.
        assertEquals("entdecken", InfApp.getInstance().getNewsCategories().getCategories().get(1).getId());
        // The default of -1 makes a missing saved position fail the assertion.
        assertEquals(2, App.getInstance().getPreferences("PREFS_SAVED_POSITIONS").getInt("regional", -1));
        RecyclerView bottomBar = activity.findViewById(R.id.bottom_category_recycler_view);
        assertEquals("Entdecken", ((TextView) bottomBar.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.bottom_category_title)).getText().toString());
    }

    @Test
    public void helpAndFeedbackWritesAMailToTheFeedbackAddress() throws Exception {
        MainActivity activity = openMenu();
        click(activity, R.id.help_and_feedback_button);
        // The mail intent is started asynchronously, so the test waits up to five seconds before
        // taking it.
        TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail is a SENDTO intent. Its first EXTRA_EMAIL recipient must be the feedback
        // address, and its body must contain the app's version text.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("leserservice@regionalnews.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("3.3.16"));
    }

    @Test
    public void dataProtectionShowsThePrivacyPageAndTheConsentButtonClosesTheDrawer() throws Exception {
        MainActivity activity = openMenu();
        click(activity, R.id.data_protection_button);
        // The data-protection screen opens inside the drawer, not full screen. The privacy page is
        // its child fragment in web_view_container, and that fragment's ARTICLE_URL names
        // web/privacy.html.
        DataProtectionFragment page = (DataProtectionFragment) inDrawer(activity);
        assertEquals(server.baseUrl() + "web/privacy.html", page.getChildFragmentManager()
                .findFragmentById(R.id.web_view_container).getArguments().getString("ARTICLE_URL"));

        // The cookie-settings button must close the whole drawer.
        click(activity, R.id.cookies_settings_button);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }
}
