/*
 * Mutable working copy of a user issues model. Each setter marks the builder modified only when
 * the state really changes, and scheduleBuild without force runs only when it did. build runs on
 * the thread pool and hands its arrays to a new model without copying them. It then asks the app's
 * user issues policy for accessible issues and stacks and passes the model to setUserIssuesModel.
 * copyFrom and fromJson fill a builder from a live model or saved JSON.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;

import app.brivetor.IssueGroup;
import app.brivetor.Issue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIssuesModelBuilder {
	/**
	 * Set only by addIssue, removeIssue and the setters on a real change; copyFrom and fromJson
	 * leave it false.
	 */
	protected boolean modified = false;
	protected SparseArray<Issue> issues;
	protected SparseArray<ArrayList<Issue>> issuesByGroup;
	protected SparseArray<ArrayList<Issue>> issuesByCategory;
	protected SparseArray<String[]> accessProducts;
	protected SparseBooleanArray hiddenIssues;
	protected SparseBooleanArray hiddenGroups;
	protected SparseBooleanArray issuesWithLocalAccess;

	public UserIssuesModelBuilder() {
		issues = new SparseArray<Issue>();
		accessProducts = new SparseArray<String[]>();
		hiddenIssues = new SparseBooleanArray();
		hiddenGroups = new SparseBooleanArray();
		issuesWithLocalAccess = new SparseBooleanArray();
	}
	
	/**
	 * Rebuilt on each build; these groupings stay in the builder and are not given to the model.
	 */
	private void groupIssues(SparseArray<Issue> issuesToGroup) {
		issuesByGroup = new SparseArray<ArrayList<Issue>>();
		issuesByCategory = new SparseArray<ArrayList<Issue>>();
		
		for (int i=0; i<issuesToGroup.size(); i++) {
			Issue issue = issuesToGroup.valueAt(i);
			
			IssueGroup g= issue.getGroup();
			int groupId = g.getId();
			int catId = g.getCategoryId();
			
			ArrayList<Issue> groupEntry = issuesByGroup.get(groupId);
			if (groupEntry == null) {
				groupEntry = new ArrayList<Issue>();
				issuesByGroup.put(groupId, groupEntry);
			}
			groupEntry.add(issue);
			
			
			groupEntry = issuesByCategory.get(catId);
			if(groupEntry == null){
				groupEntry = new ArrayList<Issue>();
				issuesByCategory.put(catId, groupEntry);
			}
			groupEntry.add(issue);
		}
		
	}
	
	/**
	 * Returns whether the id existed beforehand, not whether anything was stored. A new or
	 * reloaded issue gets its products and local-access flag from the access policy and is
	 * unhidden along with its group.
	 */
	public boolean addIssue(Issue issue, boolean reloadIfExists) {
		boolean exists = issues.get(issue.getId()) != null;
		if (!exists || reloadIfExists ) {
			modified = true;
			issues.put(issue.getId(), issue);
			String[] aProds = App.getInstance().getAccessPolicy().getDocAccessProducts(issue);
			boolean hasLA = App.getInstance().getAccessPolicy().hasExternalAboAccess(issue);
			setLocalAccess(issue.getId(), hasLA );
			accessProducts.put(issue.getId(), aProds);
			setHiddenIssue(issue.getId(), false);
			setHiddenGroup(issue.getGroupId(), false);
		}
		
		return exists;
	}
	
	/**
	 * The model shares this builder's arrays, so later edits to this builder would show in that
	 * model.
	 */
	public UserIssuesModel build() {
		UserIssuesModel model = new UserIssuesModel();
		
		model.issues = issues;
		model.accessProducts = accessProducts;
		model.hiddenIssues = hiddenIssues;
		model.hiddenGroups = hiddenGroups;
		model.issuesWithLocalAccess = issuesWithLocalAccess;
		
		groupIssues(model.issues);
		
		model.accessibleIssues = App.getInstance().getUserIssuesPolicy().generateAccessibleUserIssues(model);
		model.groupStacks = App.getInstance().getUserIssuesPolicy().processUserIssues(model);
		
		return model;
	}
	
	/**
	 * Exceptions from build are logged and the current model stays in place.
	 */
	public void scheduleBuild(boolean force) {
		if ( !isModified() && !force )
			return;
		
		Runnable buildTask = new Runnable() {
			@Override
			public void run() {
				try {
					UserIssuesModel justBuiltModel = build();
					App.getInstance().getUserIssuesPolicy().setUserIssuesModel(justBuiltModel);
				} catch (Throwable e){
					Log.e("UserIssuesModelBuilder", "Building the user issues model failed", e);
				}
			}
		};
		App.getInstance().getThreadPool().execute(buildTask);
		
	}
	
	/**
	 * Clones the arrays so edits here do not change the live model.
	 */
	public void copyFrom(UserIssuesModel model) {
		issues = model.issues.clone();
		accessProducts = model.accessProducts.clone();
		hiddenIssues = model.hiddenIssues.clone();
		hiddenGroups = model.hiddenGroups.clone();
		issuesWithLocalAccess = model.issuesWithLocalAccess.clone();
	}
	
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * A malformed issue is skipped on its own, but any other parse error silently stops the
	 * remaining sections. Example: [42,"a","b"] in accessProducts becomes id 42 with {"a","b"}.
	 * issuesWithLocalAccess may be missing.
	 */
	public void fromJson(JSONObject json) {
		try {
			JSONArray issuesJson = json.getJSONArray("issues");
			
			for (int i=0; i<issuesJson.length(); i++)
				try {
					Issue issue = Issue.fromJsonObject(issuesJson.getJSONObject(i) );
					issues.put(issue.getId(), issue);
				} catch (Throwable ignore){}
			
			JSONArray accessProductsJson = json.getJSONArray("accessProducts");
			for (int i=0; i<accessProductsJson.length(); i++) {
				JSONArray prodArr = accessProductsJson.getJSONArray(i);
				String[] prod = new String[prodArr.length()-1];
				for (int j=1; j<prodArr.length(); j++)
					prod[j-1] = prodArr.getString(j);
				accessProducts.put(prodArr.getInt(0), prod);
			}
			
			JSONArray hiddenIssuesJson = json.getJSONArray("hiddenIssues");
			for (int i=0; i<hiddenIssuesJson.length(); i++) {
				hiddenIssues.put(hiddenIssuesJson.getInt(i), true);
			}

			hiddenIssuesJson = json.getJSONArray("hiddenGroups");
			for (int i=0; i<hiddenIssuesJson.length(); i++) {
				hiddenGroups.put(hiddenIssuesJson.getInt(i), true);
			}
			
			JSONArray localAccessJson = json.optJSONArray("issuesWithLocalAccess");
			for ( int i=0; localAccessJson != null && i < localAccessJson.length(); i++ )
				issuesWithLocalAccess.put(localAccessJson.getInt(i), true);
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Removes only the issue and its local-access flag; its product list and hidden flags stay.
	 */
	public boolean removeIssue(int issueId) {
		int idx = issues.indexOfKey(issueId);
		if (idx < 0)
			return false;
		else {
			modified = true;
			issues.removeAt(idx);
			issuesWithLocalAccess.delete(issueId);
			return true;
		}
	}

	/**
	 * Returns true only when the stored flag actually changed. Hiding fails while any issue in the
	 * builder has this group id.
	 */
	public boolean setHiddenGroup(int groupId, boolean newState) {

		// a group that still contains issues cannot be hidden

		boolean oldState = hiddenGroups.get(groupId, false);
		if ( newState ) {
			for (int i=0; i<issues.size(); i++){
				Issue iss = issues.valueAt(i);
				if (iss.getGroupId() == groupId)
					return false;
			}
			if (oldState == false) {
				hiddenGroups.put(groupId, true);
				modified = true;
				return true;
			}
		} else {
			if (oldState == true) {
				hiddenGroups.delete(groupId);
				modified = true;
				return true;
			} 
		}
		return false;
	}

	/**
	 * Hiding is allowed only for an id not in the builder, and returns true even if it was already
	 * hidden. Unhiding returns true only if the flag was set.
	 */
	public boolean setHiddenIssue(int issueId, boolean newState) {
		boolean oldState = hiddenIssues.get(issueId, false);
		if (newState) {
			if (issues.indexOfKey(issueId) < 0) {
				if (oldState == false) {
					hiddenIssues.put(issueId, true);
					modified = true;
				}
				return true;
			} else
				return false;
		} else {
			if (oldState == true) {
				hiddenIssues.delete(issueId);
				modified = true;
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Stores only true flags, deleting the key for false, so a missing key means no local access.
	 */
	public void setLocalAccess(int issueId, boolean hasLocalAccess) {
		boolean hasFlag = issuesWithLocalAccess.get(issueId, false);
		if(hasLocalAccess){
			if(!hasFlag){
				issuesWithLocalAccess.put(issueId,true);
				modified = true;
			}
		}else{
			if(hasFlag){
				issuesWithLocalAccess.delete(issueId);
				modified = true;
			}
		}
	}
}
