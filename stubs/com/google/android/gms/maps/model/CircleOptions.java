package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play services maps CircleOptions: what GoogleMap.addCircle builds a Circle from.
 */
public final class CircleOptions {
	LatLng center;
	double radius;
	int fillColor;
	/**
	 * Stroke colour and width start at 0, unlike Play services' black 10-pixel stroke.
	 */
	int strokeColor;
	float strokeWidth;
	boolean visible = true;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public CircleOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
