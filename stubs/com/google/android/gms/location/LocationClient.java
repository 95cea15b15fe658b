package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play services LocationClient. It hands on to the platform LocationManager: the
 * last fix is the newer of the GPS and network ones, and updates come from the network provider,
 * and also from GPS for PRIORITY_HIGH_ACCURACY, on the main looper. connect() reports
 * onConnected at once.
 */
public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected = false;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	@Override
	public void connect() {
		connected = true;
		connectionCallbacks.onConnected(null);
	}

	/**
	 * Updates still registered stop with the connection.
	 */
	@Override
	public void disconnect() {
		for (android.location.LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (gps == null || (network != null && network.getTime() > gps.getTime())) {
			return network;
		}
		return gps;
	}

	/**
	 * A listener registered again replaces its earlier request. After the request's number of
	 * updates the listener is removed.
	 */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			private int delivered = 0;

			@Override
			public void onLocationChanged(Location location) {
				if (++delivered >= request.numUpdates) {
					removeLocationUpdates(listener);
				}
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0,
				platformListener, Looper.getMainLooper());
		if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0,
					platformListener, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}
}
