/*
 * Shows a web page in a WebView, taking the address, an optional title and a flag to hide the top
 * bar from the launching intent. Links to http or https addresses load inside the same view, and
 * other link schemes are consumed without being opened. Page scripts can call a bridge object
 * named jsi to show a toast or close the screen.
 */
package com.drarolia.burn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarolia.burn.R;

/**
 * Browser
 */
public class BrowserActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout topbar_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
		TextView topbar_title = (TextView) findViewById(R.id.topbar_title);

		Intent intent = getIntent();
		// The title is replaced only when the extra is present, so the layout's default text stays
		// otherwise.
		if (intent.getStringExtra("title") != null) {
			topbar_title.setText(intent.getStringExtra("title"));
		}

		topbar_back.setOnClickListener(this);
		// The flag defaults to false, so the top bar stays visible unless the caller asks to hide
		// it.
		if (intent.getBooleanExtra("hidetop", false)) {
			findViewById(R.id.rela_topbar).setVisibility(View.GONE);
		}
		
		WebView webview = (WebView) findViewById(R.id.webView);
		if (intent.getStringExtra("url") != null) {
			webview.loadUrl(intent.getStringExtra("url"));
		}

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView handle a null address itself. Returning true
				// for any other address means schemes other than http and https are swallowed, not
				// loaded.
				if (url == null)
					return false;
				try {
					if (url.startsWith("http:") || url.startsWith("https:")) {
						view.loadUrl(url);
						return true;
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}
		});
		// Only methods marked with @JavascriptInterface are reachable from the page, as methods of
		// window.jsi.
		webview.addJavascriptInterface(new JSInterface(), "jsi");

	}

	/**
	 * 返回 Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.topbar_back) {
			this.finish();
		}
	}

	/**
	 * showJsText has an empty body, so calls to it have no effect. The two closeWindow overloads
	 * differ only in whether a toast is shown before the activity finishes.
	 */
	private final class JSInterface {

		@JavascriptInterface
		public void showJsText(String text) {

		}

		@JavascriptInterface
		public void showToast(String message) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void closeWindow(String message) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			finish();
		}

		@JavascriptInterface
		public void closeWindow() {
			finish();
		}

	}

}
