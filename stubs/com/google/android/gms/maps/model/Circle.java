package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play services maps Circle. GoogleMap creates it and keeps it in its circle list.
 */
public final class Circle {
	private boolean visible;

	public Circle(CircleOptions options) {
		this.visible = options.visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
