package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;

import java.util.Date;

public class PrintAboHelper {

	private static String[] printAboParts;

	/**
	 * Returns null unless the id starts with "PrintAbo." and has 2 or 3 dot-separated parts after
	 * it. "PrintAbo.a.b" gives ["a","b"].
	 */
	public static String[] parsePrintAbo ( String storeProduct ) {
		String[] parts = null;
		if ( storeProduct != null && storeProduct.startsWith ( "PrintAbo." ) ) {
			String d = storeProduct.substring ( "PrintAbo.".length() );
			parts = d.split( "\\." );
			if( parts.length != 2 && parts.length != 3 )
				return null;
			else
				return parts;
		}
		return parts;
	}

	/**
	 * Until printAboParts is set, isRecentPrintAbo always returns false.
	 */
	public static boolean isLoaded(){
		return printAboParts != null;
	}


	/**
	 * Checks if a provided access item is a print abo that started less than one week ago.
	 */
	public static boolean isRecentPrintAbo( AccessItem item ){
		if( item.getType() == AccessItem.AccessType.PRINT_ABO && isLoaded() ) {
			final Date today = App.getInstance().getCurrentDate();
			final Date startDate = item.getStartDate();
			// A print abo must have a start date, or this throws.
			final long timeDifference = today.getTime() - startDate.getTime();

			// 604,800,000 ms fits in an int. Both ends are exclusive, so a future start or one
			// exactly a week old returns false.
			final long oneWeek = 7 * 24 * 60 * 60 * 1000; // days * hours * minutes * seconds * miliseconds
			return ( timeDifference > 0 && timeDifference < oneWeek);
		}
		return false;
	}
}
