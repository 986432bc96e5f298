/*
 * Keeps the app's current user issues model, loads it from a file in the app data directory when
 * the app finishes starting, and saves it back after each rebuild. On "evAppInitDone" a
 * thread-pool task reads the saved JSON into a builder. If there is no file, or loading fails, an
 * empty builder is used instead, and either builder schedules a forced build. A builder's build
 * calls back into the app's user issues policy to compute the accessible issues and the category
 * stacks, then passes the result to setUserIssuesModel. That setter stores the model, posts
 * "evUserIssuesUpdated", lazily creates the event trigger that later requests rebuilds, and saves
 * the model asynchronously.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.policies.access.DocAccessProvider;
import com.obnomex.util.FileUtils;

import app.brivetor.RegionFilter;
import app.brivetor.ItemComparators;
import app.brivetor.MixedItemComparators;
import app.brivetor.DocumentHistory;
import app.brivetor.Issue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UserIssuesManager implements EventListener {

	public static final String TAG = "P4PLib2";

	/**
	 * Same file name for loading and saving, resolved inside the storage policy's app data
	 * directory.
	 */
	private static final String USER_ISSUES_MODEL_FILE_NAME = "uim";

	protected RegionFilter mRegionModel = null;
	
	/**
	 * Read and replaced only through the synchronized getter and setter, since builds run on pool
	 * threads.
	 */
	protected UserIssuesModel mCurrUserIssuesModel;
	/**
	 * Created on the first setUserIssuesModel, so accumulated rebuild requests start only once a
	 * model exists.
	 */
	protected ModelUpdateTrigger mUserModelUpdateTrigger;
	
	/**
	 * Registering here is what makes uiEvent start the first load.
	 */
	public UserIssuesManager() {
		EventPoster.register("evAppInitDone", this);
	}

	/**
	 * Returns false when no issues are given or no model exists yet. Otherwise it copies the
	 * model, adds each issue and schedules a non-forced build, which runs only if some addIssue
	 * call marked the builder modified. It returns true even when nothing changed.
	 */
	public boolean addUserIssues(boolean reloadIfExsits, Issue... issue) {
		if (issue == null || issue.length == 0)
			return false;

		if ( getUserIssuesModel() != null ) {

			UserIssuesModelBuilder builder = getUserIssuesModel().toBuilder();

			for ( int i=0; i<issue.length; i++ )
				builder.addIssue(issue[i], reloadIfExsits);

			builder.scheduleBuild( false );

			return true;
		}
		return false;
	}

	/**
	 * Keeps the model's issues that the access policy allows, keyed by issue id; builders call
	 * this to fill a model's accessibleIssues.
	 */
	public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel model) {
		SparseArray<Issue> accessibleIssues = new SparseArray<Issue>(); // accessible Issues
		
		DocAccessProvider docAccessProvider = App.getInstance().getAccessPolicy();
		
	    for (int i=0; i<model.issues.size(); i++) {
	    	Issue issue = model.issues.valueAt(i);
	    	if (docAccessProvider.hasDocAccess(issue))
	    		accessibleIssues.put(issue.getId(), issue);
    	}
		
		return accessibleIssues;
	}

	/**
	 * Returns null when there is no session. Otherwise it merges the model's issues with the
	 * session's latest documents through the policy. When updateCurrent is set, each stack's
	 * current issue is replaced by the issue with the same release date found in its parent group,
	 * if that lookup finds one.
	 */
	protected List<Object> getAllUserAvailableIssuesAsGroupStacks(UserIssuesModel user, boolean updateCurrent) {
		
		AppSession session = App.getInstance().getInitState();
		if(session == null)
			return null;
		List<Issue> globalIssuesByPubDate = session.getSessionInfo().getLatestDocuments();

		List<Object> ret = App.getInstance().getUserIssuesPolicy().getAllVisibleIssuesMergedAsGroupStacks(user, getRegionModel(), globalIssuesByPubDate, MixedItemComparators.ITEM_ORDER, ItemComparators.DEFAULT_ORDER, App.getInstance().getAccessPolicy());

		if ( updateCurrent ) {
			for ( Object o : ret ) {
				if ( o instanceof DocumentHistory ) { // it should always be a DocHistory, but just in case
					DocumentHistory docStack = (DocumentHistory)o;
					// A parent group id below zero means there is no parent group, and the stack
					// is left as built.
					if(docStack.getCurrent().getGroup().getParentGroupId() >= 0){
						Issue refreshedIssue = docStack.getCurrent().getGroup().getParentGroup().findIssue(docStack.getCurrent().getReleaseDate());
						if ( refreshedIssue != null )
							docStack.setCurrent(refreshedIssue);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Creates a stack (pile) structure of docs grouped by their category.
	 *
	 * @param regionModel An optional region model to filter regionally unavailable items.
	 * @param docProvider An optional doc provider to filter items that are not accessible.
	 *
	 * @return A list of doc stacks sorted by the stack comparator.
     */
	public List<Object> getAllVisibleIssuesMergedAsGroupStacks(UserIssuesModel model, RegionFilter regionModel, Collection<Issue> moreIssues, Comparator<Object> stackComparator, Comparator<Issue> docComparator, DocAccessProvider docProvider) {
		// The model's accessible issues come back in a new list with no sort, so removals below
		// leave the model untouched.
		List<Issue> mergedIssues;
		if ( model == null )
			mergedIssues = new ArrayList<Issue>();
		else
			mergedIssues = model.getSortedAccessibleIssues(null);

		if ( docProvider != null ) {
			// Removing through the iterator avoids a ConcurrentModificationException on the list
			// being walked.
			Iterator<Issue> it = mergedIssues.iterator();
			while( it.hasNext() ) {
				Issue doc = it.next();

				boolean hasAccess = docProvider.hasDocAccess(doc);

				if ( !hasAccess ) {
					it.remove();
				}
			}
		}

		// skip non accessible and already added docs:
		if ( moreIssues != null ) {
			for (Issue doc : moreIssues ) {
				// A null filter or provider counts as allowing every item.
				boolean regionAllowed = regionModel == null || regionModel.allowsItem(doc);
				boolean docIsHidden = model != null && model.isHidden(doc);
				boolean hasAccess = docProvider == null || docProvider.hasDocAccess(doc);

				if ( !regionAllowed || docIsHidden || !hasAccess )
					continue;

				// Issues whose id is already in the model are skipped so the same id is not listed
				// twice; with a null model this check skips every extra issue.
				if( model == null || model.hasIssue(doc.getId()) )
					continue;

				mergedIssues.add(doc);
			}
		}

		// Sorting before grouping decides which issue starts each category's history. Example:
		// sorted A(cat 5), B(cat 7), C(cat 5) gives cat 5 created from A with C put after it, and
		// cat 7 created from B.
		Collections.sort(mergedIssues, docComparator);

		// group issues by CATEGORY
		SparseArray<DocumentHistory> docHistoryMap = new SparseArray<DocumentHistory>();

		for ( int i=0; i<mergedIssues.size(); i++ ) {
			Issue currentDoc = mergedIssues.get(i);
			int currentCat = currentDoc.getGroup().getCategoryId();

			DocumentHistory history = docHistoryMap.get(currentCat);
			if ( history == null ) {
				history = new DocumentHistory(currentDoc);
				docHistoryMap.put(currentCat, history);
			} else {
				history.putDocument(currentDoc,false);
			}
		}

		// SparseArray values come in ascending key order, so before the final sort the stacks are
		// ordered by category id.
		List<Object> stacks = new ArrayList<Object>(docHistoryMap.size());

		for ( int i=0; i<docHistoryMap.size(); i++ ) {
			DocumentHistory docHistory = docHistoryMap.valueAt(i);

			stacks.add(docHistory);
		}

		Collections.sort(stacks, stackComparator);

		return stacks;
	}
	/**
	 * Lazily created on first use, without locking.
	 */
	public RegionFilter getRegionModel() {
		if(mRegionModel == null){
			mRegionModel = new RegionFilter();
		}
		return mRegionModel;
	}


	public synchronized UserIssuesModel getUserIssuesModel() {
		return mCurrUserIssuesModel;
	}

	/**
	 * Runs on the thread pool. On every path a forced build is scheduled, either from the saved
	 * JSON or empty, so a model is eventually set.
	 */
	protected void loadSavedUserIssuesModel() {
		Runnable doLoad = new Runnable() {

			@Override
			public void run() {
				long start = System.currentTimeMillis();
				InputStream is = null;
				try {
					File loadFrom = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(),USER_ISSUES_MODEL_FILE_NAME);
					if(loadFrom.exists()){ // on first run no model is saved
						is = FileUtils.openInputStream(loadFrom, App.getInstance().getBuildConfig().getFileKey());

						BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder buf = new StringBuilder();
						String line;
						// readLine drops line breaks; the joined text is parsed as one JSON
						// object.
						while ((line = in.readLine()) != null) {
							buf.append(line);
						}
						in.close();
						JSONObject json = new JSONObject(buf.toString());

						UserIssuesModelBuilder modelBuilder = newUserIssuesModelBuilder();
						modelBuilder.fromJson(json);
						// Forced because fromJson fills the builder without setting its modified
						// flag, so a non-forced build would be skipped.
						modelBuilder.scheduleBuild(true);

					}else{
						// No saved model
						newUserIssuesModelBuilder().scheduleBuild(true);
					}

				} catch (Throwable t) {
					// failover method to be called if fast load fails
					try {
						long now = System.currentTimeMillis();
						// Falls back to an empty model so startup still ends with a model being
						// set.
						loadingUserIssuesModelFailover();
					} catch (Throwable ignore) {
					}
				} finally {
					try {
						// When no file existed, is is still null and the resulting exception is
						// swallowed by the catch.
						is.close();
					} catch (Throwable t) {
					}
				}
			}
		};
		App.getInstance().getThreadPool().execute(doLoad);
	}

	protected void loadingUserIssuesModelFailover() {
		newUserIssuesModelBuilder().scheduleBuild(true);
	}

	/**
	 * Factory used by toBuilder and the loaders, so a subclass can return its own builder type.
	 */
	public UserIssuesModelBuilder newUserIssuesModelBuilder() {
		return new UserIssuesModelBuilder();
	}
		
	/**
	 * Called during a build to compute the model's groupStacks, refreshing each stack's current
	 * issue.
	 */
	public List<Object> processUserIssues(UserIssuesModel currentModel) {
		
	List<Object> stacks = getAllUserAvailableIssuesAsGroupStacks(currentModel, true);

		return stacks;
	}

	/**
	 * Non-history entries and histories with more than one document pass through. A
	 * single-document history is replaced by its only issue, unless its group has a parent group
	 * or a non-empty attribute category list. Example: a lone issue in a group without a parent or
	 * categories becomes the Issue itself.
	 */
	public List<Object> replaceSingleIssueStacksWithIssue(List<Object> stacks, boolean aboutToBeDisplayed) {
		List<Object> ret = new ArrayList<Object>(stacks.size());
		
		for ( int i=0; i<stacks.size(); i++ ) {
			Object stack = stacks.get(i);
			if ( !( stack instanceof DocumentHistory ) ) {
				ret.add(stack);
				continue;
			}

			DocumentHistory docHist = (DocumentHistory)stack;
			if ( docHist.getDocuments().size() > 1 ) {
				ret.add(stack);
				continue;
			}

			boolean keepDocHistoryByAttributeCategory = docHist.getCurrent().getGroup().getParentGroupId()>=0 || (docHist.getCurrent().getGroup().getAttributeCategories()!=null && docHist.getCurrent().getGroup().getAttributeCategories().size()>0);
			
			if (!keepDocHistoryByAttributeCategory) {
				ret.add(docHist.getDocuments().get(0));
				continue;
			}
			
			ret.add(docHist);
		}
		
		return ret;
	}

	/**
	 * Does nothing without a model. force makes the unmodified copy rebuild anyway.
	 */
	public void requestModelUpdate(boolean force) {
		if ( getUserIssuesModel()!=null )
			getUserIssuesModel().toBuilder().scheduleBuild(force);
	}
	
	/**
	 * Gathers the three listed events over the 2000L window and answers each batch with one forced
	 * rebuild.
	 */
	protected class ModelUpdateTrigger extends EventAccumulator {

		public ModelUpdateTrigger(){
			super( 2000L, "evAppInitDone", "evDocAccessUpdated", "evRegionChangedForGroup" );
		}

		@Override
		public void onAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> events) {
			// Paired with processingDone in setUserIssuesModel, which runs once the rebuilt model
			// arrives.
			processingStarted();
			requestModelUpdate( true );
		}
	}
	
	/**
	 * userIssues must be non-null, since its stacks are posted. The first call creates the trigger
	 * instead of calling processingDone.
	 */
	public synchronized void setUserIssuesModel(UserIssuesModel userIssues) {
		mCurrUserIssuesModel = userIssues;

		EventPoster.post("evUserIssuesUpdated", userIssues.getGroupStacks() );
		
		if ( mUserModelUpdateTrigger == null )
			mUserModelUpdateTrigger = new ModelUpdateTrigger();
		else
			mUserModelUpdateTrigger.processingDone();

		// saving it...
		saveUserIssueModel( userIssues );
	}

	/**
	 * Writes the whole model as one JSON string to the same file on the thread pool; write
	 * failures are dropped silently.
	 */
	public void saveUserIssueModel(final UserIssuesModel userIssues ) {
		Runnable doSave = new Runnable() {

			@Override
			public void run() {
				long start = System.currentTimeMillis();
				OutputStream fos = null;
				try {
					fos = FileUtils.openOutputStream(new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), USER_ISSUES_MODEL_FILE_NAME), App.getInstance().getBuildConfig().getFileKey());
					PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
					out.write(userIssues.toJson().toString());
					out.flush();
					out.close();
				} catch (Throwable t) {

				}finally {
					try {
						fos.close();
					} catch (Throwable t) {

					}
				}
			}
		};
		App.getInstance().getThreadPool().execute(doSave);
	}

	@Override
	public boolean uiEvent(String event, Object param) {
		// Returns false and skips loading if a model is already set. All other events return true.
		if ( event.equals("evAppInitDone") ) {

			if ( getUserIssuesModel() != null )
				return false;
			
			loadSavedUserIssuesModel();
		}
		return true;
	}

	public List<Issue> getAllVisibleIssuesMerged( Collection<Issue> moreIssues, Comparator<Issue> docComparator, DocAccessProvider docProvider) {
		return null;
	}

}
