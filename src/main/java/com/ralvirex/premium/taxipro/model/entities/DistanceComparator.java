/*
 * Orders addresses by straight-line distance from a point fixed at construction, nearest first,
 * using Location.distanceBetween.
 */
package com.ralvirex.premium.taxipro.model.entities;

import android.location.Location;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Address> {

	private double latitude;
	private double longitude;
	
	public DistanceComparator(double lat, double lon){
		latitude = lat;
		longitude = lon;
	}
	@Override
	public int compare(Address lhs, Address rhs) {
		float leftDistance = getDistanceTo(lhs);
		float rightDistance = getDistanceTo(rhs);
		// Returns -1, 1 or 0; a NaN distance fails both tests and so compares equal to everything.
		return leftDistance < rightDistance ? -1 : leftDistance > rightDistance ? 1 : 0;
	}

	private float getDistanceTo(Address address) {
		float[] results = new float[1];
		// Distances are recomputed on every comparison; results[0] receives the distance in
		// metres.
		Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, results);
		return results[0];
	}
}
