/*
 * Shows the privacy page in a child web fragment, with a button that opens the cookie consent
 * settings. The page can only be built after the app's init state exists. If that state is missing
 * when the view is created, the fragment waits for an app-init-done event and tries again. Each
 * attempt adds the child fragment only if the container is still empty.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import ads.ConsentManager;

import de.inFrankenNews.news.R;

public class DataProtectionFragment extends BaseFragment implements EventListener, View.OnClickListener {

    private TextView mCookiesSettingsButton;

    /**
     * Returns null when the fragment is hosted by any other activity, so callers have to check for
     * it.
     */
    private MainActivity getMainActivity() {
        return (getActivity() instanceof MainActivity) ? ((MainActivity) getActivity()) : null;
    }

    private void setupDataProtectionFragment() {

        // Init state is not ready yet; evAppInitDone, registered in onResume, calls this method
        // again later.
        if(App.getInstance().getInitState()==null ){
            return;
        }

        Fragment artF = getChildFragmentManager().findFragmentById(R.id.web_view_container);

        // Stops a second child being added when both onCreateView and the init event reach this
        // point.
        if(artF != null){
            //already here
            return;
        }

        // The page address is read from the "privacyUrl" entry of the settings held in the init
        // state's data store.
        ArticleFragment f = ArticleFragment.newInstance(App.getInstance().getInitState().getDataStore().getSettings().optString("privacyUrl")
                , true, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.web_view_container, f)
                .commit();
    }

    @Override
    public void onClick(View v) {
        if (v == mCookiesSettingsButton) {
            if (getMainActivity() != null) {
                // Closes the drawer before the consent settings open, when the host is
                // MainActivity.
                getMainActivity().closeDrawer();
            }
            // requireActivity throws if the fragment is not attached to an activity.
            ConsentManager.INSTANCE.openSettings(requireActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_protection, container, false);
        mCookiesSettingsButton = view.findViewById(R.id.cookies_settings_button);
        mCookiesSettingsButton.setOnClickListener(this);
        setupDataProtectionFragment();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers each time the fragment resumes, so a late init event still reaches it.
        EventPoster.register("evAppInitDone", this);
    }

    @Override
    public boolean uiEvent(String event,Object payload){

        if(!canHandleUIEvent()){
            return false;
        }

        if(event.equals("evAppInitDone")){
           setupDataProtectionFragment();
            return true;
        }

        return false;
    }

}
