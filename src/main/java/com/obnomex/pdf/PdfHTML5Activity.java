/*
 * Shows one HTML page in a WebView with a progress bar, and opens links outside the page's
 * directory in other apps. launchArticle starts it with the item's URL as "EXTRA_URI". onCreate
 * derives the base directory from that URL and finishes at once when no URL is given. onStart
 * configures the WebView, attaches both clients and loads the URL. A load error shows a dialog
 * that closes the activity, and onStop clears the view and the in-memory cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.res.ItemIds;
import app.res.StringResources;
import app.res.ViewIds;

import app.webclient.DeepLinkWebViewClient;

import media.PdfMedia;

public class PdfHTML5Activity extends PdfReaderBaseActivity {
    public static final String TAG = "PdfHTML5Activity";
	private WebView webView;
	private ProgressBar progressBar;

	WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			new StringBuilder().append(sourceID).append("/line:").append(lineNumber).append("/msg: ").append(message);
		}
	};
	private String uri = null;
	private String baseUrl = "";
	
	/**
	 * Returns false without starting anything when the item has no URL or when starting fails.
	 */
	public static boolean launchArticle(Activity activity, PdfMedia.HtmlMediaItem mediaItem, PdfMedia pdfMedia) {
		try {
            String uri = mediaItem.getUrl();
            if (uri == null)
                return false;
            activity.startActivity(new Intent(activity, PdfHTML5Activity.class).putExtra("EXTRA_URI", uri));
            return true;
		} catch (Throwable t) {
			Log.e(TAG, "Error launching article", t);
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}
	
	public void closeActivity(View v) {
		finish();
	}
	
	private WebViewClient viewClient = new DeepLinkWebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error shows a dialog that the OK button or a cancel closes, and either one
			// also closes the activity; touches outside do not dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
			
			if(description == null)
				description = getString(StringResources.unknown_browser_error);
			builder.setMessage(getString(StringResources.browser_error, description));
			
			builder.setNeutralButton(getString(StringResources.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeActivity(null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeActivity(null);
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links under the base directory stay in the WebView. Any other link goes to an
			// ACTION_VIEW intent and the method returns true, so the WebView never loads it, even
			// when no app handles the intent.
			if (url.startsWith(baseUrl))
				return false;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No activity for url " + url, e);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			uri = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable t) {
		}
		
		// get base url
		try {
			// Drops the query and fragment, then keeps everything up to the last slash. Example:
			// "a/b/index.html?p=1#s" gives "a/b/index.html" and then "a/b/". A null uri throws
			// here, and baseUrl stays empty.
			String withoutQuery = uri.split("[?#]", 2)[0];
			baseUrl = withoutQuery.substring(0, withoutQuery.lastIndexOf('/') + 1);
		} catch (Throwable t){}
		
		if (uri == null) {
			// no uri -> directly finish
			finish();
			return;
		}
		
		setContentView(ItemIds.pdf_html5_activity);
		webView = findViewById(ViewIds.webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// javascript
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		
        // allow access to local files
        webView.getSettings().setAllowFileAccess(true);
		
		// links outside the base url are opened externally
		webView.setWebViewClient(viewClient);

		webView.setWebChromeClient(chromeClient);

		// built-in zoom controls
		webView.getSettings().setBuiltInZoomControls(true);
		// hide zoom buttons (since api >= 11)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.getSettings().setDisplayZoomControls(false);


		// The progress bar is looked up before loadUrl because the client's start and finish
		// callbacks toggle it.
		progressBar = findViewById(ViewIds.webViewProgressBar);

		webView.loadUrl(uri);
	}
	@Override
	protected void onStop() {
		super.onStop();

        webView.clearView();
		// false keeps the disk cache files and clears only the in-memory cache.
		webView.clearCache(false);
	}
}
