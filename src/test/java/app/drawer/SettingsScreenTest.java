/*
 * Checks the settings screen reached from the drawer. It covers the sizes of its lists, how a tap
 * on a push row stores the user's subscription, and what a push row does when the system has
 * notifications off. It also checks the account, imprint and licence screens. Each test gets there
 * through openSettings, which opens the drawer and then its settings button.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.uilib.PushPermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.inFrankenNews.news.R;
import testutil.AppScreens;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends AppScreens {

    private static MainActivity openSettings() throws InterruptedException {
        MainActivity activity = start(false);
        click(activity, R.id.open_menu);
        click(activity, R.id.settings_button);
        return activity;
    }

    @Test
    public void settingsListCategoriesAndPushSwitches() throws Exception {
        MainActivity activity = openSettings();
        // The screen must show five personalisation rows and three news-push rows.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.personalization_recycler_view)).getAdapter().getItemCount());
        RecyclerView pushes = activity.findViewById(R.id.news_push_recycler_view);
        assertEquals(3, pushes.getAdapter().getItemCount());

        // "Sport" is a channel for everyone: a tap on its row switches it.
        RecyclerView.ViewHolder sport = pushes.findViewHolderForAdapterPosition(2);
        // The switch state is read before the tap, so the test works whichever default the channel
        // has. The tap on the row must store the opposite value under push_sport in
        // PREFS_SUBSCRIBED_BY_USER. Using wasOn as the default makes a missing key fail the
        // assertion.
        boolean wasOn = ((SwitchCompat) sport.itemView.findViewById(R.id.news_push_switch)).isChecked();
        sport.itemView.performClick();
        assertEquals(!wasOn, App.getInstance().getPreferences("PREFS_SUBSCRIBED_BY_USER").getBoolean("push_sport", wasOn));

        click(activity, R.id.my_account_button);
        assertTrue(inDrawer(activity) instanceof UserAccountFragment);
    }

    @Test
    public void withNotificationsOffAPushRowAsksForThePermission() throws Exception {
        // Notifications are switched off in the shadow NotificationManager before the activity
        // starts, so the settings screen is built with them off.
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity activity = openSettings();
        RecyclerView pushes = activity.findViewById(R.id.news_push_recycler_view);
        // With notifications off, the switch of the first push row is disabled. A tap on that row
        // instead adds a PushPermissionDialog to the child fragments of the drawer's fragment.
        assertFalse(pushes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_push_switch).isEnabled());
        pushes.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(inDrawer(activity).getChildFragmentManager().findFragmentByTag(PushPermissionDialog.TAG) != null);
    }

    @Test
    public void theImprintSlidesInAndLicencesShowTheirTexts() throws Exception {
        MainActivity activity = openSettings();
        click(activity, R.id.imprint_button);
        // The imprint opens inside the drawer with web/imprint.html as its ARTICLE_URL. The back
        // button returns to settings before the licences are opened.
        assertEquals(server.baseUrl() + "web/imprint.html", inDrawer(activity).getArguments().getString("ARTICLE_URL"));
        click(activity, R.id.drawer_back_button);

        click(activity, R.id.licenses_button);
        // The licences open in the latest dialog. Its expandable list must have six groups, and
        // the first child of the first group must contain the text of the Apache License.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView list = dialog.findViewById(R.id.licencesDialogListView);
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        // getChildView is called straight on the adapter with no view to reuse, so the adapter
        // builds a fresh view without the list group being expanded.
        TextView text = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertTrue(text.getText().toString().contains("Apache License"));
    }
}
