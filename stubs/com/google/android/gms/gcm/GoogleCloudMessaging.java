package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Play services GoogleCloudMessaging. There is no push service to register with, so
 * the registration id is made from the app's package and the sender id.
 */
public final class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		return context.getPackageName() + ":" + senderId;
	}
}
