/*
 * Reads a name and a size from an Issue.
 */
package com.obnomex.p4p.policies.storage;

import app.brivetor.Issue;

public interface IssueValueReader {
	public String readName(Issue value);
	public long readSize(Issue value); 
}
