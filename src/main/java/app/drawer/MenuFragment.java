/*
 * Builds the navigation drawer menu: a reorderable list of news categories, a list of web links, a
 * search field, and buttons for in-app messages, help, FAQ and data protection. onCreateView wires
 * the views and adapters. onResume fills them from the app's init state and news categories, or
 * leaves that to the evAppInitDone event when they are not ready; uiEvent repeats the same fill.
 * Search and FAQ open an ArticleFragment in the full-screen container after posting events that
 * close the drawer and switch its mode. The help button runs StorageInfoTask off the main thread,
 * and its onPostExecute passes the storage figures to sendFeedback, which composes the feedback
 * mail.
 */
package app.drawer;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.ArticleFragment;
import com.obnomex.app.InfApp;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.p4p.core.RequestParamProvider;
import com.obnomex.p4p.debug.DebugWelritecFragment;
import com.obnomex.p4p.inappmsg.InappMessageSync;
import com.obnomex.p4p.policies.storage.StorageManager;
import com.obnomex.p4p.ui.messages.InAppMessageDialog;
import com.obnomex.util.FileUtils;
import com.obnomex.util.LicenceTextLoader;

import app.feed.FeedLink;

import de.inFrankenNews.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment listens for its own clicks, keyboard actions, app events and drag starts, so every
 * handler below reacts against the view fields set in onCreateView.
 */
public class MenuFragment extends BaseFragment implements EventListener, OnStartDragListener, View.OnClickListener, TextView.OnEditorActionListener {

    private CategoryMenuAdapter mMenuCategoriesAdapter;
    private ButtonAdapter mWebLinksAdapter;
    private EditText mSearchInput;

