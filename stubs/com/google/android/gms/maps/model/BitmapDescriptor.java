package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play services maps BitmapDescriptor: names the drawable a marker shows.
 */
public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
