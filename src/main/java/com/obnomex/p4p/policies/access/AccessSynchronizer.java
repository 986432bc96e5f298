/*
 * Contract for syncing one access item, given the policy builder that receives the results.
 */
package com.obnomex.p4p.policies.access;

public interface AccessSynchronizer {
	
	boolean synchronize ( AccessItem accessItem, AccessPolicy modelBuilder );
	
}
