/*
 * Smoke run that builds RootActivity under Robolectric through its full setup and prints what it
 * loaded. The shadow only records loadUrl calls and fetches nothing, so the printout shows the URL
 * and extra headers the activity asked for, followed by the labels of the four tab buttons.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: `mvn -q test -Dtest=Launch` starts RootActivity under Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));
		System.out.println("URL: " + web.getLastLoadedUrl());
		System.out.println("Headers: " + web.getLastAdditionalHttpHeaders());
		for (int id : new int[] {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4}) {
			System.out.println("Tab: " + ((Button) activity.findViewById(id)).getText());
		}
	}
}
