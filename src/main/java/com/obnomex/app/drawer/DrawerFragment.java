/*
 * Hosts the drawer's menu screens in a child fragment manager, swapping them inside the menu
 * container and tracking them on that manager's back stack. Navigation comes from the settings
 * button, the back button and FRAGMENT_IN_DRAWER_CHANGED events, and all of it goes through
 * showFragment; each back-stack change then updates which header controls are visible. While
 * onboarding runs, back actions close the drawer and post a mode change instead of navigating. On
 * opening, the drawer records each tab's selected-feed URL from preferences; on closing, it
 * recomputes those URLs, clears the back stack and refreshes every tab feed whose URL changed.
 * onCreateView must run before the other callbacks, because it assigns the fragment manager and
 * header views they use.
 */
package com.obnomex.app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.model.Feed;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import de.inFrankenNews.news.R;

import java.util.HashMap;
import java.util.Map;

import prompts.HowToManager;

import app.drawer.BuyAboFragment;
import app.drawer.MenuFragment;
import app.drawer.RedeemCouponFragment;
import app.drawer.SettingsFragment;
import app.drawer.UserAccountFragment;

/**
 * Fragment that essentially wraps around several Menu Fragments
 * */
public class DrawerFragment extends BaseFragment implements DrawerLayout.DrawerListener, EventListener, View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Same id as the container that showFragment replaces into; onBackStackChanged uses it to find
     * the fragment now on screen.
     */
    public static final int L_MENU_CONTAINER = R.id.menu_container;

    /**
     * Set from the sixth element of a FRAGMENT_IN_DRAWER_CHANGED payload and applied at each later
     * back-stack change until onDrawerClosed resets it.
     */
    private boolean mForceHideSettingsButton = false;
    private TextView mAdditionalTitle;
    private TextView mSettingsButton;
    private FragmentManager mFragmentManager;
    /**
     * Per-tab snapshot of the selected-feed URL, keyed like InfApp.tabIdMap, filled in
     * onDrawerOpened and compared in onDrawerClosed; absent preference keys are stored as "none".
     */
    private Map<String,String> tmpParentsUrls = new HashMap<>();

    // HELPER
    private void clearBackStack() {
        // Pops synchronously one entry per pass, so the count falls each time and the loop ends
        // with an empty stack, leaving only the root menu.
        while (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStackImmediate();
        }
    }

    private MainActivity getMainActivity() {
        // Returns null when another activity hosts this fragment, which is why every caller checks
        // for null first.
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }

        return null;
    }

    /**
     * Returns true only when onboarding is active and the drawer was closed with
     * DRAWER_MODE_CHANGED posted as 1; callers then skip their normal back handling.
     */
    private boolean hideAndLockDrawer() {

        if (onBoardingStarted() && getMainActivity() != null) {
            getMainActivity().closeDrawer();
            EventPoster.post("DRAWER_MODE_CHANGED", 1);
            return true;
        }

        return false;
    }

    /**
     * The settings button is hidden on settings, account, subscription and coupon screens, matched
     * either by class or by the tags "userProfileFragment" and "loginFragment".
     */
    private boolean hideSettingsButton(Fragment f) {
        return f instanceof SettingsFragment || f instanceof UserAccountFragment
                || f instanceof BuyAboFragment
                || f instanceof RedeemCouponFragment
                || "userProfileFragment".equals(f.getTag())
                || "loginFragment".equals(f.getTag());
    }

    // return true if the entry below the top of the back stack has the given name
    private boolean lastInBackStack(String s) {
        // Example: with entry names [A, B] and B on top, lastInBackStack("A") is true. With one
        // entry or none it is false, because the root menu below is never added to the stack.
        if (mFragmentManager.getBackStackEntryCount() > 1) {
            String x = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 2).getName();
            return (s.equals(x));
        }
        return false;
    }

    private boolean onBoardingStarted() {
        return getMainActivity() != null && getMainActivity().onBoardingStarted();
    }


    // DECIDE WHICH FRAGMENT TO DISPLAY
    private void showFragment(final Fragment frag, final boolean animated, final boolean addToBackStack,
                              String FRAGMENT_TAG, final boolean backAnimation) {

        final FragmentManager fm = mFragmentManager;
        FragmentTransaction ft;

        String mFragmentTag;

        // auto-generated fragment tag
        if (FRAGMENT_TAG == null) {
            // Without an explicit tag, the simple class name (for example "SettingsFragment")
            // serves as both the fragment tag and the back-stack entry name.
            mFragmentTag = frag.getClass().getSimpleName();
        } else {
            mFragmentTag = FRAGMENT_TAG;
        }

        // Fragment already added
        if (lastInBackStack(mFragmentTag) && getActivity() != null) {
            getActivity().onBackPressed();
            return;
        }

        // Update fragment
        ft = fm.beginTransaction();
        if (animated) {
            // With backAnimation set, both forward animations are blank. The pop pair (enter from
            // left, exit to right) applies in either case when this entry is popped later.
            ft.setCustomAnimations(
                    backAnimation ? R.anim.blank : R.anim.enter_from_right,
                    !backAnimation ? R.anim.exit_to_left : R.anim.blank,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right);
        }

        if (addToBackStack) {
            // The tag becomes the entry name, and lastInBackStack compares against that name.
            ft.addToBackStack(String.valueOf(mFragmentTag));
        }

        // replace keeps exactly one fragment in the container, which is the fragment
        // onBackStackChanged inspects. commit is asynchronous, so the back-stack listener runs
        // only after this method returns.
        ft.replace(R.id.menu_container, frag, mFragmentTag);
        ft.commit();
    }


    @Override
    public boolean handleBackPressed() {
        App.getInstance().notifyUserInteraction();

        // The onboarding check comes first; when it closes the drawer, false is returned so the
        // press is not reported as consumed. Otherwise one drawer screen is popped, or at the root
        // a CLOSE_DRAWER event is posted, and the press counts as handled.
        if (!hideAndLockDrawer()) {
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStack();
            } else {
                EventPoster.post("CLOSE_DRAWER", DrawerFragment.this);
            }
        } else {
            return false;
        }

        return true;
    }


    // LIFECYCLE
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the root menu without animation and without a back-stack entry, so a back press at
        // the root reaches the CLOSE_DRAWER branch.
        showFragment(new MenuFragment(), false, false, null, false);
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and pop, so the header state always follows the fragment currently
        // in the container.
        Fragment f = mFragmentManager.findFragmentById(L_MENU_CONTAINER);

        final boolean showSettings = f instanceof SettingsFragment;
        final boolean showAddress = f instanceof UserAccountFragment;
        // The extra title appears only on the user-account screen; INVISIBLE keeps its layout
        // space reserved.
        mAdditionalTitle.setVisibility(showAddress ? View.VISIBLE : View.INVISIBLE);
        mSettingsButton.setVisibility(hideSettingsButton(f) || mForceHideSettingsButton
                ? View.INVISIBLE : View.VISIBLE);
        // Clicks are disabled while settings is showing, so the button cannot push a second
        // settings screen.
        mSettingsButton.setClickable(!showSettings);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.drawer_back_button) {
            // During onboarding the back button only closes the drawer; otherwise the press goes
            // to the current activity's back handling.
            if (!hideAndLockDrawer())
                App.getInstance().getCurrentActivity().onBackPressed();
        } else if (id == R.id.settings_button) {
            // Opens settings animated and with a back-stack entry named "SettingsFragment".
            showFragment(new SettingsFragment(), true, true, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer,
                container, false);

        // Find Views
        mFragmentManager = getChildFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);

        mAdditionalTitle = v.findViewById(R.id.additional_title);

        mSettingsButton = v.findViewById(R.id.settings_button);
        mSettingsButton.setOnClickListener(this);

        v.findViewById(R.id.drawer_back_button).setOnClickListener(this);

        // Start
        showFragment(new MenuFragment(), false, false, null, false);

        return v;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Clears the forced hide so the next opening does not inherit it.
        mForceHideSettingsButton = false;

        // Recomputes the per-category feed URLs from the current subscriptions before they are
        // compared with the opening snapshot below.
        Feed.updateSelectedFeedUrls();

        // When a full-screen fragment is present in the activity, DRAWER_MODE_CHANGED is posted
        // with 1, the same value used when onboarding closes the drawer.
        if (getActivity() != null && getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.full_screen_container) != null) {
            EventPoster.post("DRAWER_MODE_CHANGED", 1);
        }
        // Returns the drawer to its root menu for the next opening.
        clearBackStack();

        mSettingsButton.setVisibility(View.VISIBLE);
        mSettingsButton.setClickable(true);

        // Each tab whose stored URL differs from the snapshot has its feed fetched from the init
        // state and refreshed. A key that updateSelectedFeedUrls wrote as null is removed and
        // reads back as "none", so subscribing a tab's first sub-feed turns "none" into a URL and
        // triggers a reload.
        for (Map.Entry<String, Integer> pair : InfApp.tabIdMap.entrySet()) {
            String currentParentUrl = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").getString(pair.getKey(), "none");

            if (!currentParentUrl.equals(tmpParentsUrls.get(pair.getKey()))) {
                Feed feed = (Feed) App.getInstance().getInitState().getEntry(pair.getKey()).getData();
                P4pInitPolicy policy = (P4pInitPolicy) App.getInstance().getInitPolicy();
                policy.refreshFeed(feed);
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Taken before anything can be changed inside the drawer, so onDrawerClosed can tell
        // exactly which tabs changed.
        for (Map.Entry<String, Integer> pair : InfApp.tabIdMap.entrySet()) {
            String currentParentUrl = App.getInstance().getPreferences("PREFS_SELECTED_FEEDS_URLS_NEW").getString(pair.getKey(), "none");
            tmpParentsUrls.put(pair.getKey(), currentParentUrl);
        }

        // The font-size how-to step is applied only when onboarding is not running.
        if (!onBoardingStarted()) {
            HowToManager.applyHowToStep("FONTSIZE_CHANGE_MENU");
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to FRAGMENT_IN_DRAWER_CHANGED, which uiEvent handles.
        EventPoster.register("FRAGMENT_IN_DRAWER_CHANGED", this);

    }

    @Override
    public boolean uiEvent(String type, Object o) {
        // Events are not consumed when canHandleUIEvent refuses them.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (type.equals("FRAGMENT_IN_DRAWER_CHANGED")) {
            // The payload is [fragment, animated, addToBackStack, tag or null, optional
            // backAnimation, optional force-hide flag], and missing optional entries count as
            // false. For example, a four-element array shows the fragment with the normal forward
            // animation and clears the forced hide.
            Object[] o2 = (Object[]) o;

            boolean backAnimation = o2.length >= 5 && (boolean) o2[4];

            mForceHideSettingsButton = o2.length >= 6 && (boolean) o2[5];
            showFragment((Fragment) o2[0], (boolean) o2[1], (boolean) o2[2], (String) o2[3], backAnimation);

            return true;
        }

        return false;
    }

}
