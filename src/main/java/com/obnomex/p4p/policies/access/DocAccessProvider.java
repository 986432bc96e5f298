package com.obnomex.p4p.policies.access;

import app.brivetor.Issue;

/**
 * Answers which products grant access to a document and whether the user has that access.
 */
public interface DocAccessProvider {

	/**
	 * @return the ids of the products which give access to the document
	 */
	String[] getDocAccessProducts ( Issue p );

	/**
	 * @return true if the user has access to the related document
	 */
	boolean hasDocAccess ( Issue tag );


}
