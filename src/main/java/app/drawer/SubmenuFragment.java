/*
 * Hosts a SubmenuAdapter for the category whose id arrives in the NEWS_CATEGORY_ID argument. The
 * id is also written to instance state, and onCreateView reads it back when the arguments gave
 * none. Feeds are loaded in onResume when startup data exists, and again when evAppInitDone
 * arrives.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.InfApp;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import app.feed.CategoryConfig;

import de.inFrankenNews.news.R;

public class SubmenuFragment extends BaseFragment implements EventListener {

    private CategoryConfig mNewsCategory;
    private SubmenuAdapter mAdapter;
    private String mNewsCategoryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mNewsCategoryId = getArguments().getString("NEWS_CATEGORY_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submenu, container, false);
        // The argument wins; the saved value is used only when onCreate found no id.
        if (savedInstanceState != null && mNewsCategoryId == null){
            mNewsCategoryId = savedInstanceState.getString("NEWS_CATEGORY_ID");
        }
        RecyclerView recyclerView = view.findViewById(R.id.submenu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(App.getInstance()));
        // The adapter receives the id as known at view creation, and each holder keeps it for the
        // events it posts.
        recyclerView.setAdapter(mAdapter = new SubmenuAdapter(getActivity(), mNewsCategoryId));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("evAppInitDone", this);
        // The category is looked up only once category data exists; the adapter then shows its
        // feeds, or no rows if getFeedsOrNull gives null.
        if(App.getInstance().getInitState() != null && InfApp.getInstance().getNewsCategories() != null){
            mNewsCategory = InfApp.getInstance().getNewsCategories().findCategoryById(mNewsCategoryId);
            mAdapter.setItems(mNewsCategory.getFeedsOrNull());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("NEWS_CATEGORY_ID", mNewsCategoryId);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if(!canHandleUIEvent()){
            return false;
        }
        // Reloads only for evAppInitDone with a known id and loaded categories; any other event
        // returns false.
        if(event.equals("evAppInitDone") && mNewsCategoryId != null && InfApp.getInstance().getNewsCategories() != null) {
            mNewsCategory = InfApp.getInstance().getNewsCategories().findCategoryById(mNewsCategoryId);
            mAdapter.setItems(mNewsCategory.getFeedsOrNull());
            return true;
        }
        return false;
    }
}
