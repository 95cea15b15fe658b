package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play services maps MarkerOptions: what GoogleMap.addMarker builds a Marker from.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	boolean flat;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}
}
