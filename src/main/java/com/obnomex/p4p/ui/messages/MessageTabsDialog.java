/*
 * Shows up to three HTML messages, hello, update and eol, taken from the fragment arguments, each
 * in its own WebView behind a tab. onCreate reads the strings, onCreateView inflates the layout,
 * and setupViews configures the WebViews, loads each non-empty message and adds a tab for it.
 * Selecting a tab hides all three WebViews and shows the one stored as that tab's tag, and back
 * presses step through the visible WebView's history.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.InappBrowserActivity;

import java.io.UnsupportedEncodingException;

import app.res.StringResources;
import app.res.ViewIds;

public class MessageTabsDialog extends BaseMessageDialog implements
		TabLayout.OnTabSelectedListener {

	protected String updateMessage;
	protected String helloMessage;
	protected String eolMessage;
	protected TabLayout tabLayout;
	protected WebView helloWebView;
	protected WebView updateWebView;
	protected WebView eolWebView;

	private View setupViews(final View p_view) {
		this.mToolbar = p_view.findViewById(ViewIds.HelloMessageDialog_TopLayout);
		this.mCloseButton = p_view.findViewById(ViewIds.HelloMessageDialog_CloseButton);
		if (this.mCloseButton != null) {
			this.mCloseButton.setOnClickListener(this.closeClickListener);
		}

		this.tabLayout = p_view.findViewById(ViewIds.HelloMessageDialog_TabLayout);

		this.helloWebView = p_view.findViewById(ViewIds.HelloMessageDialog_HelloWebView);
		// All WebViews start invisible; onTabSelected makes the one for the selected tab visible.
		this.helloWebView.setVisibility(View.INVISIBLE);
		this.helloWebView.setTag(this);
		this.helloWebView.getSettings().setAllowFileAccess(true);
		if (opensLinksInExternalBrowser) {
			this.helloWebView.setWebViewClient(new LinkWebViewClient());
		} else {
			InappBrowserActivity.attachExternalLinkClient(this.helloWebView, null, true);
		}

		this.updateWebView = p_view.findViewById(ViewIds.HelloMessageDialog_UpdateWebView);
		this.updateWebView.setVisibility(View.INVISIBLE);
		this.updateWebView.setTag(this);
		this.updateWebView.getSettings().setAllowFileAccess(true);
		if (opensLinksInExternalBrowser) {
			this.updateWebView.setWebViewClient(new LinkWebViewClient());
		} else {
			InappBrowserActivity.attachExternalLinkClient(this.updateWebView, null, true);
		}

		this.eolWebView = p_view.findViewById(ViewIds.HelloMessageDialog_EOLWebView);
		if (opensLinksInExternalBrowser) {
			this.eolWebView.setWebViewClient(new LinkWebViewClient());
		} else {
			InappBrowserActivity.attachExternalLinkClient(this.eolWebView, null, true);
		}
		this.eolWebView.setVisibility(View.INVISIBLE);
		this.eolWebView.setTag(this);
		this.eolWebView.getSettings().setAllowFileAccess(true);

		this.helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The listener is added before any tab so that adding a selected tab calls onTabSelected,
		// which makes that tab's WebView visible.
		this.tabLayout.addOnTabSelectedListener(this);
		// Set once any tab has been added; later tabs are then added unselected, so the first
		// message present gets the selected tab.
		boolean hasMultipleMessages = false;
		if (this.helloMessage != null && this.helloMessage.length() > 0) {
			try {
				// Base64 data passes through loadData intact, so characters such as # or % in the
				// HTML are not read as URL syntax.
				final String base64EncodedHelloMessage = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.helloWebView.loadData(base64EncodedHelloMessage, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The tab's tag is its WebView, which onTabSelected reads back.
			this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringResources.hello_message)).setTag(this.helloWebView), true);
			hasMultipleMessages = true;
		}

		if (this.updateMessage != null && this.updateMessage.length() > 0) {
			try {
				final String base64EncodedUpdateMessage = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.updateWebView.loadData(base64EncodedUpdateMessage, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// For example, with only update and eol messages the update tab is selected and the
			// eol tab is not.
			this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringResources.update_message)).setTag(this.updateWebView), !hasMultipleMessages);
			hasMultipleMessages = true;
		}

		if (this.eolMessage != null && this.eolMessage.length() > 0) {
			try {
				final String base64EncodedEolMessage = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.eolWebView.loadData(base64EncodedEolMessage, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringResources.eol_message)).setTag(this.eolWebView), !hasMultipleMessages);
		}

		// The tab bar shows only with two or more tabs. With one tab its WebView is still shown
		// through the selection above; with none, all WebViews stay invisible.
		if (this.tabLayout.getTabCount() > 1) {
			this.tabLayout.setVisibility(View.VISIBLE);
		} else {
			this.tabLayout.setVisibility(View.GONE);
		}

		return p_view;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getArguments() != null) {
			// A missing key leaves the message null, which setupViews treats like an empty one.
			this.updateMessage = this.getArguments().getString("updateMessageString");
			this.helloMessage = this.getArguments().getString("helloMessageString");
			this.eolMessage = this.getArguments().getString("eolMessageString");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater p_inflater, final ViewGroup p_container, final Bundle p_savedInstanceState) {
		final View rootView = p_inflater.inflate(this.dialogLayoutResId, p_container, false);
		return this.setupViews(rootView);
	}

	@Override
	public void onTabReselected(final TabLayout.Tab p_tab) {
	}

	@Override
	public void onTabSelected(final TabLayout.Tab p_tab) {
		// Tabs without a WebView tag are ignored; otherwise exactly one WebView is visible
		// afterwards.
		if(p_tab.getTag() != null && p_tab.getTag() instanceof WebView) {
			final WebView wv = (WebView) p_tab.getTag();
			this.helloWebView.setVisibility(View.INVISIBLE);
			this.updateWebView.setVisibility(View.INVISIBLE);
			this.eolWebView.setVisibility(View.INVISIBLE);
			wv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTabUnselected(final TabLayout.Tab p_tab) {
	}

	@Override
	public boolean handleBackPressed() {
		// onTabSelected leaves at most one WebView visible, so at most one of these checks can
		// apply; returning false means the press was not consumed.
		if (this.helloWebView.getVisibility() == View.VISIBLE) {
			if (this.helloWebView.canGoBack()) {
				this.helloWebView.goBack();
				return true;
			}
		}

		if (this.updateWebView.getVisibility() == View.VISIBLE) {
			if (this.updateWebView.canGoBack()) {
				this.updateWebView.goBack();
				return true;
			}
		}

		if (this.eolWebView.getVisibility() == View.VISIBLE) {
			if (this.eolWebView.canGoBack()) {
				this.eolWebView.goBack();
				return true;
			}
		}

		return false;
	}
}
