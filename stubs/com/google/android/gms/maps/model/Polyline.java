package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services maps Polyline. GoogleMap creates it and keeps it in its polyline
 * list until remove() takes it out.
 */
public final class Polyline {
	private final List<LatLng> points;
	private final List<Polyline> owner;

	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.points = new ArrayList<LatLng>(options.points);
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		owner.remove(this);
	}
}
