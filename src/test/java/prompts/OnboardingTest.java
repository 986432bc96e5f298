/*
 * Drives MainActivity through its onboarding via AppScreens, which starts the app with the
 * first-start flag set or cleared and idles the main looper after each click. The first test walks
 * a first start from the locked drawer through region and push-topic selection to the menu tip;
 * the second shows that a later start with notifications off and the check flag set brings the
 * region selection back.
 */
package prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.inFrankenNews.news.R;
import testutil.AppScreens;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppScreens {

    @Test
    public void theFirstStartAsksForRegionsThenPushTopicsThenShowsTheMenuTip() throws Exception {
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(fullScreen(activity) instanceof RegionsSelectionFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        RecyclerView regions = activity.findViewById(R.id.regions_selection_recycler_view);
        assertEquals(2, regions.getAdapter().getItemCount());
        // Stars the second of the two regions; the subscriptions checked below show it is
        // push_fuerth's.
        regions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_star).performClick();
        click(activity, R.id.on_boarding_next_button);

        // Only the starred region is subscribed; the other topics of the menu are off.
        assertTrue(InfApp.getInstance().getPushPolicy().getChannel("push_fuerth").isSubscribed());
        assertFalse(InfApp.getInstance().getPushPolicy().getChannel("push_nuernberg").isSubscribed());
        assertTrue(fullScreen(activity) instanceof PushesSelectionFragment);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.pushes_selection_recycler_view)).getAdapter().getItemCount());

        click(activity, R.id.on_boarding_next_button);
        // The default true makes this fail unless the flag was stored as false.
        assertFalse(App.getInstance().getDefaultPreferences().getBoolean(MainActivity.K_FIRST_APP_START, true));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // Two idle passes, a second of looper time in all, come before the tip is expected.
        idle();
        idle();
        assertTrue(fullScreen(activity) instanceof HowToFragment);
        assertTrue(HowToManager.isHowToShown("MENU_AND_REGIONEN"));
    }

    @Test
    public void aLaterStartWithNotificationsOffShowsTheOnboardingOnceMore() throws Exception {
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // start() keeps a value the test stored, so the one-time check stays on for this start.
        App.getInstance().getDefaultPreferences().edit().putBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES, true).commit();
        MainActivity activity = start(false);
        assertTrue(fullScreen(activity) instanceof RegionsSelectionFragment);
        // Read with default true, so this passes only if the check stored false after running.
        assertFalse(App.getInstance().getDefaultPreferences().getBoolean(MainActivity.K_CHECK_FOR_DISABLED_PUSHES, true));
    }
}
