/*
 * Drawer account screen that shows a logged-in or a logged-out section, depending on whether a
 * local subscription login exists. The offer button is shown or hidden by hasAboAccess. Login,
 * register, profile and subscription-settings URLs come from the loaded startup settings, with the
 * sentinel "missing" or a default store page when there is none. Clicks open pages inside the
 * drawer through FRAGMENT_IN_DRAWER_CHANGED, full-screen through a fragment transaction, or in
 * another app through an ACTION_VIEW intent. setupSections rebuilds the visible state on creation,
 * after logout and on the external subscription check event.
 */
package app.drawer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.InfApp;
import com.obnomex.app.SsoAccessCheck;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessItemList;

import callbacks.GenericListCallback;

import de.inFrankenNews.news.R;

import java.util.Date;

public class UserAccountFragment extends BaseFragment implements View.OnClickListener, EventListener {

    /**
     * Used when the session is not loaded yet or the config has no subSettingsUrl.
     */
    private static final String DEFAULT_SUBSCRIPTION_SETTINGS_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * Keys into the startup settings object, one for each configurable URL.
     */
    private static final String K_USER_PROFILE_URL = "accountUrl";
    private static final String K_REGISTER_URL = "registerUrl";
    private static final String K_SUBSCRIPTION_SETTINGS_URL = "subSettingsUrl";
    public static final String K_LOGIN_URL = "loginUrl";
    /**
     * Login of the first local subscription, or empty when none exists; appended to the profile
     * URL.
     */
    private String mUserName;
    /**
     * Set by setupSections and true exactly when a local subscription exists.
     */
    private boolean mUserLoggedIn = false;

    private ViewGroup mLoggedInSection;
    private ViewGroup mLoggedOutSection;
    private TextView mLoginButton;
    private TextView mHelpButton;
    private TextView mFaqButton;
    private TextView mRegisterButton;
    private TextView mUserProfileButton;
    private TextView mLogoutButton;
    private TextView mShowOfferButton;
    private TextView mRestorePurchasesButton;
    private TextView mRedeemCouponButton;
    private TextView mSubscriptionSettingsBtn;
    private TextView mBuyAboDescription;

    /**
     * Returns the sentinel "missing" when there is no loaded session or no loginUrl. Callers compare
     * against it before opening anything.
     */
    public static String getLoginUrl() {
        if (App.getInstance().getInitState() == null) {
            return "missing";
        }
        return App.getInstance().getInitState().getDataStore().getSettings().optString(K_LOGIN_URL, "missing");
    }

    /**
     * Appends the user name to the configured base URL: base B and login L give B followed by L.
     * The "missing" sentinel is returned unchanged so callers can still compare against it.
     */
    private String getProfileUrl() {
        if (App.getInstance().getInitState() == null) {
            return "missing";
        }
        String url = App.getInstance().getInitState().getDataStore().getSettings().optString(K_USER_PROFILE_URL, "missing");

        if (url.equals("missing")) {
            return "missing";
        } else {
            return url + mUserName;
        }
    }

    private String getRegisterUrl() {
        if (App.getInstance().getInitState() == null) {
            return "missing";
        }
        return App.getInstance().getInitState().getDataStore().getSettings().optString(K_REGISTER_URL, "missing");
    }

    /**
     * Falls back to the default store page instead of "missing", so the settings button has a
     * target even before startup data loads.
     */
    private String getSubscriptionSettingsUrl() {
        if (App.getInstance().getInitState() == null) {
            return DEFAULT_SUBSCRIPTION_SETTINGS_URL;
        }
        return App.getInstance().getInitState().getDataStore().getSettings().optString(K_SUBSCRIPTION_SETTINGS_URL, DEFAULT_SUBSCRIPTION_SETTINGS_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_account, container, false);

        mLoggedInSection = view.findViewById(R.id.logged_in_section);
        mLoggedOutSection = view.findViewById(R.id.logged_out_section);
        mLoginButton = view.findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = view.findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(this);
        mUserProfileButton = view.findViewById(R.id.user_profile_button);
        mUserProfileButton.setOnClickListener(this);
        mLogoutButton = view.findViewById(R.id.logout_button);
        mLogoutButton.setOnClickListener(this);
        mShowOfferButton = view.findViewById(R.id.show_offer_button);
        mShowOfferButton.setOnClickListener(this);
        mRestorePurchasesButton = view.findViewById(R.id.restore_purchases_button);
        mRestorePurchasesButton.setOnClickListener(this);
        mRedeemCouponButton = view.findViewById(R.id.redeem_code_button);
        mRedeemCouponButton.setOnClickListener(this);
        mSubscriptionSettingsBtn = view.findViewById(R.id.subscription_settings_button);
        mSubscriptionSettingsBtn.setOnClickListener(this);
        mHelpButton = view.findViewById(R.id.help_and_feedback_button);
        mHelpButton.setOnClickListener(this);
        mFaqButton = view.findViewById(R.id.faq_button);
        mFaqButton.setOnClickListener(this);
        mBuyAboDescription = view.findViewById(R.id.buy_abo_description);

        setupSections();

        return view;
    }

