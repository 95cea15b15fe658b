package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Play services LocationListener: receives the fixes LocationClient requested.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
