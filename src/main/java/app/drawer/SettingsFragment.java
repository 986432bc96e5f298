/*
 * Drawer settings screen that fills two lists, news categories and push switches, from app-wide
 * data. It also lets the user step a stored font-size percentage and opens account, imprint, terms
 * and licence screens. The lists are filled in onResume when startup data is already present,
 * otherwise when the evAppInitDone event arrives, which onResume registers for. Font size lives in
 * the default shared preferences under K_FONT_SIZE, and each click updates both the stored value
 * and the label. Screens that open inside the drawer are handed over as a
 * FRAGMENT_IN_DRAWER_CHANGED event, not committed here.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.InfApp;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.util.LicencesDialog;

import de.inFrankenNews.news.R;

public class SettingsFragment extends BaseFragment implements EventListener, View.OnClickListener {

    /**
     * Preference key holding the font size as a percentage; every read in this class defaults to
     * 100 when it is unset.
     */
    public static final String K_FONT_SIZE = "FONT_SIZE";

    private TextView mUserAccountButton;
    private CategoryMenuAdapter mPersonalizationAdapter;
    private NewsPushAdapter mNewsPushAdapter;
    private RecyclerView mPersonalizationRecyclerView;
    private RecyclerView mNewsPushRecyclerView;
    private TextView mFontIncreaseButton;
    private TextView mFontDecreaseButton;
    private TextView mImprintButton;
    private TextView mTermsOfUseButton;
    private TextView mLicensesButton;
    private TextView mFontSizeTextView;
    private String mFontSizeString;
    /**
     * Last font size read from preferences; each size click reads it again before stepping, so
     * changes made elsewhere are not overwritten.
     */
    private int mActualSizeFont;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mPersonalizationRecyclerView = view.findViewById(R.id.personalization_recycler_view);
        mPersonalizationRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no items; rows appear only after setItems in onResume or uiEvent.
        mPersonalizationAdapter = new CategoryMenuAdapter(getActivity(), null);
        mPersonalizationRecyclerView.setAdapter(mPersonalizationAdapter);

        mUserAccountButton = view.findViewById(R.id.my_account_button);
        mUserAccountButton.setOnClickListener(this);

        mNewsPushRecyclerView = view.findViewById(R.id.news_push_recycler_view);
        mNewsPushRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNewsPushAdapter = new NewsPushAdapter(getActivity(), getChildFragmentManager());
        mNewsPushRecyclerView.setAdapter(mNewsPushAdapter);

        mFontSizeTextView = view.findViewById(R.id.font_size_text);
        // An unset preference gives 100, so on first run the label reads the font_size string
        // followed by ": 100%".
        mActualSizeFont = App.getInstance().getDefaultPreferences().getInt(K_FONT_SIZE,100);
        mFontSizeString = App.getInstance().getResources().getString(R.string.font_size);
        mFontSizeTextView.setText(mFontSizeString+": "+mActualSizeFont+"%");

        mFontIncreaseButton = view.findViewById(R.id.font_upsize);
        mFontIncreaseButton.setOnClickListener(this);

        mFontDecreaseButton = view.findViewById(R.id.font_downsize);
        mFontDecreaseButton.setOnClickListener(this);

        mImprintButton = view.findViewById(R.id.imprint_button);
        mImprintButton.setOnClickListener(this);

        mTermsOfUseButton = view.findViewById(R.id.terms_of_use_button);
        mTermsOfUseButton.setOnClickListener(this);

        mLicensesButton = view.findViewById(R.id.licenses_button);
        mLicensesButton.setOnClickListener(this);

        // Clips the button container to its outline, so its children are drawn inside the
        // background shape.
        view.findViewById(R.id.font_size_buttons_container).setClipToOutline(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume so that a later end of startup still reaches this fragment.
        EventPoster.register("evAppInitDone", this);
        // Startup state, push switches and categories must all be present before either list is
        // filled here; if any is missing, both wait for the event.
        if(App.getInstance().getInitState() != null && InfApp.getInstance().getPushSwitches() != null && InfApp.getInstance().getNewsCategories() != null){
            mPersonalizationAdapter.setItems(InfApp.getInstance().getNewsCategories().getCategories());
            mNewsPushAdapter.setItems(InfApp.getInstance().getPushSwitches().getSwitches());
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // While canHandleUIEvent reports false, events are left unhandled and false is returned.
        if(!canHandleUIEvent()){
            return false;
        }
        if(event.equals("evAppInitDone")){
            // In the event path each list is filled on its own, so one missing source does not
            // block the other.
            if(InfApp.getInstance().getPushSwitches() != null){
                mNewsPushAdapter.setItems(InfApp.getInstance().getPushSwitches().getSwitches());
            }
            if(InfApp.getInstance().getNewsCategories() != null){
                mPersonalizationAdapter.setItems(InfApp.getInstance().getNewsCategories().getCategories());
            }
            return true;
        }
        return false;
    }

    private void openUrlSliding(String url) {
        Fragment fragment = ArticleFragment.newInstance(url, true, false);
        EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, null});
    }

    @Override
    public void onClick(View view) {
        if(view == mFontIncreaseButton){
            mActualSizeFont = App.getInstance().getDefaultPreferences().getInt(K_FONT_SIZE,100);
            // Steps of 10 with a ceiling of 140: stored 130 becomes 140, and at 140 the check 150
            // <= 140 fails, so neither the value nor the label changes.
            if(mActualSizeFont+10<=140){
                App.getInstance().getDefaultPreferences().edit().putInt(K_FONT_SIZE,mActualSizeFont+10).apply();
                // The label uses the computed value instead of reading the preference back after
                // apply.
                mFontSizeTextView.setText(mFontSizeString+": "+(mActualSizeFont+10)+"%");
            }
        }
        else if(view == mFontDecreaseButton){
            mActualSizeFont = App.getInstance().getDefaultPreferences().getInt(K_FONT_SIZE,100);
            // Floor of 60: stored 70 becomes 60, and at 60 the check 50 >= 60 fails, so the value
            // stays.
            if(mActualSizeFont-10>=60){
                App.getInstance().getDefaultPreferences().edit().putInt(K_FONT_SIZE,mActualSizeFont-10).apply();
                mFontSizeTextView.setText(mFontSizeString+": "+(mActualSizeFont-10)+"%");
            }
        } else if(view == mUserAccountButton) {
            Fragment fragment = new UserAccountFragment();
            // The account screen opens inside the drawer through the same event that
            // openUrlSliding uses for pages.
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, null});
        } else if (view == mImprintButton) {
            // Without startup state there are no settings to read the URL from, so the click does
            // nothing.
            if (App.getInstance().getInitState() != null) {
                openUrlSliding(App.getInstance().getInitState().getDataStore().getSettings().optString("imprintUrl"));
            }
        } else if (view == mTermsOfUseButton) {
            if (App.getInstance().getInitState() != null) {
                openUrlSliding(App.getInstance().getInitState().getDataStore().getSettings().optString("termsUrl"));
            }
        } else if (view == mLicensesButton) {
            LicencesDialog.showLicencesDialog(App.getInstance().getCurrentActivity());
        }
    }
}
