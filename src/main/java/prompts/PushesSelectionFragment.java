/*
 * Onboarding step that lists the push channel switches through a NewsPushAdapter and asks for the
 * notification permission when its view is created. Next posts ON_BOARDING_FINISHED, and Back
 * defers to the activity's back handling. The list is filled in onResume if app initialization has
 * already finished, or later when the evAppInitDone event arrives.
 */
package prompts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawer.NewsPushAdapter;

import com.obnomex.app.InfApp;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.uilib.UiHelper;

import de.inFrankenNews.news.R;

public class PushesSelectionFragment extends BaseFragment implements EventListener, View.OnClickListener {

    private RecyclerView mRecyclerView;
    private NewsPushAdapter mAdapter;
    private TextView mNextButton;
    private ImageView mBackButton;

    @Override
    public void onClick(View view) {
        if (view == mNextButton) {
            EventPoster.post("ON_BOARDING_FINISHED", this);
        } else if (view == mBackButton) {
            App.getInstance().getCurrentActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pushes_selection, container, false);
        mRecyclerView = view.findViewById(R.id.pushes_selection_recycler_view);
        mAdapter = new NewsPushAdapter(getActivity(), getChildFragmentManager());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(App.getInstance().getCurrentActivity()));
        mRecyclerView.setAdapter(mAdapter);

        mBackButton = view.findViewById(R.id.on_boarding_back_button);
        mBackButton.setOnClickListener(this);

        mNextButton = view.findViewById(R.id.on_boarding_next_button);
        mNextButton.setOnClickListener(this);

        // The permission request runs on every view creation, including when the user comes back
        // to this step.
        App.getInstance().getNotificationConfig().requestPermission(requireActivity());
        UiHelper.refresh();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("evAppInitDone", this);
        // Both the init state and the push switches must exist. This path uses getSwitches, while
        // the event path below uses getAllSwitches.
        if (App.getInstance().getInitState() != null && InfApp.getInstance().getPushSwitches() != null) {
            mAdapter.setItems(InfApp.getInstance().getPushSwitches().getSwitches());
        }
    }

    @Override
    public boolean uiEvent(String key, Object msg) {

        // When canHandleUIEvent is false, the event is reported as unhandled.
        if(!canHandleUIEvent())
            return false;

        boolean handled = false;

        if (key.equals("evAppInitDone")) {
            if (InfApp.getInstance().getPushSwitches() != null) {
                mAdapter.setItems(InfApp.getInstance().getPushSwitches().getAllSwitches());
            }
            // The event counts as handled even when no switches are available yet.
            handled = true;
        }

        return handled;
    }
}
