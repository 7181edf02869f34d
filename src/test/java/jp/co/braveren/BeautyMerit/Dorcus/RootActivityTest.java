/*
 * Robolectric tests of RootActivity and its helper classes, driving the WebView through its
 * shadow. Each test builds a fresh activity with start(), then reaches the clients and the
 * "Android" JavaScript interface the activity registered, and checks the URLs, headers and POST
 * bodies the shadow recorded. PostShadow replaces the WebView shadow for the whole class so that
 * postUrl calls are kept. Work posted to the main looper, such as dialogs, fragment changes and
 * local broadcasts, only takes effect after idle().
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootActivityTest.PostShadow.class)
public class RootActivityTest {

	/**
	 * Every expected URL is built on this base; the activity's pages sit under ROOT + "/sp/".
	 */
	private static final String ROOT = "http://localhost";

	/** Robolectric's WebView records no postUrl */
	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		String postedUrl;
		byte[] postData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postData = data;
		}
	}

	private static RootActivity start() {
		return Robolectric.buildActivity(RootActivity.class).setup().get();
	}

	private static WebView web(RootActivity activity) {
		return activity.findViewById(R.id.web);
	}

	private static PostShadow shadow(RootActivity activity) {
		return Shadow.extract(web(activity));
	}

	private static JsEvent js(RootActivity activity) {
		// The cast needs the object registered as "Android" to be a JsEvent.
		return (JsEvent) shadow(activity).getJavascriptInterface("Android");
	}

	private static void idle() {
		// Runs all tasks queued on the main looper; without it, posted work would not have
		// happened yet when the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsTopPageWithHeaders() {
		PostShadow web = shadow(start());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		assertEquals(ROOT + "/sp/", web.getLastLoadedUrl());
		assertEquals("jp.co.braveren.BeautyMerit.Dorcus", headers.get("App-Id"));
		assertEquals("true", headers.get("Android-Token"));
		assertEquals("", headers.get("Push-Token"));
		assertEquals("", headers.get("Registration-Identifier"));

		// An activity started with FLAG_ACTIVITY_BROUGHT_TO_FRONT is already finishing after
		// create().
		Intent front = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		assertTrue(Robolectric.buildActivity(RootActivity.class, front).create().get().isFinishing());
	}

	@Test
	public void savedAuthPostsLogin() {
		js(start()).saveAuth("s 1", "id&2", "p=w");
		RootActivity activity = start();
		PostShadow web = shadow(activity);
		assertEquals(ROOT + "/sp/login/", web.postedUrl);
		assertEquals("shop_code=s+1&login_id=id%262&password=p%3Dw", new String(web.postData));
		assertNull(web.getLastLoadedUrl());
		// historyが無いまま最初のページが終わる
		web.getWebViewClient().onPageFinished(web(activity), ROOT + "/sp/");
	}

	@Test
	public void tabLoadsItsPageAndMarksIt() {
		RootActivity activity = start();
		activity.updateBrightness(0.2f);
		View tab2 = activity.findViewById(R.id.tab2);
		tab2.performClick();
		assertEquals(ROOT + "/sp/reserve1/", shadow(activity).getLastLoadedUrl());
		for (int id : new int[] {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4}) {
			int shape = id == R.id.tab2 ? R.drawable.button_shape_on : R.drawable.button_shape_off;
			assertEquals(shape, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
		}
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
				activity.getWindow().getAttributes().screenBrightness, 0f);

		activity.findViewById(R.id.tab3).performClick();
		assertEquals(ROOT + "/sp/shop/", shadow(activity).getLastLoadedUrl());
		activity.findViewById(R.id.tab4).performClick();
		assertEquals(ROOT + "/sp/my/top/", shadow(activity).getLastLoadedUrl());
	}

	@Test
	public void backLoadsPageBefore() {
		RootActivity activity = start();
		PostShadow web = shadow(activity);
		WebViewClient client = web.getWebViewClient();
		// The client claims the link, and the activity loads it itself with its headers.
		assertTrue(client.shouldOverrideUrlLoading(web(activity), ROOT + "/sp/login/"));
		assertEquals(ROOT + "/sp/login/", web.getLastLoadedUrl());
		assertEquals("true", web.getLastAdditionalHttpHeaders().get("Android-Token"));

		// The shadow now reports that it can go back, the state in which Back is checked.
		web.setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Finishing pages by hand builds history as /sp/, /sp/login/, /sp/shop/.
		for (String page : new String[] {"/sp/", "/sp/login/", "/sp/shop/"}) {
			client.onPageFinished(web(activity), ROOT + page);
		}
		// Back reloads the page before the current one through the activity, with ?group=default
		// added to the login page. Once that reload finishes, the next Back goes to /sp/.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(ROOT + "/sp/login/?group=default", web.getLastLoadedUrl());

		client.onPageFinished(web(activity), ROOT + "/sp/login/?group=default");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(ROOT + "/sp/", web.getLastLoadedUrl());
	}

	@Test
	public void menuLogsOut() {
		RootActivity activity = start();
		js(activity).saveAuth("s", "id", "pw");
		idle();
		assertEquals("店舗一覧", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(ROOT + "/sp/logout/", shadow(activity).getLastLoadedUrl());
		SharedPreferences auth = activity.getSharedPreferences("Auth", 0);
		assertNull(auth.getString("loginId", null));
		assertNull(auth.getString("password", null));
		assertEquals("s", auth.getString("shopId", null));
	}

	@Test
	public void loadingShownWhilePageLoads() {
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
		RootActivity activity = controller.get();
		WebViewClient client = shadow(activity).getWebViewClient();
		client.onPageStarted(web(activity), ROOT + "/sp/", null);
		idle();
		assertTrue(activity.loadingDialogFragment.isAdded());
		client.onPageFinished(web(activity), ROOT + "/sp/");
		idle();
		assertFalse(activity.loadingDialogFragment.isAdded());

		controller.pause();
		client.onPageStarted(web(activity), ROOT + "/sp/", null);
		idle();
		assertFalse(activity.loadingDialogFragment.isAdded());
	}

	@Test
	public void pageScriptsReachTheActivity() {
		RootActivity activity = start();
		js(activity).updateBrightness(0.5f);
		assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);

		boolean[] confirmed = {false};
		// The receiver records whether the result was confirmed, so pressing OK must turn
		// confirmed[0] true.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadow(activity).getWebChromeClient().onJsAlert(web(activity), ROOT, "hello", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void newTokenIsSentOnNextLoad() {
		RootActivity activity = start();
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok1");
		idle();
		activity.findViewById(R.id.tab1).performClick();
		Map<String, String> headers = shadow(activity).getLastAdditionalHttpHeaders();
		assertEquals("tok1", headers.get("Push-Token"));
		assertEquals("tok1", headers.get("Registration-Identifier"));
	}
}
