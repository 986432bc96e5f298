/*
 * Bundles the access items with the store purchases, the pending purchases and a saved restore
 * object. It offers filtered views of the items and writes all four parts into one JSON object.
 * The lists are kept as passed in and returned as they are, so callers and this class share them.
 * newBuilder takes a fresh builder from the app's access policy and merges this list into it.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;

import app.brivetor.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessItemList {
	
	AccessItemList ( List<AccessItem> items, List<Purchase> purchaseTags, List<Purchase> pendingPurchaseTags, JSONObject p4pRestore ) {
		mItems = items;
		mPurchaseTags = purchaseTags;
		this.p4pRestore = p4pRestore;
		this.pendingPurchaseTags = pendingPurchaseTags;
	}

	public List<AccessItem> getItems ( ) {
		return mItems;
	}
	
	/**
	 * With onDate null every item of the group is returned; otherwise only items that isActiveOn
	 * reports active on that date.
	 */
	public List<AccessItem> getItemsByGroup ( int group, Date onDate ) {
		final List<AccessItem> groupItems = new ArrayList<> ( );
		for ( final AccessItem item : mItems ) {
			if ( item.getGroupId ( ) == group ) {
				if(onDate == null)
					groupItems.add ( item );
				else if( item.isActiveOn(onDate) )
					groupItems.add ( item );
			}
		}
		return groupItems;
	}

	public List<AccessItem> getItemsByProduct ( String productId, Date onDate ) {
		final List<AccessItem> productItems = new ArrayList<> ( );
		for ( final AccessItem item : mItems ) {
			// Product ids match ignoring case.
			if ( item.getProductId ( ).equalsIgnoreCase ( productId ) ) {
				if(onDate == null)
					productItems.add ( item );
				else if( item.isActiveOn(onDate) )
					productItems.add ( item );	
			}
		}
		return productItems;
	}

	public List<AccessItem> getItemsByOrderId ( String orderId ) {
		final List<AccessItem> byOrderId = new ArrayList<> ( );
		// A null order id selects items that have none; items loaded from JSON hold an empty order
		// id instead and are not selected.
		if ( orderId == null ) {
			for ( final AccessItem item : mItems ) {
				if ( item.getOrderId ( ) == null ) {
					byOrderId.add ( item );
				}
			}
		} else {
			for ( final AccessItem item : mItems ) {
				if ( orderId.equals ( item.getOrderId ( ) ) ) {
					byOrderId.add ( item );
				}
			}
		}
		return byOrderId;
	}
	
	/**
	 * The store purchases the model was built from; returns the live list.
	 */
	public List<Purchase> getPurchases ( ) {
		return mPurchaseTags;
	}

	public AccessPolicy newBuilder(){
		final AccessPolicy builder =  App.getInstance().getAccessPolicy().newAccessModelBuilder();
		builder.mergeModel( this );
		return builder;
	}

	public JSONObject toJson ( )  throws Exception {
		JSONObject plain = new JSONObject ( );

		// save access items
		JSONArray json_accessItems = new JSONArray ( );		
		for ( int i = 0; i < mItems.size (); i++ ) {
			json_accessItems.put(mItems.get(i).toJson ( ));
		}
		plain.put ( "savedAccessItems", json_accessItems );
		
		// save purchaseTags
		
		JSONArray json_purchases = new JSONArray ( );		
		for ( int i = 0; i < mPurchaseTags.size (); i++ ) {
			// Purchases are stored as JSON strings inside the array rather than as nested objects,
			// so a reader must parse each entry again.
			json_purchases.put(mPurchaseTags.get(i).toJson ( ).toString ());
		}
		plain.put ( "savedPurchaseTags", json_purchases );
		
		// save pendingPurchaseTags
		JSONArray json_pendingPurchases = new JSONArray ( );		
		for ( int i = 0; i < pendingPurchaseTags.size (); i++ ) {
			json_pendingPurchases.put(pendingPurchaseTags.get(i).toJson ( ).toString ());
		}
		plain.put ( "pendingPurchaseTags", json_pendingPurchases );
		

		// A null restore object leaves this key out.
		plain.put ( "savedP4PRestore", p4pRestore );

		return plain;
	}

	protected JSONObject p4pRestore;
	protected List<AccessItem> mItems;
	protected List<Purchase> mPurchaseTags;
	protected List<Purchase> pendingPurchaseTags;
}
