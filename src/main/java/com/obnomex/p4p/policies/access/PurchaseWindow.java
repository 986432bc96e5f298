/*
 * Immutable pair of a start date and a day count for a purchase.
 */
package com.obnomex.p4p.policies.access;

import java.util.Date;

public class PurchaseWindow {
		
	protected PurchaseWindow ( Date startDate, Date endDate, int days ){
		this.startDate = startDate;
		this.days = days;		
	}	
	public final Date startDate;	
	public final int days;
}
