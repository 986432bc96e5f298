/*
 * Base dialog fragment that reads its layout resource id, full-screen flag and link handling flag
 * from the fragment arguments and picks a frameless modal theme from them. Subclasses inflate
 * dialogLayoutResId, attach closeClickListener to their close button, and use LinkWebViewClient on
 * WebViews whose links should open outside the app.
 */
package com.obnomex.p4p.ui.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.res.StyleResourceIds;
import app.webclient.DeepLinkWebViewClient;
import com.obnomex.p4p.core.BaseDialogFragment;

public class BaseMessageDialog extends BaseDialogFragment {

	public static final String DIALOG_LAYOUT_RES_ID = "dialogLayoutResId";
	public static final String DIALOG_FULLSCREEN = "shouldDialogBeFullScreen";
	public static final String SHOULD_OPEN_EXTENRAL_BROWSER = "shouldOpenExternalBrowser";
	protected View mCloseButton;
	protected View mToolbar = null;
	protected int dialogLayoutResId;
	protected boolean shouldDialogBeFullScreen = false;
	protected boolean opensLinksInExternalBrowser = false;
	protected android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			BaseMessageDialog.this.dismiss();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getArguments() != null) {
			// Without arguments the layout id stays 0 and both flags stay false.
			this.dialogLayoutResId = this.getArguments().getInt(DIALOG_LAYOUT_RES_ID);
			this.shouldDialogBeFullScreen = this.getArguments().getBoolean(DIALOG_FULLSCREEN);
			this.opensLinksInExternalBrowser = this.getArguments().getBoolean(SHOULD_OPEN_EXTENRAL_BROWSER);
		}
		// getStyle reads shouldDialogBeFullScreen, so this call must come after the arguments are
		// read.
		this.setStyle(STYLE_NO_FRAME, this.getStyle());
	}

	protected int getStyle() {
		if (this.shouldDialogBeFullScreen) {
			return StyleResourceIds.AppTheme_ModalFullScreenDialog;
		} else {
			return StyleResourceIds.AppTheme_ModalDialog;
		}
	}

	/**
	 * Lets DeepLinkWebViewClient handle a URL first and hands any other URL to an ACTION_VIEW
	 * intent. When the URL is null or the intent cannot be started, it returns false so the
	 * WebView loads the URL itself.
	 */
	public class LinkWebViewClient extends DeepLinkWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			try {
				if (url != null) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					BaseMessageDialog.this.startActivity(intent);
					return true;
				}
			} catch (final Throwable e) {
				// nothing to do
			}

			return false;
		}

	}
}
