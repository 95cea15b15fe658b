package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Play services maps Marker. GoogleMap creates it and keeps it in its marker list
 * until remove() takes it out.
 */
public final class Marker {
	private final String id;
	private final List<Marker> owner;
	private LatLng position;

	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		this.id = id;
		this.owner = owner;
		this.position = options.position;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void remove() {
		owner.remove(this);
	}
}
