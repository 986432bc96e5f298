/*
 * Sends one access item to the payments server and writes the answer back into it. Product, days,
 * group, issue and order id always go as form fields, and token, store product, price, currency
 * and start date only when set. They are posted to the payments URL with the user id in place of
 * %@. On an ok answer the period is worked out and applied through updateFromPurchase, the
 * payments are imported through the builder and each result is reported to the listener.
 * synchronize is synchronized because it mutates the date format and calendar fields.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.util.DateUtil;
import com.obnomex.util.GmtDateFormat;
import com.obnomex.util.LicenceTextLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class P4PAccessSynchronizer implements AccessSynchronizer {

	public P4PAccessSynchronizer ( AccessManager listener ) {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.listener = listener;		
	}	
	
	@Override 
	public synchronized boolean synchronize ( AccessItem item, AccessPolicy builder ) {
		try {
			final String userToken = App.getInstance ( ).getUserIdPolicy ( ).getUserId ( ).udid;
			
			final HashMap<String, String> parameters = new HashMap<> ( );
			parameters.put ( "product_id", item.getProductId () );
			parameters.put ( "days", Integer.toString ( item.getDays () ) );
			parameters.put ( "pdf_place_id", Integer.toString ( item.getGroupId () ) );
			parameters.put ( "pdf_document_id", Integer.toString ( item.getIssueId () ) );

			parameters.put ( "transactionId", item.getOrderId () );
			
			if ( LicenceTextLoader.isNotEmpty ( item.getGpToken () ) ) {
				parameters.put ( "gpToken", item.getGpToken () );								
			}
				
			if ( LicenceTextLoader.isNotEmpty ( item.getOriginalStoreProduct () ) ) {
				parameters.put ( "originalStoreProduct", item.getOriginalStoreProduct () );								
			}
			
			if( !Double.isNaN( item.getPriceVal() )){
				parameters.put ( "amount", Double.toString(item.getPriceVal()) );								
			}
			
			if( LicenceTextLoader.isNotEmpty ( item.getPriceCurrency () ) ){
				parameters.put("currency",item.getPriceCurrency());
			}
				
			if( item.getStartDateString() != null ) {
				parameters.put("date", item.getStartDateString());
			}
			
			final HttpRequestFactory.HttpResult response = App
					.getInstance ( )
					.getCacheStore ( )
					.newAuthPost ( App.getInstance ( ).getInitState ( ).getDataStore ( ).getPaymentsBuyUrl ( ).replace ( "%@", userToken ) )
					.addFormParams ( parameters ).execute3 ( );

			// A failed HTTP call returns false and leaves the item untouched.
			if ( !response.isOk ( ) ) {
				return false;
			}

			final String body = response.getBody ( );

			// The answer is a JSON array, and only its first object is read.
			final JSONArray parsedResult = new JSONArray ( body );
			final JSONObject result = parsedResult.getJSONObject ( 0 );
			
			String statusMessage = result.optString(STATUS_MESSAGE_KEY, "no");
			// tryAgain may come as a boolean or as the string 1; when the value is not a boolean,
			// optBoolean falls back to the string check.
			boolean isTryAgain = result.optBoolean("tryAgain", result.optString("tryAgain","").equals("1") );
			
			if ( result.getString("status").equalsIgnoreCase("ok") ) {
				
				// The start defaults to the server's current date and days to zero until a payment
				// or an explicit field sets them.
				Date date = dateFormat.parse ( result.getString ( "currentDate" ) );
				int days = 0;
				// the first qualifying purchase of the payment for the item's product and group sets date and days
				if ( result.has ( "payments" ) ) {
					JSONArray payments = result.getJSONArray ( "payments" );
					for ( int i_payment = 0; i_payment < payments.length (); ++i_payment ) {
						// A malformed payment entry is skipped, and the search moves on to the
						// next one.
						try {
							JSONObject payment = payments.getJSONObject ( i_payment );
							long groupId = payment.getInt ( "groupID" );
							long issueId =  payment.optInt ( "issueID", -1 );
							JSONObject product = payment.getJSONObject ( "product" );
							String productId = product.getString ( "productId" );
							if ( productId.equalsIgnoreCase ( item.getProductId () ) && groupId == item.getGroupId () ) {
								JSONArray purchases = payment.getJSONArray ( "purchases" );
								for ( int i_purchases = 0; i_purchases < purchases.length (); ++i_purchases ) {
									JSONObject purchase = purchases.getJSONObject ( i_purchases );
									Date pDate2 = dateFormat.parse ( purchase.getString ( "date" ) );
									// days is zero each time this loop is entered, so the first
									// purchase is taken. If that purchase has zero days, days
									// stays zero and the next purchase replaces it.
									if ( 0 == days || pDate2.after ( date ) ) {
										date = pDate2;
										days = purchase.getInt ( "days" );
										break;
									}
								}
							}
							if ( days > 0 ) {
								break;
							}
						} catch ( Throwable e ) {}
					}
				}
				
				
				// An explicit startDate or days in the answer overrides whatever the payments
				// gave.
				if ( result.has ( "startDate" ) ) {
					date = dateFormat.parse ( result.getString ( "startDate" ) );
				}

				days = result.optInt ( "days", days );

				
				// The end is the start plus days on a GMT calendar. A start on day 1 with 30 days
				// ends on day 31, which isActiveOn treats as the first inactive day.
				calendar.setTime(date);
				calendar.add ( Calendar.DAY_OF_YEAR, days );
				item.updateFromPurchase ( date, calendar.getTime(), days, result.optString ( "orderId", item.getOrderId () ) );
				
				
				// With a payments list, every imported item is reported with this item as its
				// parent; otherwise the item itself is reported with no parent.
				if ( result.has ( "payments" ) ) {
					final List<AccessItem> subLevelItems = builder.importItems ( item, result.getJSONArray("payments") );
					for( final AccessItem subLevel: subLevelItems ) {
						listener.onNewAccessItemSynchronizedWithP4P ( subLevel, item );
					}
				} else {
					listener.onNewAccessItemSynchronizedWithP4P ( item, null );
				}				

				return true;
			} else {				
				// A refusal that is not retry or pending and not flagged tryAgain marks the item
				// synced with its dates untouched. Retry, pending and tryAgain leave it unsynced,
				// and all of these cases return false.
				if( !RETRY_STATUS.equalsIgnoreCase(statusMessage) 
							&& !PENDING_STATUS.equalsIgnoreCase(statusMessage) && !isTryAgain ) {
					item.setSync ( true );
				}
			}



		} catch ( Throwable ignore ) {
		}

		// Exceptions anywhere above are swallowed and end here with false.
		return false;
	}
	
	/** Key of the status message in the answer, and the statuses that keep the item for a later retry. */
	protected static final String STATUS_MESSAGE_KEY = "status", RETRY_STATUS = "retry", PENDING_STATUS = "pending";

	protected SimpleDateFormat dateFormat = new GmtDateFormat ( "yyyy-MM-dd" );
	/**
	 * GMT calendar reused across calls to add the day count to the start date.
	 */
	protected Calendar calendar = DateUtil.newGmtCalendar ( );
	
	protected AccessManager listener;
}
