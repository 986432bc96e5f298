/*
 * Shows a full-screen dialog that lists the purchases WelriTecProvider reports, with per-row and
 * all-at-once consume actions behind yes/no prompts. On each resume the fragment registers for the
 * evWelriTecPurchasesRestored event and calls restore. The event handler copies the payload into
 * PurchaseAdapter and switches between the list and the empty view. Each PurchaseViewHolder
 * formats one Purchase, showing the bundle, document and group rows only when the purchase is
 * resolved and that part exists. One static date formatter is shared by all holders and is created
 * by the first one.
 */
package com.obnomex.p4p.debug;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.ActionCallback;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseDialogFragment;
import com.obnomex.welritec.WelriTecProvider;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.brivetor.Product;
import app.brivetor.Product2;
import app.brivetor.Purchase;

import res.DrawableIds;
import app.res.ItemIds;
import app.res.StringResources;
import app.res.StyleResourceIds;
import app.res.ViewIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Full-screen debug dialog that lists the purchases WelriTec reports and lets each one, or all of
 * them, be consumed.
 */
public class DebugWelritecFragment
		extends BaseDialogFragment
		implements EventListener,
				   View.OnClickListener {
	/**
	 * Also used as the fragment manager tag when the dialog is shown.
	 */
	public static final String TAG = "P4PLib2";
	
	/**
	 * Shows the dialog over whichever activity App reports as current.
	 */
	public static void show() {
		AppCompatActivity act = App.getInstance().getCurrentActivity();
		show(act);
	}
	
	public static void show(AppCompatActivity act) {
		new DebugWelritecFragment().show(act.getSupportFragmentManager(), TAG);
	}
	
	private View mCloseButton, mInfoButton, mClearAll;
	private RecyclerView mRecyclerView;
	private View mEmptyView;
	
	private PurchaseAdapter mAdapter;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar, with the modal full-screen theme; setting it in onCreate applies it before
		// the dialog is built.
		setStyle(STYLE_NO_TITLE, StyleResourceIds.AppTheme_ModalFullScreenDialog);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(ItemIds.debug_welritec_fragment, container, false);
		mCloseButton = v.findViewById(ViewIds.debugWelritec_CloseButton);
		// All three buttons share this fragment as their listener, and onClick tells them apart by
		// object identity.
		mCloseButton.setOnClickListener(this);
		
		mInfoButton = v.findViewById(ViewIds.debugWelritec_InfoButton);
		mInfoButton.setOnClickListener(this);
		
		mClearAll = v.findViewById(ViewIds.debugWelritec_ClearAllButton);
		mClearAll.setOnClickListener(this);
		
		mRecyclerView = v.findViewById(ViewIds.debugWelritec_RecyclerView);
		mEmptyView = v.findViewById(ViewIds.debugWelritec_EmptyView);
		
		// Rows are separated by a custom drawable rather than the default divider.
		DividerItemDecoration itemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), RecyclerView.VERTICAL);
		itemDecoration.setDrawable(getContext().getResources().getDrawable(DrawableIds.debug_separator_line));
		mRecyclerView.addItemDecoration(itemDecoration);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseButton) {
			dismiss();
		} else if (v == mInfoButton) {
			// Shows a fixed help text loaded from a string resource, closed by a neutral OK
			// button.
			App.getInstance().getStatsPolicy().createDialogFromResource(StringResources.welritecDebugInfoPopup)
					.setNeutralButton(getString(StringResources.ok), null)
					.show2();
		} else if (v == mClearAll) {
			// The count in the prompt is the number of rows currently listed, not a count taken
			// from WelriTec.
			String text = getString(StringResources.welritecDebugConsumeAllProducts, mAdapter.getItemCount());
			App.getInstance().getStatsPolicy().createDialog(text)
					.setPositiveButton(getString(StringResources.yes), new ActionCallback() {
						@Override
						public void onAction() {
							// This callback does not reload the list; the rows change only when a
							// later restore result reaches uiEvent.
							WelriTecProvider.getInstance().consumeAll();
						}
					})
					.setNegativeButton(getString(StringResources.no), null)
					.show2();
		}
	}
	
	@Override public void onResume() {
		super.onResume();
		// The adapter is built once and kept across resumes; uiEvent builds it the same way if it
		// runs first.
		if (mAdapter == null) {
			mRecyclerView.setAdapter(mAdapter = new PurchaseAdapter());
		}
		// The listener is registered before restore, so a result posted straight away
		// still reaches this fragment.
		EventPoster.register("evWelriTecPurchasesRestored", this);
		// Results arrive only through uiEvent, not as a return value, so every resume reloads the
		// list.
		WelriTecProvider.getInstance().restore();
	}

	@Override
	public boolean uiEvent(String evType, Object singlePayload) {
		// When canHandleUIEvent is false the event is declined with false; otherwise true is
		// returned for any event type, including ones this method ignores.
		if (canHandleUIEvent()) {
			if (evType.equals("evWelriTecPurchasesRestored")) {
				// The payload is cast without a check and must be a List of Purchase; null is
				// accepted, and setItems then clears the rows so the empty view shows.
				List<Purchase> pList = (List<Purchase>) singlePayload;
				if (mAdapter == null) {
					mRecyclerView.setAdapter(mAdapter = new PurchaseAdapter());
				}
				mAdapter.setItems(pList);
				
				// INVISIBLE rather than GONE keeps the hidden view's space in the layout.
				if (mAdapter.getItemCount() > 0) {
					mRecyclerView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.INVISIBLE);
				} else {
					mRecyclerView.setVisibility(View.INVISIBLE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
			return true;
		}
		
		return false;
	}
	

	/**
	 * Shared by all holders and created by the first PurchaseViewHolder constructor, so bind can
	 * always use it.
	 */
	private static SimpleDateFormat dateFormatter;
	
	/**
	 * Single-view-type adapter whose view type doubles as the row layout id.
	 */
	private class PurchaseAdapter extends RecyclerView.Adapter<PurchaseViewHolder> {
		private List<Purchase> items = new ArrayList<>();

		@NonNull @Override public PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// viewType is already the layout id; passing it back through getItemViewType works
			// only because that method ignores its argument and always returns the same layout.
			View v = LayoutInflater.from(parent.getContext()).inflate(getItemViewType(viewType), parent, false);
			return new PurchaseViewHolder(v);
		}

		public void setItems(List<Purchase> items) {
			// Clearing and then copying means null or an empty list leaves zero rows, and the
			// caller's list object is not kept.
			this.items.clear();
			
			if (items != null && items.size() > 0) {
				this.items.addAll(items);
			}
			
			// Rebinds every visible row, since no finer change information is tracked.
			notifyDataSetChanged();
		}

		@Override public int getItemCount() {
			return items.size();
		}

		@Override public int getItemViewType(int position) {
			return ItemIds.debug_welritec_item;
		}
		
		/**
		 * Out-of-range indexes give null, which bind renders as a blank row.
		 */
		public Purchase getItem(int index) {
			if (index >= 0 && index < items.size()) {
				return items.get(index);
			} else {
				return null;
			}
		}

		@Override
		public void onBindViewHolder(@NonNull PurchaseViewHolder holder, int position) {
			holder.bind(getItem(position));
		}
	}
	
	/**
	 * An inner rather than static class, so bind and onClick can call the fragment's getString.
	 */
	public class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View consumeButton;
		private TextView productIdText,
				infoText, originalProductIdText,
				transactionIdText,
				dateText,
				documentText, groupText, bundleText;
		
		private Purchase item;

		PurchaseViewHolder(View v) {
			super(v);
			
			consumeButton = v.findViewById(ViewIds.debugWelritecItem_ConsumeButton);
			consumeButton.setOnClickListener(this);
			
			productIdText = v.findViewById(ViewIds.debugWelritecItem_ProductIdTextView);
			infoText = v.findViewById(ViewIds.debugWelritecItem_InfoTextView);

			originalProductIdText = v.findViewById(ViewIds.debugWelritecItem_OriginalProductId);

			transactionIdText = v.findViewById(ViewIds.debugWelritecItem_TransactionId);


			dateText = v.findViewById(ViewIds.debugWelritecItem_DateTextView);
			
			documentText = v.findViewById(ViewIds.debugWelritecItem_DocumentTextView);
			groupText = v.findViewById(ViewIds.debugWelritecItem_GroupTextView);
			bundleText = v.findViewById(ViewIds.debugWelritecItem_BundleTextView);

			// The first holder created sets up the shared formatter, and later holders reuse it.
			if (dateFormatter == null) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			}
		}
		
		public void bind(Purchase purchase) {
			item = purchase;
			
			if (item != null) {
				Product pRecord = item.getPurchaseRecord(); // may be null

				// The three lookups run only for resolved purchases; otherwise they all stay null
				// and their rows are hidden below.
				Issue resolvedDoc = null;
				IssueGroup resolvedGroup = null;
				Product2 resolvedBundle = null;

				if (item.isResolved()) {
					resolvedDoc = item.resolveLocalRecord();
					resolvedGroup = item.getModel();
					resolvedBundle = item.getStoreEntry();
				}

				// The product id comes from the purchase record when present, else from the
				// resolved bundle, else it is cleared so a recycled row shows no stale id.
				if (pRecord != null) {
					productIdText.setText(pRecord.getProductId());
				} else if (resolvedBundle != null) {
					productIdText.setText(resolvedBundle.getProductId());
				} else {
					productIdText.setText(null);
				}
				// The class name, environment label and resolved flag fill a resource format
				// string rendered as HTML; for example, state 1 gives the label PROD.
				String info = getString(StringResources.welritecDebugInfoFormat, item.getClass().getSimpleName(), getEnvironmentName(item.getState()), Boolean.valueOf(item.isResolved()));
				infoText.setText(Html.fromHtml(info));

				originalProductIdText.setText(item.getStoreProductId());

				transactionIdText.setText(item.getOrderId());


				// getPurchaseTime is read as milliseconds since the epoch and shown in the
				// device's default locale and time zone.
				Date d = new Date(item.getPurchaseTime());
				String dateString = dateFormatter.format(d);
				dateText.setText(dateString);
				
				// Each optional section toggles its parent container, not just the text, so a
				// missing part collapses with GONE and takes no space.
				if (resolvedBundle != null) {
					String bundleDetails = getString(StringResources.welritecDebugBundleFormat, resolvedBundle.getId());
					bundleText.setText(Html.fromHtml(bundleDetails));
					
					((View) bundleText.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) bundleText.getParent()).setVisibility(View.GONE);
				}
				
				if (resolvedDoc != null) {
					String docDetails = getString(StringResources.welritecDebugDocumentFormat, resolvedDoc.getId(), resolvedDoc.getReleaseDateFull());
					documentText.setText(Html.fromHtml(docDetails));
					
					((View) documentText.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) documentText.getParent()).setVisibility(View.GONE);
				}
				
				if (resolvedGroup != null) {
					String groupDetails = getString(StringResources.welritecDebugGroupFormat, resolvedGroup.getName(), resolvedGroup.getId());
					groupText.setText(Html.fromHtml(groupDetails));
					
					((View) groupText.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) groupText.getParent()).setVisibility(View.GONE);
				}
			} else {
				// A null purchase clears every text and hides all optional rows, so a recycled
				// holder shows nothing from its previous item.
				productIdText.setText(null);
				infoText.setText(null);
				originalProductIdText.setText(null);
				transactionIdText.setText(null);
				dateText.setText(null);

				bundleText.setText(null);
				documentText.setText(null);
				groupText.setText(null);
				
				((View) bundleText.getParent()).setVisibility(View.GONE);
				((View) documentText.getParent()).setVisibility(View.GONE);
				((View) groupText.getParent()).setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onClick(View v) {
			if (v == consumeButton) {
				// The store product id is the key passed on; without one, the button does nothing.
				final String consumeProductId = item.getStoreProductId();
				if (consumeProductId != null) {
					String text = getString(StringResources.welritecDebugConsumeProduct, consumeProductId);
					App.getInstance().getStatsPolicy().createDialog(text)
							.setNegativeButton(getString(StringResources.no), null)
							.setPositiveButton(getString(StringResources.yes), new ActionCallback() {
								@Override
								public void onAction() {
									Set<String> toConsume = new HashSet<>();
									toConsume.add(consumeProductId);
									
									// The chosen id goes to restoreItems as a one-element set.
									WelriTecProvider.getInstance().restoreItems(toConsume);
								}
							})
							.show2();
				}
			}
		}

		/**
		 * Maps the state code to a label: 0 gives LIVE, 1 PROD, 2 PREPROD and 3 STA, and any other
		 * value, such as 4 or -1, gives unknown.
		 */
		private String getEnvironmentName(int c) {
			if (c == 3) {
				return "STA";
			} else  if (c == 1) {
				return "PROD";
			} else 	if (c == 2) {
				return "PREPROD";
			} else 	if (c == 0) {
				return "LIVE";
			} else {
				return "unknown";
			}
		}
	}
	
	
}
