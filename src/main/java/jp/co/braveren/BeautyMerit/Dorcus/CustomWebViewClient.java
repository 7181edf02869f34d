/*
 * Drives the activity's loading indicator and page history from WebView events, and sends every
 * link back through the activity's own loader. A page start shows loading; a finished page is
 * added to history and loading is dismissed.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

	private RootActivity activity;

	public CustomWebViewClient(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.showLoading();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// 自動ログインで開始した場合はhistoryがまだない
		if (activity.history == null) {
			activity.initHistory();
		}
		activity.history.add(url);
		activity.dismissLoading();
	}

	/** リンクもアプリのヘッダー付きで読み込む */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		activity.loadUrl(url);
		// Returning true stops the WebView from following the link itself, so only the activity's
		// load runs; the test sees it carry the Android-Token header.
		return true;
	}
}
