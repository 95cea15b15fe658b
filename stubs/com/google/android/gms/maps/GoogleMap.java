package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play services GoogleMap. Nothing is drawn: the map keeps the camera and the
 * markers, circles and polylines added to it. Camera moves apply at once: the callback's onFinish
 * runs, then the camera-change listener is told.
 * <p>
 * Test hooks, standing for the user: moveCamera (a pan or zoom), clickMarker, clickInfoWindow;
 * getInfoWindowView, getMarkers, getCircles and getPolylines show the map's state.
 */
public final class GoogleMap {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/** The plain view standing for the map, set by SupportMapFragment; its size frames bounds. */
	View view;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int nextMarkerId = 0;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private Marker infoWindowMarker;
	private View infoWindowView;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		if (update.bounds != null) {
			camera = new CameraPosition(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding));
		} else {
			camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
		}
		if (callback != null) {
			callback.onFinish();
		}
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	/**
	 * The largest zoom at which the bounds fit the map view less the padding on each side, with
	 * 256 dp world tiles in Web Mercator. Before the view is laid out the screen size is used.
	 */
	private float zoomToFit(LatLngBounds bounds, int padding) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		double world = 256 * metrics.density;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = Math.min(log2((width - 2 * padding) / world / lngFraction),
				log2((height - 2 * padding) / world / latFraction));
		return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/**
	 * Test hook: the user taps the marker. Unless the listener consumes the click, the marker's
	 * info window opens with the view from the info window adapter.
	 */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			infoWindowMarker = marker;
			infoWindowView = null;
			if (infoWindowAdapter != null) {
				infoWindowView = infoWindowAdapter.getInfoWindow(marker);
				if (infoWindowView == null) {
					infoWindowView = infoWindowAdapter.getInfoContents(marker);
				}
			}
		}
	}

	/**
	 * Test hook: the user taps the marker's info window.
	 */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * Test hook: the adapter's view of the open info window, or null when none is open or its
	 * marker has been removed.
	 */
	public View getInfoWindowView() {
		return markers.contains(infoWindowMarker) ? infoWindowView : null;
	}

	/** Test hook: the markers on the map. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Test hook: the circles on the map. */
	public List<Circle> getCircles() {
		return Collections.unmodifiableList(circles);
	}

	/** Test hook: the polylines on the map. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}
}
