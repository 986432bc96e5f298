/*
 * Snapshot of the user's issues produced by UserIssuesModelBuilder, which fills its fields
 * directly since the constructor is package-private. It answers lookups by issue id, hidden checks
 * for issues and groups, and sorted lists of accessible issues. It also writes itself as JSON in
 * the layout fromJson reads back. Changes go through toBuilder, which copies the arrays into a new
 * builder.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;

import app.brivetor.IssueGroup;
import app.brivetor.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIssuesModel{
	protected SparseArray<Issue> issues;
	/**
	 * Each issue id maps to the product strings its access needs, as reported by the access policy
	 * when the issue was added.
	 */
	protected SparseArray<String[]> accessProducts;
	protected SparseBooleanArray hiddenIssues;
	protected SparseBooleanArray hiddenGroups;
	protected SparseBooleanArray issuesWithLocalAccess;
	/**
	 * Subset of issues the access policy allows, filled during build.
	 */
	protected SparseArray<Issue> accessibleIssues;
	protected List<Object> groupStacks;
	
	UserIssuesModel(){
	}

	public List<Issue> getSortedAccessibleIssues(Comparator<Issue> comparator) {

		return getSortedAccessibleIssues(comparator, false);
	}
	/**
	 * With a null comparator the list stays in ascending issue id order, the SparseArray key
	 * order.
	 */
	public List<Issue> getSortedAccessibleIssues(Comparator<Issue> comparator, boolean onlyDownloadedIssues) {
		List<Issue> issues = new ArrayList<Issue>(accessibleIssues.size());
		for (int i=0; i<accessibleIssues.size(); i++) {
			if(onlyDownloadedIssues){
				if(accessibleIssues.valueAt(i).getStorage().getState()== 3){
					issues.add(accessibleIssues.valueAt(i));
				}
			}else{
				issues.add(accessibleIssues.valueAt(i));
			}

		}

		if ( comparator!=null )
			Collections.sort(issues, comparator);
		
		return issues;
	}

	public Issue getIssue(int issueId) {
		return issues.get(issueId);
	}

	public List<Object> getGroupStacks() {
		return groupStacks;
	}
	
	public boolean isAccessible(int issueId) {
		return accessibleIssues.indexOfKey(issueId) >= 0;
	}

	public boolean hasIssue(int issueId) {

		return issues.indexOfKey(issueId) >= 0;
	}
	
	public boolean hasLocalAccess(int issueId) {
		return issuesWithLocalAccess.get(issueId, false);
	}
	
	/**
	 * An issue is hidden if its own group is flagged, or its parent group when the parent id is
	 * zero or more, or the issue itself is flagged.
	 */
	public boolean isHidden(Issue issue) {
		IssueGroup group = issue.getGroup();
		if (hiddenGroups.get(group.getId(), false) ) // hidden group
			return true;
		if (group.getParentGroupId() >= 0 && hiddenGroups.get(group.getParentGroupId(), false)) // hidden parent group
			return true;

		return hiddenIssues.get(issue.getId(), false);

	}
	
	public UserIssuesModelBuilder toBuilder() {
		UserIssuesModelBuilder builder = App.getInstance().getUserIssuesPolicy().newUserIssuesModelBuilder();
		builder.copyFrom(this);
		return builder;
	}
	
	/**
	 * Each accessProducts entry is written as an array of the issue id followed by its products,
	 * e.g. [42,"a","b"]. The boolean sets store only their true keys, as plain id arrays.
	 */
	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		
		JSONArray issuesJson = new JSONArray();
		for (int i=0; i<issues.size(); i++)
			issuesJson.put(issues.valueAt(i).toJson());
		json.put("issues", issuesJson);
		
		JSONArray accessProductsJson = new JSONArray();
		for (int i=0; i<accessProducts.size(); i++) {
			JSONArray prodJson = new JSONArray();
			prodJson.put(accessProducts.keyAt(i));
			String[] prods = accessProducts.valueAt(i);
			for (int j=0; j< prods.length; j++)
				prodJson.put(prods[j]);
			
			accessProductsJson.put(prodJson);
		}
		json.put("accessProducts", accessProductsJson);

		JSONArray hiddenIssuesJson = new JSONArray();
		for (int i=0; i<hiddenIssues.size(); i++)
			if (hiddenIssues.valueAt(i))
				hiddenIssuesJson.put(hiddenIssues.keyAt(i));
		json.put("hiddenIssues", hiddenIssuesJson);

		hiddenIssuesJson = new JSONArray();
		for (int i=0; i<hiddenGroups.size(); i++)
			if (hiddenGroups.valueAt(i))
				hiddenIssuesJson.put(hiddenGroups.keyAt(i));
		json.put("hiddenGroups", hiddenIssuesJson);

		JSONArray localAccessJson = new JSONArray();
		for (int i=0; i<issuesWithLocalAccess.size(); i++)
			if (issuesWithLocalAccess.valueAt(i))
				localAccessJson.put(issuesWithLocalAccess.keyAt(i));
		json.put("issuesWithLocalAccess", localAccessJson);

		return json;
	}
	
}
