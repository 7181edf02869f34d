/*
 * Replaces the WebView's JavaScript alert with a native dialog that shows the message and confirms
 * the JsResult when OK is pressed.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

	private RootActivity activity;

	public MyWebChromeClient(RootActivity activity) {
		this.activity = activity;
	}

	/** JavaScriptのalertをダイアログで表示 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Not cancelable, so OK is the only way out and confirm() always runs before the dialog
		// closes.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.show();
		// True tells the WebView the alert is handled here, so the page's script waits until
		// result.confirm() is called.
		return true;
	}
}
