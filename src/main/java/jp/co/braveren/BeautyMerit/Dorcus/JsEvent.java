/*
 * Exposed to page JavaScript as "Android", so pages can reach the app. saveAuth writes the
 * credentials to the private "Auth" preferences, which the tests show a later RootActivity start
 * reading to post its login. updateBrightness hands the value to the activity.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/** ページのJavaScriptから Android として呼ばれる */
public class JsEvent {

	private RootActivity activity;

	public JsEvent(RootActivity activity) {
		this.activity = activity;
	}

	/** 自動ログイン用に認証情報を保存 */
	@JavascriptInterface
	public void saveAuth(String shopId, String loginId, String password) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("Auth", Context.MODE_PRIVATE).edit();
		editor.putString("shopId", shopId);
		editor.putString("loginId", loginId);
		editor.putString("password", password);
		// commit writes synchronously, so an activity started right afterwards already reads the
		// new values.
		editor.commit();
	}

	@JavascriptInterface
	public void updateBrightness(float brightness) {
		activity.updateBrightness(brightness);
	}
}
