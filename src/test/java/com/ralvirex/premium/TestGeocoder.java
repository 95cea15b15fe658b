package com.ralvirex.premium;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test shadow of the platform Geocoder: every instance answers with the addresses a test set, or
 * fails with the set error message (Robolectric's own shadow keeps answers per instance, and the
 * app makes a new Geocoder for each lookup).
 */
@Implements(Geocoder.class)
public class TestGeocoder {
	public static List<Address> addresses = new ArrayList<Address>();
	public static String error;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		if (error != null) {
			throw new IOException(error);
		}
		return addresses;
	}

	@Resetter
	public static void reset() {
		addresses = new ArrayList<Address>();
		error = null;
	}
}
