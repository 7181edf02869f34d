/*
 * Relays each new push token to RootActivity by local broadcast, with action "MyFCMToken" and
 * extra "token"; the activity sends it on its next load.
 */
package jp.co.braveren.BeautyMerit.Dorcus;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/** 新しいトークンをRootActivityに渡す */
	@Override
	public void onNewToken(String token) {
		Intent intent = new Intent("MyFCMToken");
		intent.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
