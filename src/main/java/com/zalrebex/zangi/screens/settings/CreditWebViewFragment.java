/*
 * Shows a credit web page inside a WebView, passing the user's phone number, language, app version
 * and a stored configuration value as query parameters. onCreateView sets up the WebView and loads
 * the page; the custom WebViewClient shows a progress layout while pages load and, when the main
 * page fails, reports a connection error and leaves the screen. Back presses walk the WebView
 * history before leaving.
 */
package com.zalrebex.zangi.screens.settings;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreditWebViewFragment extends BaseScreenFragment {
	private static final String TAG = CreditWebViewFragment.class.getCanonicalName();
	private WebView webView;
	private RelativeLayout progressLayout;

	public CreditWebViewFragment(){
		setScreenTab(ScreenTab.CREDIT_WEBVIEW);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
			Bundle aSavedInstanceState) {
		final View v = aInflater.inflate(R.layout.credit_webview_layout,
				aContainer, false);
		progressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
		webView = (WebView) v.findViewById(R.id.cr_web_view);
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setLongClickable(false);
		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// Replaces the plain client set above, so this client receives the page callbacks.
		webView.setWebViewClient(webViewClient);
		loadCreditUrl();
		return v;
	}

	private void loadCreditUrl() {
		try {
			// Each value is URL-encoded as UTF-8 before joining; e.g. a number "+12" becomes
			// "msisdn=%2B12&os=android".
			String phoneNumber = "msisdn=" + URLEncoder.encode(getUserPhoneNumber(), "UTF-8")
					+ "&os=android";
			phoneNumber = phoneNumber
					+ "&language="
					+ URLEncoder
							.encode(getLanguageCode(),
									"UTF-8");
			phoneNumber = phoneNumber
					+ "&appversion="
					+ URLEncoder
							.encode("1.1.6",
									"UTF-8");
			phoneNumber = phoneNumber
					+ "&appid="
					+ URLEncoder
							.encode(getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b",
											""),
									"UTF-8");
			webView.loadUrl("https://credit-webview.example?" + phoneNumber);
		} catch (UnsupportedEncodingException e) {
			Logger.error(TAG, e.toString());
		}
	}

	private void showError(boolean retry) {
		// WebView callbacks can arrive after the fragment has detached, when getResources() would
		// throw; the guard drops them.
		if (getActivity() == null || !isAdded()) {
			return;
		}
		showMessage(getResources().getString(R.string.not_connected_server_error));
		if (retry) {
			// With retry true, as onReceivedError passes, the screen is left through
			// onBackPressed, which first goes back in WebView history if it can.
			onBackPressed();
		}
	}

	private void showProgress() {
		if (getActivity() == null || !isAdded()) {
			return;
		}

		if (progressLayout.getVisibility() != View.VISIBLE) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		if (getActivity() == null || !isAdded()) {
			return;
		}

		if (progressLayout.getVisibility() == View.VISIBLE) {
			progressLayout.setVisibility(View.GONE);
		}
	}

	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
			Logger.d(TAG, "page started loading: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			Logger.d(TAG, "page finished loading: " + url);
		}

		// This callback fires for failed subresources as well as the main page. Only a main page
		// failure hides progress, shows the message and leaves the screen.
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			if (!request.isForMainFrame()) {
				return;
			}
			hideProgress();
			showError(true);
			Logger.d(TAG, "page error when loading: " + error.toString());
		}
	};

	@Override
	public void onBackPressed() {
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack(); // go back in WebView history
			} else {
				// With no history left, pending loading is stopped before the base class handles
				// the back press.
				webView.stopLoading();
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
}
