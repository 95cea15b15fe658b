/*
 * Drives the quick-pick popup on the map screen end to end. Each test places the device and starts
 * the app, opens the popup with the favourite button, then follows one of its navigation rows into
 * a sub-page. Server-side setup goes through call with the session token: saving favourites,
 * confirming offers and reading markers back. UI steps click rows or buttons and then pump or
 * waitFor, so asynchronous loads finish before the asserts run. Favourites are cached in the
 * session, so a test that changes them on the server clears and reloads that cache before opening
 * the popup.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.premium.fragment.BookingFragment;
import com.ralvirex.premium.fragment.SaveFavouriteFragment;
import com.ralvirex.premium.fragment.SelectPOIFragment;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.Level2POI;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.view.QuickPickItem;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Quick pick (the favourite button) and its pages. */
public class QuickPickJobsTest extends MapJobsBase {

	/**
	 * Saves a favourite directly on the server rather than through the UI. The same
	 * number-and-street text is sent as both address and addressText. It returns the FavouriteId
	 * from the response Content so the test can find the row later.
	 */
	private int saveFavourite(String number, String street, double latitude, double longitude) throws Exception {
		return call("SaveFavourite", new JSONObject().put("token", token()).put("address", number + " " + street)
				.put("houseNumberOrBusinessName", number).put("streetName", street).put("addressText", number + " " + street)
				.put("latitude", latitude).put("longitude", longitude)).getJSONObject("Content").getInt("FavouriteId");
	}

	private void reloadFavourites() {
		// Clearing FAVOURITES first is what lets the wait below detect the fresh load; without it
		// the check would pass at once on the stale list that lacks the favourite just saved.
		TaxiProApp.getSession().FAVOURITES = null;
		TaxiProApp.getFavourites();
		waitFor("favourites", () -> TaxiProApp.getSession().FAVOURITES != null);
	}

	/**
	 * The 500 ms pump gives the popup time to appear before its footer list is read.
	 */
	private ListView openQuickPick() {
		activity.findViewById(R.id.btnFavourite).performClick();
		pump(500);
		return footerList();
	}

