/*
 * Hosts a web app inside a WebView and adds native behaviour around it. On creation it saves the
 * screen brightness and sets up the WebView with a JavaScript bridge named "Android". It then
 * either posts stored credentials to the login page or loads the first tab. Tab buttons, the
 * options menu and the back key all navigate through loadUrl, which attaches the stored push token
 * as request headers. A local broadcast receiver, live between onStart and onStop, saves each new
 * token together with the app's version code. The loading dialog is only added or removed while
 * fragmentEditable is true, which holds from onResume until onPause.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class RootActivity extends FragmentActivity {

	private static final String TAG = "jp.co.braveren";

	private static final String PROPERTY_REG_ID = "registrationId";
	/**
	 * Despite holding a version string, this is used only as the SharedPreferences key under which
	 * the integer version code is stored and read.
	 */
	public static final String PROPERTY_APP_VERSION = "1.0.0";

	public static final int DIALOG_ID_LOADING = 0;
	/**
	 * Evaluates to 1, one past the loading dialog id.
	 */
	public static final int DIALOG_ID_AUTH = DIALOG_ID_LOADING + 1;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

	/**
	 * Created once in onCreate and reused; showLoading and dismissLoading do nothing while it is
	 * null.
	 */
	protected DialogFragment loadingDialogFragment;
	public float defaultBrightness;

	/*
	 * FragmentのジャーナルとonTransactionの状態がバッティングしてエラーが出るのを回避
	 * 
	 * Starts as FALSE because we don't know our state. A dialog-showing method only
	 * does the fragment transaction while this is TRUE.
	 * 
	 * Set to TRUE in onResume(); set to FALSE in onStart(), onPause() and onStop().
	 */
	private boolean fragmentEditable = false;

	/**
	 * Records the last requested state even when the fragment transaction was skipped. A
	 * showLoading call while paused sets it, so later showLoading calls will not show the dialog
	 * until dismissLoading resets it.
	 */
	private boolean isShowDialog = false;

	/**
	 * Read by onKeyDown as a stack of visited URLs whose last element is the current page.
	 */
	protected ArrayList<String> history;

	private WebView webView;
	private String regid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both flags are reset so a recreated activity starts with no dialog and no transactions
		// allowed.
		fragmentEditable = false;
		isShowDialog = false;

		// 元の画面の明るさを保存しておく
		saveBrightness();

		// A launch that only brought an existing task forward finishes this instance before the
		// layout exists; the return keeps the rest of onCreate from touching a null webView.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.main);

		this.webView = findViewById(R.id.web);
		// Passing true also clears on-disk files, so every launch fetches pages from the server.
		this.webView.clearCache(true);
		this.webView.setVerticalScrollbarOverlay(true);
		this.webView.setWebViewClient(new CustomWebViewClient(this));
		this.webView.setWebChromeClient(new MyWebChromeClient(this));
		this.webView.getSettings().setJavaScriptEnabled(true);
		// The JavaScript interface only works because JavaScript is enabled on the line above.
		this.webView.addJavascriptInterface(new JsEvent(this), "Android");

		loadingDialogFragment = new LoadingDialogFragment();

		// autoLogin returns true only when it has already posted a login request; otherwise the
		// home page of the first tab loads.
		if (!autoLogin()) {
			loadWebView(R.id.tab1);
		}

	}

	@Override
	protected void onStart() {
		// 基底メソッドコール前は必ずFALSEに戻す
		fragmentEditable = false;
		super.onStart();
		// FCMのID関連 Receverを登録
		LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver, new IntentFilter("MyFCMToken"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// OK to DO fragment transactions
		fragmentEditable = true;
	}

	@Override
	protected void onPause() {
		// Runs before the flag is cleared, so the dismiss transaction is still allowed here.
		dismissLoading();
		super.onPause();
		// NOT OK to do fragment transactions
		fragmentEditable = false;
	}

	@Override
	protected void onStop() {
		// 基底メソッドコール前は必ずFALSEに戻す
		fragmentEditable = false;
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
	}

	/** 登録取得内容が正しいかチェック */
	private String getRegistrationId() {
		final SharedPreferences prefs = getFCMPreferences();

		// 登録IDを取得
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// 登録挙動があるかどうかチェック
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// アプリバージョンを取得
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(this);

		// アプリのバージョンに変更があったら登録IDを改めてもらうようにする
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/** 設定ファイルを取得 */
	private SharedPreferences getFCMPreferences() {
		return getSharedPreferences(RootActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/** アプリバージョンのチェック */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception, so a lookup failure for the app's own package crashes
			// the caller.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/** 登録IDを保存 */
	private void storeRegistrationId(String registrationId) {
		final SharedPreferences prefs = getFCMPreferences();
		int appVersion = getAppVersion(this);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the next read of these preferences sees the new token.
		editor.commit();
	}

	/** WebViewにアクセスするURLを作成 */
	private void loadWebView(int tabId) {
		// History restarts on every tab load, so the back key never leaves the current tab's
		// pages.
		initHistory();

		String url = "";

		// Restores the brightness saved in onCreate, undoing any change made through
		// updateBrightness.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = defaultBrightness;
		getWindow().setAttributes(params);

		// An id that matches no tab leaves url as "", and that empty string is still passed to
		// loadUrl.
		if (tabId == R.id.tab1) {
			url = getString(R.string.root_url) + "/sp/";
		} else if (tabId == R.id.tab2) {
			url = getString(R.string.root_url) + "/sp/reserve1/";
		} else if (tabId == R.id.tab3) {
			url = getString(R.string.root_url) + "/sp/shop/";
		} else if (tabId == R.id.tab4) {
			url = getString(R.string.root_url) + "/sp/my/top/";
		}

		loadUrl(url);
	}

	private boolean autoLogin() {

		SharedPreferences auth = getSharedPreferences("Auth", MODE_PRIVATE);

		String shopId = auth.getString("shopId", null);
		String loginId = auth.getString("loginId", null);
		String password = auth.getString("password", null);

		if (shopId != null && loginId != null && password != null) {
			// Values are form-encoded, so a shop id of "A B" is sent as shop_code=A+B. postUrl
			// bypasses loadUrl, so this request carries none of the token headers.
			String postData = "shop_code=" + URLEncoder.encode(shopId) + "&"
					+ "login_id=" + URLEncoder.encode(loginId) + "&"
					+ "password=" + URLEncoder.encode(password);

			this.webView.postUrl(getString(R.string.root_url)
					+ "/sp/login/", postData.getBytes());

			return true;
		}

		return false;

	}

	/**
	 * Once loginId and password are removed, autoLogin returns false on the next launch; shopId is
	 * kept.
	 */
	protected void clearAuth() {
		SharedPreferences auth = getSharedPreferences("Auth", MODE_PRIVATE);
		SharedPreferences.Editor saveAuth = auth.edit();
		saveAuth.remove("token");
		saveAuth.remove("loginId");
		saveAuth.remove("password");
		saveAuth.commit();
	}

	/**
	 * メニュークリック時の処理
	 */
	public void onClickMenu(View v) {
		// タブのボタンをすべてOFFの状態に戻す
		LinearLayout tabBar = findViewById(R.id.tab_bar);
		// Every child of tab_bar is reset first, so exactly one tab, the clicked view, ends up
		// marked on.
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			View tab = tabBar.getChildAt(i);
			tab.setBackgroundResource(R.drawable.button_shape_off);
		}

		//クリックされたボタンのみON状態にする
		v.setBackgroundResource(R.drawable.button_shape_on);

		loadWebView(v.getId());
	}

	protected void initHistory() {
		this.history = new ArrayList<String>();
	}

	public void loadUrl(String url) {

		// Reads the token directly without getRegistrationId's version check, and sends "" when
		// none is stored.
		String registrationId = getFCMPreferences().getString(PROPERTY_REG_ID, "");

		HashMap<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Registration-Identifier", registrationId);
		Log.i(TAG, "Sending registrationID.");
		extraHeaders.put("Push-Token", registrationId);
		extraHeaders.put("App-Id", this.getPackageName());
		extraHeaders.put("Android-Token", "true");

		webView.loadUrl(url, extraHeaders);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// デバッグ環境下は下記のオプションを表示しない
		if(this.getString(R.string.root_url).matches(".*\\d.*")) {
			return true;
		}

		boolean result = super.onCreateOptionsMenu(menu);
		// This is the only item, and onOptionsItemSelected does not check the id, so selecting
		// anything logs out.
		menu.addSubMenu(Menu.NONE, Menu.FIRST, Menu.NONE, "店舗一覧");

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The logout page is requested first, and then the stored credentials are cleared.
		loadUrl(getString(R.string.root_url) + "/sp/logout/");
		clearAuth();

		return super.onOptionsItemSelected(item);
	}

	public void showLoading() {
		// DETERMINE what state we are in
		if(isShowDialog == false && fragmentEditable == true){
			if (loadingDialogFragment != null && loadingDialogFragment instanceof DialogFragment) {
				// The isAdded check prevents a second add while an earlier show transaction is
				// still pending.
				if (!loadingDialogFragment.isVisible() && !loadingDialogFragment.isAdded()) {
					loadingDialogFragment.show(getSupportFragmentManager(), "loading");
				}
			}
		}

		isShowDialog = true;
	}

	public void dismissLoading() {
		// DETERMINE what state we are in
		if(isShowDialog == true && fragmentEditable == true){
			if (loadingDialogFragment != null && loadingDialogFragment instanceof DialogFragment) {
				if (loadingDialogFragment.isVisible() || loadingDialogFragment.isAdded())
					loadingDialogFragment.dismiss();
			}
		}
		isShowDialog = false;
	}

	/**
	 * Public and static so the fragment manager can recreate it without an enclosing activity
	 * instance.
	 */
	public static class LoadingDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage("Loading...");
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/** 戻るボタン押下時の動作 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the WebView can go back but history holds one entry or fewer, the key is consumed
		// and nothing happens.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// historyが最後の画面でなければ一つ戻る
			if (history.size() > 1) {
				// 今の画面を削除
				history.remove(history.size() - 1);

				// With history [A, B, C], C is dropped, beforeUrl becomes B, and B is removed too,
				// leaving [A] before B loads.
				String beforeUrl = history.get(history.size() - 1);
				history.remove(history.size() - 1);

				// loginに戻ろうとするときは直接groupパラメータをつける
				if (beforeUrl.indexOf("/login/") != -1
						&& beforeUrl.indexOf("group=") == -1) {
					this.loadUrl(getString(R.string.root_url)
							+ "/sp/login/?group="
							+ getString(R.string.group_key));
					Log.i(TAG, "History back with login.");
				} else {
					this.loadUrl(beforeUrl);
				}
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void saveBrightness() {
		// The window default is -1, meaning follow the system setting, so restoring it hands
		// brightness back to the system.
		defaultBrightness = getWindow().getAttributes().screenBrightness;
	}

	public void updateBrightness(final float brightness) {
		// Posted to the UI thread because window attributes may only be changed there, so callers
		// on other threads can use this method.
		runOnUiThread(new Runnable() {
			public void run() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = brightness;
				getWindow().setAttributes(params);
			}
		});
	}

	private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the "token" extra of the "MyFCMToken" broadcast and stores it with the current
			// version code.
			String token = intent.getExtras().getString("token");
			storeRegistrationId(token);
		}
	};

}
