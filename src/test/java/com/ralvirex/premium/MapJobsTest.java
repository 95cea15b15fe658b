/*
 * Runs the map screen's location jobs through Robolectric: the footer's reverse-geocoded address
 * under the map centre, unusable addresses and an unavailable service, centring on the device,
 * nearby taxi markers with their ETA digits and coverage circles, and refining an address. Tests
 * move the camera with moveMap or the device with placeDevice, set TestGeocoder's static results,
 * and wait for the footer's first line to change.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvirex.premium.fragment.RefineAddressFragment;
import com.ralvirex.premium.taxipro.model.ReverseGeocoderBase;
import com.ralvirex.premium.taxipro.model.requests.NearestAddressRequest;
import com.google.android.gms.maps.model.Circle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Where am I, centre on me, taxis nearby and refine address, from the map screen. */
public class MapJobsTest extends MapJobsBase {
	/**
	 * Index n holds the drawable for digit n, so an ETA digit maps straight to its image.
	 */
	private static final int[] DIGITS = {R.drawable.digit_00, R.drawable.digit_01, R.drawable.digit_02, R.drawable.digit_03,
			R.drawable.digit_04, R.drawable.digit_05, R.drawable.digit_06, R.drawable.digit_07, R.drawable.digit_08, R.drawable.digit_09};

	private int digit(int id) {
		// Reports which drawable resource the action bar's digit image was created from.
		ImageView image = (ImageView) activity.getSupportActionBar().getCustomView().findViewById(id);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void whereAmIShowsAddressUnderMapCentre() {
		startApp();
		// The first address comes from the starting camera at 51.5007, which is checked next.
		waitForLine1("1 Bridge Street");
		assertEquals(51.5007, map().getCameraPosition().target.latitude, 1e-6);
		assertTrue(line(R.id.txtAddressLine2).contains("London"));

		placeDevice(51.5075, -0.1265, "1", "Strand");
		moveMap(51.5075, -0.1265, 15);
		waitForLine1("1 Strand");
		assertTrue(activity.findViewById(R.id.btnEdit).isEnabled());
	}

	@Test
	public void unusableAddressAndUnavailableServiceAreShown() {
		startApp();
		waitForLine1("1 Bridge Street");
		// An empty geocoder result makes the footer show error_invalid_address and disables Edit.
		TestGeocoder.addresses = java.util.Collections.emptyList();
		moveMap(51.51, -0.12, 15);
		waitForLine1(activity.getString(R.string.error_invalid_address));
		assertFalse(activity.findViewById(R.id.btnEdit).isEnabled());

		// A geocoder error raises a toast with google_location_service_unavailable and leaves the
		// invalid-address text in place.
		TestGeocoder.error = "Service not available";
		moveMap(51.52, -0.12, 15);
		waitFor("toast", () -> activity.getString(R.string.google_location_service_unavailable).equals(ShadowToast.getTextOfLatestToast()));
		waitForLine1(activity.getString(R.string.error_invalid_address));
	}

	@Test
	public void centreOnMeReturnsToDevice() {
		startApp();
		waitForLine1("1 Bridge Street");
		// The camera is moved away and the device placed elsewhere first, so Centre on me must
		// both move the camera to the device and refresh the footer.
		moveMap(51.52, -0.15, 15);
		placeDevice(51.5104, -0.1204, "100", "Strand");
		activity.findViewById(R.id.btnCenterOnMe).performClick();
		waitForLine1("100 Strand");
		assertEquals(51.5104, map().getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void taxisNearbyShowMarkersEtaAndCoverageWhenZoomedOut() throws Exception {
		startApp();
		waitForLine1("1 Bridge Street");
		waitFor("taxi markers", () -> map().getMarkers().size() > 0);
		JSONArray taxis = call("GetMapMarkers", new JSONObject().put("types", new JSONArray().put("POI_TAXIS"))
				.put("latitude", 51.5007).put("longitude", -0.1246)).getJSONArray("Content");
		assertEquals(taxis.length(), map().getMarkers().size());
		// AverageEta is in seconds and integer division gives whole minutes: 420 becomes 7, shown
		// as digits 0 and 7; under ten minutes the tens digit is 0.
		int minutes = taxis.getJSONObject(0).getInt("AverageEta") / 60;
		assertTrue(minutes < 10);
		assertEquals(R.drawable.digit_00, digit(R.id.imgMinutes01));
		assertEquals(DIGITS[minutes], digit(R.id.imgMinutes02));

		// Far from any taxi, both digits turn to digit_unknown and every marker is removed.
		placeDevice(51.60, -0.40, "1", "Nowhere Lane");
		moveMap(51.60, -0.40, 15);
		waitForLine1("1 Nowhere Lane");
		waitFor("unknown digits", () -> digit(R.id.imgMinutes01) == R.drawable.digit_unknown);
		assertEquals(R.drawable.digit_unknown, digit(R.id.imgMinutes02));
		assertEquals(0, map().getMarkers().size());

		// After ten more seconds three coverage circles exist; they are visible at zoom 8 and
		// hidden again at zoom 15.
		pump(10000);
		assertEquals(3, map().getCircles().size());
		moveMap(51.5, -0.12, 8);
		for (Circle circle : map().getCircles()) {
			assertTrue(circle.isVisible());
		}
		moveMap(51.5007, -0.1246, 15);
		for (Circle circle : map().getCircles()) {
			assertFalse(circle.isVisible());
		}
	}

	@Test
	public void refineAddressChangesNumberAndPicksBusiness() {
		placeDevice(51.5160, -0.1557, "1", "Baker Street");
		// A postcode line is added to the first geocoder address, so the reverse geocoder's street
		// text carries it, as the direct call checks before the screen starts.
		TestGeocoder.addresses.get(0).setAddressLine(2, "NW1 6XE");
		NearestAddressRequest here = new NearestAddressRequest();
		here.setLatitude(51.5160);
		here.setLongitude(-0.1557);
		assertEquals("Baker Street, London, NW1 6XE", ReverseGeocoderBase.getNearestAddress(here).getAddress().getStreetText());
		startApp();
		waitForLine1("1 Baker Street");
		activity.findViewById(R.id.btnEdit).performClick();
		pump(500);
		RefineAddressFragment refine = (RefineAddressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.popupContent);
		EditText number = (EditText) refine.getView().findViewById(R.id.txtHouseNoOrBusinessName);
		// The number is typed in two steps; the footer must end with "12A" before the street,
		// while the second line keeps the town and postcode.
		number.setText("12 ");
		number.setText("12A");
		waitForLine1("12A Baker Street");
		assertEquals("London, NW1 6XE", line(R.id.txtAddressLine2));

		final ListView businesses = (ListView) refine.getView().findViewById(R.id.lstBusinesses);
		// Businesses near the address load asynchronously, and clicking the first one puts its
		// first line in the footer.
		waitFor("businesses", () -> businesses.getAdapter().getCount() > 0);
		Object business = businesses.getAdapter().getItem(0);
		clickRow(businesses, 0);
		assertEquals(((com.ralvirex.premium.taxipro.model.entities.Address) business).getFirstLine(), line(R.id.txtAddressLine1));
	}
}
