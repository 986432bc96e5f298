/*
 * Holds one access entitlement and decides whether it is active on a given date. It carries a
 * type, product, group and issue, an optional start and end date, store order data, a price and a
 * sync flag. Items come from the JSON written by toJson, or are filled in by a sync through
 * updateFromPurchase, which sets the period and marks the item synced. isValid then needs both the
 * sync flag and an active period on the app's current date. One static date formatter is shared by
 * every instance, so each use of it is wrapped in a lock on that formatter.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;

import com.obnomex.util.GmtDateFormat;

import app.brivetor.Product;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public class AccessItem {

	public enum AccessType {
		SINGLE, ABO, PRINT_ABO;
	}

	/**
	 * Day-precision format used both for JSON dates and for the cached start string;
	 * SimpleDateFormat keeps mutable state while formatting and parsing, hence the locks around
	 * each use.
	 */
	private static SimpleDateFormat dateFormat = new GmtDateFormat("yyyy-MM-dd");

	protected AccessItem( ) {
		JSONObject o = new JSONObject ();
	}

	/**
	 * Print abos are judged only by PrintAboHelper's one-week window after the start date. Other
	 * items are active from the start date inclusive up to the end date exclusive: with start on
	 * day 1 and end on day 10, days 1 and 9 are active, while days 0 and 10 are not. A null start
	 * makes the item inactive, and a null end leaves it open-ended.
	 */
	public boolean isActiveOn ( Date date ) {
		if (mType == AccessType.PRINT_ABO) {
			return PrintAboHelper.isRecentPrintAbo( this );
		} else {
			boolean requiresStartActive =  mStartDate != null && !date.before(mStartDate);
			boolean requiresEndActive   =   mEndDate != null && !date.before(mEndDate);
			return (requiresStartActive && !requiresEndActive );
		}
	}

	public int getDays ( ) {
		return mDays;
	}

	public int getIssueId ( ) {
		return mIssueId;
	}

	public Date getEndDate ( ) {
		return mEndDate;
	}

	public String getGpToken ( ) {
		return mGpToken;
	}
	
	/**
	 * Equality and hashCode use the same eight fields, so they stay consistent. Order id, token,
	 * price, currency, store product, flags and sync state are ignored, so two items differing
	 * only in those compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( o == null || AccessItem.class != o.getClass () ) return false;
		AccessItem that = (AccessItem) o;
		return mIssueId == that.mIssueId &&
				mGroupId == that.mGroupId &&
				mType == that.mType &&
				mDays == that.mDays &&
				Objects.equals ( mProductId, that.mProductId ) &&
				Objects.equals ( mPlatform, that.mPlatform ) &&
				Objects.equals ( mStartDate, that.mStartDate ) &&
				Objects.equals ( mEndDate, that.mEndDate );
	}

	public int getGroupId ( ) {
		return mGroupId;
	}

	public String getOrderId ( ) {
		return mOrderId;
	}

	public String getOriginalStoreProduct ( ) {
		return mOriginalStoreProduct;
	}
	
	public double getPriceVal ( ) {
		return mPriceVal;
	}

	/**
	 * NaN marks an unset price, and it is returned as null rather than as the string NaN.
	 */
	public String getPriceValString ( ) {
		if( !Double.isNaN( getPriceVal() ) )
			return Double.toString( getPriceVal () );
		else
			return null;
	}
	

	public String getPriceCurrency ( ) {
		return mPriceCurrency;
	}


	@Override
	public int hashCode() {
		return Objects.hash(mType, mDays, mProductId, mGroupId, mIssueId, mPlatform, mStartDate, mEndDate);
	}

	/**
	 * @param b compare to
	 * @return true if the current object has at least one value set that b lacks
	 */
	public boolean hasMoreDataThan ( AccessItem b ) {
		// Counts fields set here but unset on b, and the order id also counts when b holds the
		// placeholder RESTORED. One extra field is enough for true, and fields set on b but not
		// here are never weighed against it.
		int favor = 0;
		if( getOrderId() != null &&  (b.getOrderId() == null || b.getOrderId().equals("RESTORED") )  )
			favor++;
		
		if( getGpToken() != null && b.getGpToken() == null )
			favor++;
		
		if( !Double.isNaN( getPriceVal() ) && Double.isNaN( b.getPriceVal() ) )
			favor++;
		
		if( getPriceCurrency() != null && b.getPriceCurrency() == null )
			favor++;
		
		return (favor>0);
	}

	public String getProductId ( ) {
		return mProductId;
	}

	public int getSubscriptionPeriod(){
		return mProductSubscriptionPeriod;
	}

	public Date getStartDate ( ) {
		return mStartDate;
	}

	public String getStartDateString ( ) {
		// Formatted lazily and cached; updateFromPurchase clears the cache so that a changed start
		// date is formatted again.
		if( mStartDateString == null && mStartDate != null ) {
			synchronized ( dateFormat ) {
				mStartDateString = dateFormat.format ( mStartDate );
			}
		}
		return mStartDateString;
	}
	
	public AccessType getType ( ) {
		return mType;
	}

	public boolean isAutoRenewal ( ) {
		return mIsAutoRenewal;
	}

	/**
	 * @return Indicates if the product id is a ProbeAbo product, see {@link Product#isProbeAbo(String)}
	 */
	public boolean isSingleProduct ( ) {
		return Product.isProbeAbo(getProductId());
	}

    /**
     * @return Indicates if the product id is a coupon id, see {@link Product#isCouponId(String)}
     */
	public boolean isAboProduct ( ) {
		return Product.isCouponId(getProductId());
	}

	@Override
	public String toString ( ) {
		return "AccessItem{" +
				"mSync=" + mSync +
				", mType=" + mType +
				", mProductSubscriptionPeriod=" + mProductSubscriptionPeriod +
				", mDays=" + mDays +
				", mProductId='" + mProductId + '\'' +
				", mGroupId=" + mGroupId +
				", mIssueId=" + mIssueId +
				", mOrderId='" + mOrderId + '\'' +
				", mGpToken='" + mGpToken + '\'' +
				", mOriginalStoreProduct='" + mOriginalStoreProduct + '\'' +
				", mPlatform='" + mPlatform + '\'' +
				", mPriceVal=" + mPriceVal +
				", mPriceCurrency='" + mPriceCurrency + '\'' +
				", mStartDate=" + mStartDate +
				", mEndDate=" + mEndDate +
				", mIsRestoredViaStore=" + mIsRestoredViaStore +
				", mIsAutoRenewal=" + mIsAutoRenewal +
				'}';
	}

	public boolean isRestoredViaStore() {
		return mIsRestoredViaStore;
	}

	public boolean isSync ( ) {
		return mSync;
	}

	/**
	 * Synced with the server and active today; an item the server refused is synced but has no
	 * period, so it is not valid.
	 */
	public boolean isValid ( ) {
		return mSync && isActiveOn ( App.getInstance().getCurrentDate() );
	}

	public void setSync ( boolean sync ) {
		mSync = sync;
	}

	/**
	 * Called after a successful sync. It replaces the period and order id, drops both cached date
	 * strings so they are rebuilt from the new dates, and marks the item synced.
	 */
	public void updateFromPurchase ( Date startDate, Date endDate, int days, String orderId ) {
		mStartDate = startDate;
		mStartDateString = null;
		
		mEndDate = endDate;
		mEndDateString = null;
		
		mDays = days;
		mOrderId = orderId;
		
		mSync = true;
	}

	public JSONObject toJson ( ) throws Exception {
		JSONObject accessItemJson = new JSONObject ( );

		accessItemJson.put ( "sync",  mSync );
		// These type strings must match the ones the JSON constructor parses back.
		switch ( mType ) {
			case SINGLE:  accessItemJson.put ( "type", "single" ); break;
			case ABO: accessItemJson.put ( "type", "abo" ); break;
			case PRINT_ABO: accessItemJson.put ( "type", "printAbo" ); break;
		}
		accessItemJson.put ( "subscriptionPeriod", mProductSubscriptionPeriod );
		accessItemJson.put ( "days", mDays );
		synchronized ( dateFormat ) {
			if ( mStartDate != null ) {
				accessItemJson.put ( "dStart", dateFormat.format ( mStartDate ) );
			}
			if ( mEndDate != null ) {
				accessItemJson.put ( "dEnd", dateFormat.format ( mEndDate ) );
			}
		}
		
		accessItemJson.put ( "pId", mProductId );
		accessItemJson.put ( "gId", mGroupId );
		accessItemJson.put ( "dId", mIssueId );
		accessItemJson.put ( "sys", mPlatform );

		// org.json drops a key whose value is null, so an unset order id, token or store product
		// is left out and is read back as an empty string.
		accessItemJson.put ( "orderId", mOrderId );	
		accessItemJson.put ( "gpToken", mGpToken );
		accessItemJson.put ( "orygProd", mOriginalStoreProduct );	

		// Price and currency are written only when set; the constructor restores an absent pval as
		// NaN.
		if ( !Double.isNaN ( mPriceVal ) )
			accessItemJson.put("pval", mPriceVal );
		
		if ( mPriceCurrency != null )
			accessItemJson.put("pcurr", mPriceCurrency );

		accessItemJson.put ( "restoredViaStore", mIsRestoredViaStore );
		accessItemJson.put ( "autoRenewal", mIsAutoRenewal );

		return accessItemJson;
	}

	/**
	 * Reads the form written by toJson. sync, type, subscriptionPeriod, days, pId, gId and dId are
	 * required and throw when absent, while the other keys fall back to defaults.
	 */
	protected AccessItem ( JSONObject j ) throws Exception {
		mSync = j.getBoolean ( "sync" );
		final String type = j.getString ( "type" );
		if ( type.equals ( "single" ) ) {
			mType = AccessType.SINGLE;
		} else if ( type.equals ( "abo" ) ) {
			mType = AccessType.ABO;
		} else if ( type.equals ( "printAbo" ) ) {
			mType = AccessType.PRINT_ABO;
		}
		mProductSubscriptionPeriod = j.getInt ( "subscriptionPeriod" );
		mDays = j.getInt("days");
		mPlatform = j.optString("sys");
		
		synchronized ( dateFormat ) {
			// Both dates are optional and only present ones are parsed; the raw strings become the
			// cached date strings, so no formatting is needed later.
			mStartDateString = j.optString ( "dStart", null );
			if ( mStartDateString != null ) {
				mStartDate = dateFormat.parse ( mStartDateString );
			}
			mEndDateString = j.optString ( "dEnd", null );
			if ( mEndDateString != null ) {
				mEndDate = dateFormat.parse ( mEndDateString );
			}
		}
		
		mProductId = j.getString ( "pId" );
		mGroupId = j.getInt ( "gId" );
		mIssueId = j.getInt ( "dId" );
		
		// optString without a default gives an empty string for an absent key, so these fields,
		// like the platform, are never null after loading.
		mOrderId = j.optString("orderId");
		mGpToken = j.optString ( "gpToken" );
		mOriginalStoreProduct = j.optString ( "orygProd" );
		
		mPriceVal = j.optDouble ( "pval", Double.NaN );
		mPriceCurrency = j.optString("pcurr");
		mIsRestoredViaStore = j.optBoolean ( "restoredViaStore", false );
		mIsAutoRenewal = j.optBoolean ( "autoRenewal", false );
	}

	protected AccessType mType;
	protected int mProductSubscriptionPeriod;
	protected int mDays;
	protected String mProductId;
	protected int mGroupId;
	/**
	 * -1 when no issue is set.
	 */
	protected int mIssueId = -1;
	protected String mOrderId;
	protected String mGpToken;
	protected String mPlatform;
	/**
	 * NaN means no price is known.
	 */
	protected double mPriceVal = Double.NaN;
	protected String mPriceCurrency;
	
	protected String mOriginalStoreProduct; //passed on to p4p
	
	/**
	 * Cached formatted start date; null until it is first requested or loaded from JSON.
	 */
	protected String mStartDateString;
	protected Date mStartDate;

	protected String mEndDateString;
	protected Date mEndDate;
	
	protected boolean mIsRestoredViaStore = false;
	protected boolean mIsAutoRenewal = false;
	
	/** if this item has been synced here */
	protected volatile boolean mSync;
}