	/**
	 * Matches rows by adapter item id, which for navigation rows is compared with an R.id value.
	 * This way the test does not depend on how many favourite rows come first. It fails the test
	 * if no row has that id.
	 */
	private void clickNavigation(ListView list, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				clickRow(list, i);
				return;
			}
		}
		throw new AssertionError("No row " + id);
	}

	private void startAt(double latitude, double longitude, String number, String street) {
		placeDevice(latitude, longitude, number, street);
		startApp();
		// Waiting for the footer's first line to show the placed address means later steps start
		// from a settled map.
		waitForLine1(number + " " + street);
	}

	/**
	 * The popup lists nearby favourites first, then six fixed rows, with Nearby places as the
	 * first of them.
	 */
	@Test
	public void quickPickListsNearestFavouritesThenNavigation() throws Exception {
		startAt(51.5007, -0.1246, "1", "Bridge Street");
		logIn("alex@example.com", "secret");
		saveFavourite("1", "Bridge Street", 51.5007, -0.1246);
		reloadFavourites();
		ListView list = openQuickPick();
		// With seven rows, 7 - 6 = 1 favourite, so row 0 is the saved address and row 1 is Nearby
		// places; the test accepts one to three favourite rows.
		int favourites = list.getAdapter().getCount() - 6;
		assertTrue(favourites >= 1 && favourites <= 3);
		assertEquals("1 Bridge Street", ((Address) list.getAdapter().getItem(0)).getFirstLine());
		assertEquals(R.id.qpNearbyPlaces, ((QuickPickItem) list.getAdapter().getItem(favourites)).getId());

		// The device moves while the map is panned to 51.52. Choosing Current location must
		// recentre on the device, which the camera latitude 51.5104 confirms.
		placeDevice(51.5104, -0.1204, "100", "Strand");
		moveMap(51.52, -0.15, 15);
		clickNavigation(openQuickPick(), R.id.qpCurrent);
		waitForLine1("100 Strand");
		assertEquals(51.5104, map().getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void nearbyPlacesListsNearestFirst() {
		startAt(51.5226, -0.1571, "1", "Baker Street");
		clickNavigation(openQuickPick(), R.id.qpNearbyPlaces);
		final ListView list = footerList();
		// Nearby places load asynchronously, so the list stays empty until the answer arrives.
		waitFor("nearby places", () -> list.getAdapter().getCount() > 0);
		assertEquals("Baker Street Station", ((PointOfInterest) list.getAdapter().getItem(0)).getHouseNumberOrBusinessName());
		// Clicking a place sets it as the address shown in the footer's first line.
		clickRow(list, 1);
		assertEquals("Sherlock Holmes Museum", line(R.id.txtAddressLine1));
	}

	/**
	 * Covers three outcomes of one search box: a single result, no results, and a server failure.
	 */
	@Test
	public void findAddressShowsResultsOrNoResults() {
		startApp();
		waitForLine1("1 Bridge Street");
		clickNavigation(openQuickPick(), R.id.qpFindAddress);
		// The search page is the fragment shown in the popup content area; its view holds the
		// search box, progress spinner and no-results label.
		final View page = activity.getSupportFragmentManager().findFragmentById(R.id.popupContent).getView();
		TextView search = (TextView) page.findViewById(R.id.txtSearch);
		focus(search);
		search.setText("savoy");
		// The search starts from the keyboard's search action, not from the text change alone.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = footerList();
		waitFor("results", () -> list.getAdapter().getCount() == 1);
		// Once a result arrives, both the spinner and the no-results label must be hidden.
		assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.lblNoResults).getVisibility());
		clickRow(list, 0);
		assertEquals("The Savoy", line(R.id.txtAddressLine1));

		search.setText("nowhere at all");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("no results", () -> page.findViewById(R.id.lblNoResults).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());

		// After the config URL is set to NO_SERVER, the same search must fail, show the
		// server-error toast and still hide the spinner.
		TaxiProApp.getConfig().URL = NO_SERVER;
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("failure shown", () -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
	}

	/**
	 * Fakes a horizontal swipe on one row: down at x 10, moves to 200 and then 400, then up, all
	 * at the row's vertical middle and 50 ms apart. The row is found among the visible children by
	 * subtracting the first visible position. The 1000 ms pump lets the swipe settle before the
	 * row's buttons are used.
	 */
	private void swipe(ListView list, int position) {
		showScreen();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// For a row with top 120 and height 60, y is 120 + 30 = 150.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 400, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 400, y, 0));
		pump(1000);
		showScreen();
	}

	/**
	 * The favourite id is held as a string on each item, so the number is converted before
	 * comparing. Returns -1 when no row matches.
	 */
	private int indexOfFavourite(ListView list, int favouriteId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(favouriteId).equals(((PointOfInterest) list.getAdapter().getItem(i)).getFavouriteId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Swiping a favourite in Recents and pressing undo keeps it at the same row; swiping again and
	 * pressing delete removes it from the list and from the server.
	 */
	@Test
	public void recentsAndFavouritesSwipeUndoAndDelete() throws Exception {
		startAt(51.5007, -0.1246, "1", "Bridge Street");
		logIn("alex@example.com", "secret");
		int id = saveFavourite("2", "Bridge Street", 51.5007, -0.1246);
		reloadFavourites();
		clickNavigation(openQuickPick(), R.id.qpRecents);
		final ListView list = footerList();
		int row = indexOfFavourite(list, id);
		assertEquals(0, row);

		swipe(list, row);
		View deleted = list.getChildAt(row);
		deleted.findViewById(R.id.btnUndo).performClick();
		showScreen();
		assertEquals(row, indexOfFavourite(list, id));

		swipe(list, row);
		// Deleting replaces the session's FAVOURITES object, so the wait compares references with
		// the one taken before the click.
		final Object before = TaxiProApp.getSession().FAVOURITES;
		list.getChildAt(row).findViewById(R.id.btnDelete).performClick();
		waitFor("reload", () -> TaxiProApp.getSession().FAVOURITES != before);
		pump(300);
		assertEquals(-1, indexOfFavourite(list, id));
		// Reading the server's favourite markers shows the delete reached the server, not only the
		// list.
		JSONArray left = call("GetMapMarkers", new JSONObject().put("token", token())
				.put("types", new JSONArray().put("POI_FAVOURITES"))).getJSONArray("Content");
		for (int i = 0; i < left.length(); i++) {
			assertFalse(left.getJSONObject(i).getString("FavouriteId").equals(String.valueOf(id)));
		}
	}

	/**
	 * Walks the three points-of-interest levels: eight categories, then Travel at row 0, then the
	 * row whose server name is POI_RAILWAY. It ends on a list that must load exactly two stations.
	 * If several rows had that name, the last one would be clicked.
	 */
	private ListView showRailwayStations() {
		clickNavigation(openQuickPick(), R.id.qpPoi);
		ListView level1 = footerList();
		assertEquals(8, level1.getAdapter().getCount());
		clickRow(level1, 0);
		ListView level2 = footerList();
		assertEquals("Travel", line(R.id.txtPopupTitle));
		int railway = -1;
		for (int i = 0; i < level2.getAdapter().getCount(); i++) {
			if (((Level2POI) level2.getAdapter().getItem(i)).getServerPOIName().equals("POI_RAILWAY")) {
				railway = i;
			}
		}
		clickRow(level2, railway);
		final ListView level3 = footerList();
		assertEquals("Railway stations", line(R.id.txtPopupTitle));
		waitFor("stations", () -> level3.getAdapter().getCount() == 2);
		return level3;
	}

	/**
	 * Focuses the station list, then presses the page's Show on map button; the 500 ms pump lets
	 * markers be added before callers count them.
	 */
	private void showOnMap(ListView level3) {
		focus(level3);
		activity.getSupportFragmentManager().findFragmentById(R.id.popupContent).getView().findViewById(R.id.btnShowOnMap).performClick();
		pump(500);
	}

	/**
	 * Show on map must add one marker per listed station (two here) and leave the camera latitude
	 * strictly between 51.508 and 51.5154.
	 */
	@Test
	public void pointsOfInterestThreeLevelsAndShowOnMap() {
		startApp();
		waitForLine1("1 Bridge Street");
		final ListView level3 = showRailwayStations();
		assertEquals("Charing Cross Station", ((PointOfInterest) level3.getAdapter().getItem(0)).getHouseNumberOrBusinessName());
		assertEquals("Paddington Station", ((PointOfInterest) level3.getAdapter().getItem(1)).getHouseNumberOrBusinessName());

		int before = map().getMarkers().size();
		showOnMap(level3);
		assertEquals(before + 2, map().getMarkers().size());
		double latitude = map().getCameraPosition().target.latitude;
		assertTrue(latitude > 51.508 && latitude < 51.5154);
	}

	/**
	 * A booking from 1 Strand to 150 Strand is created on the server by searching and confirming
	 * an offer. The app's latest bookings are then fetched, so the Previous page holds it at row
	 * 0.
	 */
	@Test
	public void previousBookingsSwapAndRebook() throws Exception {
		startAt(51.5007, -0.1246, "1", "Bridge Street");
		logIn("alex@example.com", "secret");
		JSONObject offer = call("SearchBestOffer", new JSONObject().put("token", token()).put("paymentType", "Cash")
				.put("pickUpAddress", "1 Strand").put("pickUpHouseOrBusiness", "1").put("pickUpStreetName", "Strand")
				.put("pickUpLatitude", 51.5075).put("pickUpLongitude", -0.1265).put("destinationAddress", "150 Strand")
				.put("destinationHouseOrBusiness", "150").put("destinationStreetName", "Strand")
				.put("destinationLatitude", 51.5110).put("destinationLongitude", -0.1171)).getJSONObject("Content");
		call("ConfirmOffer", new JSONObject().put("token", token()).put("offerId", offer.getInt("OfferId")));
		// A one-element array lets the callback lambda set a flag that the wait can read.
		final boolean[] loaded = {false};
		TaxiProApp.getLatestBookings(() -> loaded[0] = true);
		waitFor("bookings", () -> loaded[0]);

		clickNavigation(openQuickPick(), R.id.qpPrevious);
		ListView list = footerList();
		showScreen();
		final BookingDescription booking = (BookingDescription) list.getAdapter().getItem(0);
		assertEquals("1 Strand", booking.getPickup().getFirstLine());
		list.getChildAt(0).findViewById(R.id.btnSwap).performClick();
		// Swap changes the very BookingDescription the adapter returned, so the test polls that
		// object until its pickup becomes 150 Strand.
		waitFor("swap", () -> "150 Strand".equals(booking.getPickup().getFirstLine()));

		// Clicking the row to rebook opens the booking dialog under the tag dialog.
		clickRow(list, 0);
		BookingFragment dialog = (BookingFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.isVisible());
		assertEquals(51.5075, map().getCameraPosition().target.latitude, 1e-6);
	}

	/**
	 * Finds a marker by its latitude 51.5080 within 1e-6, or returns null if no marker is there.
	 */
	private Marker charingCross() {
		for (Marker m : map().getMarkers()) {
			if (Math.abs(m.getPosition().latitude - 51.5080) < 1e-6) {
				return m;
			}
		}
		return null;
	}

	/**
	 * The station dialog opened from a marker's info window must be gone after the activity is
	 * recreated.
	 */
	@Test
	public void pointOfInterestDialogClosesWhenScreenIsRecreated() {
		startApp();
		waitForLine1("1 Bridge Street");
		showOnMap(showRailwayStations());
		map().clickMarker(charingCross());
		pump(500);
		map().clickInfoWindow(charingCross());
		pump(500);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectPOIFragment);
		screen.recreate();
		// Recreation replaces the activity, so the field is refreshed before the fragment manager
		// is queried.
		activity = screen.get();
		pump(500);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	/**
	 * Clicking a station marker shows its info window and sets it as the footer address. Tapping
	 * the info window opens the select dialog, and from there the station can be saved as a
	 * favourite and set as pickup.
	 */
	@Test
	public void pointOfInterestOnMapSelectsAndSavesFavourite() throws Exception {
		startAt(51.5007, -0.1246, "1", "Bridge Street");
		logIn("alex@example.com", "secret");
		showOnMap(showRailwayStations());
		Marker charingCross = charingCross();
		map().clickMarker(charingCross);
		pump(500);
		TextView info = (TextView) map().getInfoWindowView().findViewById(R.id.lblInfo);
		assertTrue(info.getText().toString().contains("Charing Cross Station"));
		assertEquals("Charing Cross Station", line(R.id.txtAddressLine1));

		map().clickInfoWindow(charingCross);
		pump(500);
		SelectPOIFragment select = (SelectPOIFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		String distance = ((TextView) select.getView().findViewById(R.id.lblDistance)).getText().toString();
		// The distance text must contain at least one digit and end with the away-from-you string.
		assertTrue(distance, distance.matches(".*\\d.* " + activity.getString(R.string.away_from_you)));
		assertEquals(activity.getString(R.string.set_as_pickup), ((TextView) select.getView().findViewById(R.id.btnSetPickup)).getText());

		select.getView().findViewById(R.id.btnSetFavourite).performClick();
		pump(500);
		// Set as favourite opens a second dialog under the tag dlg2, on top of the select dialog;
		// saving it closes it.
		View save = ((SaveFavouriteFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg2")).getView();
		((TextView) save.findViewById(R.id.txtFavouriteName)).setText("Station");
		save.findViewById(R.id.btnSaveFavourite).performClick();
		waitFor("favourite", () -> activity.getSupportFragmentManager().findFragmentByTag("dlg2") == null);
		JSONArray favourites = call("GetMapMarkers", new JSONObject().put("token", token())
				.put("types", new JSONArray().put("POI_FAVOURITES"))).getJSONArray("Content");
		// The last favourite marker the server returns is read as the one just saved.
		JSONObject saved = favourites.getJSONObject(favourites.length() - 1);
		assertEquals("Station", saved.getString("Title"));
		assertEquals(51.5080, saved.getDouble("Latitude"), 1e-6);
		// The save must also reach the session cache, checked by favourite id across every cached
		// entry.
		boolean inSession = false;
		for (PointOfInterest p : TaxiProApp.getSession().FAVOURITES) {
			inSession |= saved.getString("FavouriteId").equals(p.getFavouriteId());
		}
		assertTrue(inSession);

		// Setting pickup from the select dialog must open the booking dialog and leave pickup
		// mode.
		focus(select.getView());
		select.getView().findViewById(R.id.btnSetPickup).performClick();
		pump(500);
		BookingFragment booking = (BookingFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(booking.isVisible());
		assertFalse(activity.isPickupMode());
	}
}