    private TextView mLastNotificationButton;
    private TextView mHelpButton;
    private TextView mFaqButton;
    private TextView mDebugWelriTecButton;
    private ImageView mSearchButton;
    private RecyclerView mWebLinksRecyclerView;
    private View mWebLinksDivider;
    private TextView mDataProtectionButton;
    /**
     * Created in onCreateView over the category list; onStartDrag hands view holders to it to
     * begin a drag.
     */
    private ItemTouchHelper mItemTouchHelper;
    
    
    /**
     * Static, so the transaction uses the app's current activity instead of getActivity(). The FAQ
     * page replaces the full-screen container and is added to the back stack, so Back returns to
     * the previous screen.
     */
    public static void openFaqUrl() {
        // Without init state there are no settings to read the URL from, so nothing happens.
        if (App.getInstance().getInitState() == null)
            return;
        ArticleFragment faqFragment = ArticleFragment.newInstance(App.getInstance().getInitState().getDataStore().getSettings().optString("faqUrl"), false, false);
        // The drawer is closed and switched to mode 1 before the transaction; the search path
        // posts the same pair of events.
        EventPoster.post("CLOSE_DRAWER", null);
        EventPoster.post("DRAWER_MODE_CHANGED", 1);
        App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.full_screen_container, faqFragment)
                .addToBackStack(null).commit();
    }
    
    /**
     * Shared by the search button and the keyboard search action. It does nothing on an empty
     * query or when "searchBaseUrl" is absent from config. The query text is URL-encoded and
     * appended to the base URL.
     */
    private void openSearchResults() {
        String query = mSearchInput.getText().toString();
        if (query.isEmpty())
            return;

        App.getInstance().hideKeyboard();
        if (App.getInstance().getInitState() == null)
            return;
        // The "missing" default tells an absent key apart from a present one. The query is
        // URL-encoded before it is appended, e.g. "a b" is added as "a%20b".
        String baseUrl = App.getInstance().getInitState().getDataStore().getSettings().optString("searchBaseUrl", "missing");
        if (baseUrl.equals("missing"))
            return;

        ArticleFragment searchFragment = ArticleFragment.newInstance(baseUrl + Uri.encode(query), false, true);
        EventPoster.post("CLOSE_DRAWER", null);
        EventPoster.post("DRAWER_MODE_CHANGED", 1);

        // The drawer events are already posted at this point, so a detached fragment closes the
        // drawer without opening any results.
        if(getActivity() == null)
            return;
        
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.full_screen_container, searchFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Entry point for the help button: the task gathers storage figures in the background and
     * calls the two-argument overload when it completes.
     */
    public static void sendFeedback() {
        MenuFragment.StorageInfoTask task = new StorageInfoTask();
        task.execute();
    }

    /**
     * Builds an ACTION_SENDTO intent with a mailto: URI, so mail apps handle it; the recipient is
     * the "de" entry of the feedback email config.
     */
    public static void sendFeedback(String usedStorage, String freeSpace) {
        if (App.getInstance().getInitState() == null)
            return;
        
        Resources r = App.getInstance().getResources();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{App.getInstance().getInitState().getDataStore().getFeedbackEmail().optString("de")});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.feedback_subject));
        
        RequestParamProvider reqParam = App.getInstance().getSubscriptionPolicy();
        // The body is concatenated from string resources in a fixed order: an intro, a writing
        // prompt and a header for required data, then app version, platform with OS version,
        // device info, user id, free space, used storage and a closing note.
        String content = r.getString(R.string.feedback_content);
        content += r.getString(R.string.feedback_write_here);
        content += r.getString(R.string.feedback_data_we_need);
        content += r.getString(R.string.feedback_app_version, "3.3.16");
        content += r.getString(R.string.feedback_os_version, reqParam.getPlatform() + " " + reqParam.getOsVersion());
        content += r.getString(R.string.feedback_hardware, reqParam.getDeviceInfo());
        content += r.getString(R.string.feedback_app_id, reqParam.getUserIdValue());
        // freeSpace is null when the storage task found no volume with the matching label; it is
        // passed to the format string as is.
        content += r.getString(R.string.feedback_free_space, freeSpace);
        content += r.getString(R.string.feedback_used_storage, usedStorage);
        content += r.getString(R.string.feedback_info);
        
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        
        App.getInstance().getCurrentActivity().startActivity(emailIntent);
    }

    /**
     * Shows the last-notifications button only when the in-app message sync holds at least one
     * message; with no init state, the visibility is left unchanged.
     */
    private void setupInAppButton() {
        if(App.getInstance().getInitState() != null) {
            InappMessageSync msgSync = App.getInstance().getInitState().getDataStore().getInAppMessage();
            mLastNotificationButton.setVisibility ((msgSync != null && msgSync.getMessages().size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The divider and the links list are shown or hidden together, so an empty feed list removes
     * the whole section; the adapter still receives the empty list.
     */
    private void setupMenuLinks() {
        List<FeedLink> wwwLinks = InfApp.getInstance().getFeeds();
        mWebLinksRecyclerView.setVisibility(wwwLinks.size() > 0 ? View.VISIBLE : View.GONE); //hide whole section if website links is 0
        mWebLinksDivider.setVisibility(wwwLinks.size() > 0 ? View.VISIBLE : View.GONE); //hide whole section if website links is 0
        mWebLinksAdapter.setItems(wwwLinks);
    }

    /**
     * Shows all pending in-app messages in a full-screen dialog that keeps links inside the app,
     * then closes the drawer. It returns early when init state, data store or messages are
     * missing.
     */
    private void showLastInAppMessage() {
        if (App.getInstance().getInitState() == null || App.getInstance().getInitState().getDataStore() == null) return;
        InappMessageSync msgSync = App.getInstance().getInitState().getDataStore().getInAppMessage();
        if (msgSync == null || msgSync.getMessages().size() <= 0) return;

        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", R.layout.dialog_inapp_message);
        args.putBoolean("shouldDialogBeFullScreen", true);
        args.putBoolean("shouldOpenExternalBrowser", false);
        args.putParcelableArrayList("pendingMessages", (ArrayList<? extends Parcelable>) msgSync.getMessages());
        
        InAppMessageDialog messageDialog = new InAppMessageDialog();
        messageDialog.setArguments(args);
        messageDialog.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(), "inappPopup");
        EventPoster.post("CLOSE_DRAWER", this);
    }

    /**
     * Dispatches by comparing v against the view fields set in onCreateView. Data protection is
     * not opened here; it is handed to the drawer through FRAGMENT_IN_DRAWER_CHANGED with a new
     * DataProtectionFragment.
     */
    @Override
    public void onClick(View v) {
        if (v == mLastNotificationButton) {
            showLastInAppMessage();
        }
        else if(v == mHelpButton) {
            sendFeedback();
        }
        else if(v == mFaqButton) {
            openFaqUrl();
        }
        else if(v == mSearchButton) {
            openSearchResults();
        }
        else if(v == mDebugWelriTecButton) {
                DebugWelritecFragment.show(getP4PBaseActivity());
        }
        else if(v == mDataProtectionButton) {
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{new DataProtectionFragment(), true, true, null});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // The category adapter receives this fragment as its OnStartDragListener. The touch helper
        // attached below uses a callback over the same adapter, so drags and reorders apply to
        // that list.
        RecyclerView recyclerView = view.findViewById(R.id.menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(App.getInstance()));
        recyclerView.setAdapter(mMenuCategoriesAdapter = new CategoryMenuAdapter(getActivity(), this));

        mWebLinksDivider = view.findViewById(R.id.services_divider);
        mWebLinksRecyclerView = view.findViewById(R.id.services_recycler_view);
        mWebLinksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mWebLinksRecyclerView.setAdapter(mWebLinksAdapter = new ButtonAdapter(getActivity()));
        
        CategoryTouchCallback callback = new CategoryTouchCallback(mMenuCategoriesAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        mSearchInput = view.findViewById(R.id.search_input);
        mSearchInput.setOnEditorActionListener(this);

        mSearchButton = view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);

        mLastNotificationButton = view.findViewById(R.id.last_notifications_button);
        mLastNotificationButton.setOnClickListener(this);

        mHelpButton = view.findViewById(R.id.help_and_feedback_button);
        mHelpButton.setOnClickListener(this);

        mFaqButton = view.findViewById(R.id.faq_button);
        mFaqButton.setOnClickListener(this);

        mDebugWelriTecButton = view.findViewById(R.id.debug_mode_button);
        mDebugWelriTecButton.setVisibility(View.GONE);

        mDataProtectionButton = view.findViewById(R.id.data_protection_button);
        mDataProtectionButton.setOnClickListener(this);
        
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            openSearchResults();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume, so a later init completion refreshes the menu through
        // uiEvent.
        EventPoster.register("evAppInitDone", this);

        // When init state or categories are not ready, filling the menu is left to the
        // evAppInitDone event.
        if (App.getInstance().getInitState() == null || InfApp.getInstance().getNewsCategories() == null)
            return;

        setupMenuLinks();
        setupInAppButton();
        mMenuCategoriesAdapter.setItems(InfApp.getInstance().getNewsCategories().getCategories());
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if (!canHandleUIEvent())
            return false;
    
        if (event.equalsIgnoreCase("evAppInitDone")) {
            setupMenuLinks();
            setupInAppButton();
            if(InfApp.getInstance().getNewsCategories() != null)
                mMenuCategoriesAdapter.setItems(InfApp.getInstance().getNewsCategories().getCategories());
        
            return true;
        }
        return false;
    }

    // Collects storage figures in the background, then opens the feedback mail.
    public static class StorageInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * usedStorage defaults to the formatted size of zero, which is kept when the measured
         * total is not positive. freeSpace has no default and stays null unless a volume's label
         * matches the internal SD card name.
         */
        private String usedStorage = LicenceTextLoader.formatFileSize(0L);
        private String freeSpace;
        
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final String internalSdCard = App.getInstance().getResources().getString(R.string.p4pstorageInternalSdcardName);
                // A null volume array ends the task early with both figures at their defaults;
                // onPostExecute still sends the mail.
                StorageManager.StorageVolume[] volumes = StorageManager.getInstance().getVolumes(false);
                if (volumes == null) return null;
                // If several volumes match the label, the free bytes of the last one are kept.
                for (StorageManager.StorageVolume volume : volumes) {
                    if (internalSdCard.equalsIgnoreCase(volume.getLabel()))
                        freeSpace = LicenceTextLoader.formatFileSize(volume.getFreeBytes());
                }

                long cachedBytes = 0, tempBytes = 0;
                if(App.getInstance() != null) {
                    // Measures the parent of each cache directory, which is the app's whole
                    // internal or external data folder rather than just its cache. Each side
                    // counts as 0 when the directory or its parent is null.
                    cachedBytes = App.getInstance().getCacheDir() != null
                            && App.getInstance().getCacheDir().getParentFile() != null
                            ? FileUtils.getDirectorySize(App.getInstance().getCacheDir().getParentFile())
                            : 0;
                    tempBytes = App.getInstance().getExternalCacheDir() != null
                            && App.getInstance().getExternalCacheDir().getParentFile() != null
                            ? FileUtils.getDirectorySize(App.getInstance().getExternalCacheDir().getParentFile())
                            : 0;
                }
        
                // The internal and external totals are summed and formatted once, e.g. 3 MB plus 1
                // MB is shown as 4 MB.
                cachedBytes += tempBytes;
                if (cachedBytes > 0)
                        usedStorage = LicenceTextLoader.formatFileSize(cachedBytes);
                
            } catch (Exception e) {
                // Any failure is only logged; the figures gathered so far are still mailed.
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, where the mail activity can be started.
            sendFeedback(usedStorage, freeSpace);
        }
    }
}
