/*
 * Base screen that loads one web page, given by the subclass's getUrl, into a WebView with
 * JavaScript enabled. A progress bar follows the loading and is hidden at 100 percent. onCreate
 * sets up the layout, so a subclass that binds the title bar must do it after calling
 * super.onCreate; onDestroy releases the WebView.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dranovel.market.R;

/**
 * 标题栏下显示一个网页的界面，子类由getUrl()给出网页地址。
 * 标题栏（title_simple）由子类在onCreate之后用TitleSimpleView绑定。
 */
public abstract class WebActivity extends Activity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, otherwise the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_activity);
		progressBar = (ProgressBar) findViewById(R.id.web_pb);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本界面打开
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// For example, progress 40 shows the bar at 40, and 100 hides it; a new page load
				// below 100 shows the bar again.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		// getUrl is called inside super.onCreate, so a subclass must be able to return the URL
		// before the rest of its own onCreate runs.
		webView.loadUrl(getUrl());
	}

	@Override
	public void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	public abstract String getUrl();
}
