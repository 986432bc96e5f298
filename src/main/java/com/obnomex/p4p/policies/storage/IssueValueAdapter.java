/*
 * Implements IssueValueReader by taking an Issue's zip name as its name and its PDF size as its
 * size.
 */
package com.obnomex.p4p.policies.storage;

import app.brivetor.Issue;

public class IssueValueAdapter implements IssueValueReader {

	public IssueValueAdapter(){

	}

	@Override
	public String readName(Issue value) {
		return value.getIssueZip();
	}

	@Override
	public long readSize(Issue value) {
		return value.getPdfSize();
	}
}
