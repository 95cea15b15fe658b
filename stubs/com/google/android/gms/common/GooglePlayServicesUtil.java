package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services GooglePlayServicesUtil. These stand-ins are the services, so they
 * are always available.
 */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