    private void setupSections() {
        // Logged in here means a first local subscription exists; its login becomes mUserName.
        SsoAccessCheck ac = InfApp.getInstance().findFirstLocalAbo();
        mUserLoggedIn = ac != null;
        mUserName = ac == null ? "" : ac.getLogin();
        mLoggedInSection.setVisibility(mUserLoggedIn ? View.VISIBLE : View.GONE);
        mLoggedOutSection.setVisibility(mUserLoggedIn ? View.GONE : View.VISIBLE);

        // The description text and the offer button both follow hasAboAccess: with access, the
        // offer button is hidden.
        mBuyAboDescription.setText(getString(hasAboAccess() ? R.string.has_abo_description : R.string.buy_abo_description));
        mShowOfferButton.setVisibility(hasAboAccess() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the external check event is registered on resume; the restore event is registered
        // when its button is clicked.
        EventPoster.register("evExternalAboCheckStatusValid", this);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if (!canHandleUIEvent()) {
            return false;
        }
        if (event.equals("evRestorePurchasesDone")) {
            // The dialog is chosen by how many access items exist after the restore: zero gives
            // the not-found message, one or more the done message.
            int count = App.getInstance().getAccessPolicy().getAccessModel().getItems().size();
            App.getInstance().getStatsPolicy()
                    .createDialogFromResource(count > 0 ? R.string.restore_purchases_done : R.string.restore_purchases_not_found)
                    .setPositiveButton(R.string.ok, null)
                    .show2();
            return true;
        } else if (event.equals("evExternalAboCheckStatusValid")) {
            setupSections();
            return true;
        }
        return false;
    }

    // Access is granted either by an authenticated login or by an active subscription purchase.
    private boolean hasAboAccess() {
        boolean authenticated = false;
        // Login access needs the first local subscription to be authenticated, not only present.
        if (InfApp.getInstance().findFirstLocalAbo() != null && InfApp.getInstance().findFirstLocalAbo().isAuthenticated()) {
            authenticated = true;
        }
        boolean abo = false;
        Date d = App.getInstance().getCurrentDate();
        AccessItemList al = App.getInstance().getAccessPolicy().getAccessModel();
        // The purchase check is skipped when the current date or the access model is unavailable,
        // leaving abo false.
        if (d != null && al != null) {
            for (AccessItem ai : al.getItems()) {
                // Looks for an item with the fixed subscription product id that is active on the
                // current date; the first match ends the loop.
                if (ai.getProductId().equals("de.infranken.abo") && ai.isActiveOn(d)) {
                    abo = true;
                    break;
                }
            }
        }
        return authenticated || abo;
    }

    private void openUrlFullscreen(String url) {
        Fragment fragment = ArticleFragment.newInstance(url, false, false);
        // The drawer is closed and its mode changed before the full-screen container is replaced;
        // the back stack entry lets Back return.
        EventPoster.post("CLOSE_DRAWER", null);
        EventPoster.post("DRAWER_MODE_CHANGED", 1);
        App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment).addToBackStack(null).commit();
    }

    private void openUrlSliding(String url, String loginFragment) {
        Fragment fragment = ArticleFragment.newInstance(url, true, false);
        // The fourth array element names the target page given by the caller, such as
        // loginFragment or userProfileFragment.
        EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, loginFragment});
    }

    private void logout() {
        // Logs out the local subscription, then removes and flushes all WebView cookies, so
        // embedded pages lose their session as well.
        InfApp.getInstance().findFirstLocalAbo().logout();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // setupSections then shows the logged-out section, and GenericListCallback notifies its
        // listeners of the change.
        setupSections();
        GenericListCallback.INSTANCE.notifyChanged();
    }

    private void openSubscriptionSettingsView() {
        String url = getSubscriptionSettingsUrl();
        openExternalBrowser(url);
    }

    private void openExternalBrowser(String url) {
        try {
            // Any failure to start the activity, such as no app handling the URL, is caught and
            // only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mHelpButton) {
            MenuFragment.sendFeedback();
        } else if (view == mFaqButton) {
            MenuFragment.openFaqUrl();
        } else if (view == mRegisterButton) {
            // Each URL action runs only when its getter does not return the "missing" sentinel.
            if (!getRegisterUrl().equals("missing")) {
                openUrlFullscreen(getRegisterUrl());
            }
        } else if (view == mLoginButton) {
            if (!getLoginUrl().equals("missing")) {
                openUrlSliding(getLoginUrl(), "loginFragment");
            }
        } else if (view == mLogoutButton) {
            logout();
        } else if (view == mUserProfileButton) {
            if (!getProfileUrl().equals("missing")) {
                openUrlSliding(getProfileUrl(), "userProfileFragment");
            }
        } else if (view == mShowOfferButton) {
            Fragment fragment = new BuyAboFragment();
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, null});
        } else if (view == mRestorePurchasesButton) {
            // Registers for the restore result just before starting the restore, so the result
            // dialog follows a restore started from this button.
            EventPoster.register("evRestorePurchasesDone", this);
            App.getInstance().getAccessPolicy().restorePurchases();
        } else if (view == mRedeemCouponButton) {
            Fragment fragment = new RedeemCouponFragment();
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, null});
        } else if (view == mSubscriptionSettingsBtn) {
            openSubscriptionSettingsView();
        }
    }
}
