/*
 * Stand-in for the service base of Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
 * which cannot be had here. No push server issues tokens: whoever starts the service hands one to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

	/** FCM calls this when it issues a new token. */
	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
