/*
 * Drives My bookings and tracking on the TaxiPro screen: listing and paging, cancelling, rating,
 * viewing a booking's route and car, tracking a dispatched car and the alerts raised by booking
 * events. Each test registers a user, books with SearchBestOffer then ConfirmOffer through call,
 * and moves the booking on with control("advance?bookingId=…"): one advance dispatches it, and
 * further ones bring arrival, passenger on board and completion, as the tests assert. Only then is
 * the screen started and the user logged in, so the app finds the bookings already there. Results
 * are read from rows, the map, the action bar and shown dialogs, and are often compared with what
 * call returns.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription.BookingStatus;
import com.ralvirex.premium.view.MyBookingsAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My bookings, cancel, rate, view, track and booking events, run from TaxiPro's screen against the
 * stand-in; each test books for a fresh user through the stand-in and moves the booking on with its
 * control paths.
 */
public class MyBookingsJobsTest extends AppTest {
	@Test
	public void myBookingsListsLatestAndShowsMore() throws Exception {
		String email = registerUser();
		// Seven bookings: the first without a destination, then six with one; the last is advanced
		// to dispatched and, being newest, heads the list.
		book(false);
		for (int i = 0; i < 5; i++) {
			book(true);
		}
		control("advance?bookingId=" + book(true));
		startApp();
		logIn(email, "secret");
		ListView list = myBookings();
		// The first page holds three bookings and a footer row at position 3.
		assertEquals(4, list.getAdapter().getCount());
		View dispatched = row(list, 0);
		// The date reads as a two-digit day, a three-letter month, a four-digit year and
		// hours:minutes.
		assertTrue(text(dispatched, R.id.lblBookingDate).matches("\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d"));
		assertEquals("1 Strand", text(dispatched, R.id.lblPickup).trim());
		assertEquals("221 Baker Street", text(dispatched, R.id.lblDropoff).trim());
		// A booking with a destination shows a fixed price such as "GBP 12.50 (fixed)"; the
		// message argument prints the actual text if the match fails.
		assertTrue(text(dispatched, R.id.lblCost), text(dispatched, R.id.lblCost).matches("GBP \\d+\\.\\d\\d \\(fixed\\)"));
		assertEquals("Status: driver on the way", text(dispatched, R.id.lblStatusDescription));
		// The dispatched row lights its dispatched icon and greys the confirmed one.
		assertEquals(R.drawable.taxiicon, icon(dispatched, R.id.lblDispatched));
		assertEquals(R.drawable.taxiicon_disabled, icon(dispatched, R.id.lblConfirmed));
		assertButtons(dispatched, R.id.btnTrack);
		// A confirmed booking offers View and Cancel, while a dispatched one offers only Track.
		assertButtons(row(list, 1), R.id.btnView, R.id.btnCancel);
		assertEquals(R.drawable.taxiicon, icon(row(list, 1), R.id.lblConfirmed));
		assertTrue(list.getAdapter().getItem(3) instanceof MyBookingsAdapter.FooterRow);

		// Clicking the footer loads the next page: six bookings and a new footer make seven rows.
		list.performItemClick(row(list, 3), 3, 3);
		waitFor("a full page", () -> list.getAdapter().getCount() == 7);
		assertTrue(list.getAdapter().getItem(6) instanceof MyBookingsAdapter.FooterRow);
		// The third page brings back only the oldest booking; with nothing more to load no footer
		// follows, so position 6 becomes a booking and the count stays at seven.
		list.performItemClick(row(list, 6), 6, 6);
		waitFor("a short page", () -> list.getAdapter().getItem(6) instanceof BookingDescription);
		assertEquals(7, list.getAdapter().getCount());
		// The oldest booking had no destination, so it reads "As directed" and its cost is only an
		// estimate.
		assertEquals("As directed", text(row(list, 6), R.id.lblDropoff));
		assertTrue(text(row(list, 6), R.id.lblCost).endsWith("(estimated)"));
	}

	@Test
	public void cancelBookingAfterConfirmation() throws Exception {
		String email = registerUser();
		int id = book(true);
		startApp();
		logIn(email, "secret");
		ListView list = myBookings();
		// Cancel asks for confirmation first, and the row changes only after the positive button.
		row(list, 0).findViewById(R.id.btnCancel).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to cancel this booking?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait reads the status from the adapter item; once it is CANCELLED only View remains
		// and the backend's list agrees.
		waitFor("the cancel", () -> ((BookingDescription) list.getAdapter().getItem(0)).getStatus() == BookingStatus.CANCELLED);
		assertEquals("Status: cancelled", text(row(list, 0), R.id.lblStatusDescription));
		assertButtons(row(list, 0), R.id.btnView);
		assertEquals("CANCELLED", serverBooking(id).getString("Status"));
	}

	@Test
	public void rateCompletedJourney() throws Exception {
		String email = registerUser();
		// completed() advances four times, so the row offers View and Rate and shows a final
		// price.
		int id = completed();
		startApp();
		logIn(email, "secret");
		View row = row(myBookings(), 0);
		assertTrue(text(row, R.id.lblCost).endsWith("(final)"));
		assertButtons(row, R.id.btnView, R.id.btnRate);
		row.findViewById(R.id.btnRate).performClick();
		View rate = rateDialog();
		// Four stars and some feedback; when the send succeeds, the fragment tagged "rate" goes
		// away.
		rate.findViewById(R.id.btn4Star).performClick();
		((TextView) rate.findViewById(R.id.txtFeedback)).setText("Friendly driver");
		rate.findViewById(R.id.btnRate).performClick();
		waitFor("the rating", () -> activity.getSupportFragmentManager().findFragmentByTag("rate") == null);
		// A second RateJourney through call is refused, which proves the rating from the screen
		// was stored.
		JSONObject again = call("RateJourney", new JSONObject().put("bookingId", id).put("rating", "FiveStar").put("feedback", "x"));
		assertEquals("This journey has already been rated", again.getJSONArray("Messages").getJSONObject(0).getString("Details"));
	}

	@Test
	public void rateNeedsStarsAndFeedbackAndShowsServerFailure() throws Exception {
		String email = registerUser();
		int id = completed();
		// The journey is rated beforehand so that the last send from the screen fails.
		call("RateJourney", new JSONObject().put("bookingId", id).put("rating", "FiveStar").put("feedback", "Rated before"));
		startApp();
		logIn(email, "secret");
		row(myBookings(), 0).findViewById(R.id.btnRate).performClick();
		View rate = rateDialog();
		// Sending with neither stars nor feedback, then with stars but no feedback, gives the same
		// toast; ShadowToast.reset clears the first so the second assert sees a new one.
		rate.findViewById(R.id.btnRate).performClick();
		assertEquals("Please give a rating and feedback before sending", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		rate.findViewById(R.id.btn2Star).performClick();
		rate.findViewById(R.id.btnRate).performClick();
		assertEquals("Please give a rating and feedback before sending", ShadowToast.getTextOfLatestToast());
		((TextView) rate.findViewById(R.id.txtFeedback)).setText("Late");
		rate.findViewById(R.id.btnRate).performClick();
		// The backend's refusal text comes back as a toast and the rate fragment stays open.
		waitFor("the refusal", () -> "This journey has already been rated".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rate") != null);
	}

	@Test
	public void viewBookingShowsRouteAndCar() throws Exception {
		String email = registerUser();
		int id = completed();
		// The car details and the route are fetched up front through call and post, to compare
		// with what the screen shows.
		JSONObject car = call("GetCarDetails", new JSONObject().put("bookingId", id)).getJSONObject("Content");
		JSONObject route = route(51.5075, -0.1265, 51.5238, -0.1586);
		startApp();
		logIn(email, "secret");
		row(myBookings(), 0).findViewById(R.id.btnView).performClick();
		GoogleMap map = map();
		// Viewing draws exactly one polyline for the route and shows the footer and tab bar.
		waitFor("the route", () -> map.getPolylines().size() == 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewFooter).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tabBar).getVisibility());
		// The arrival label holds the route duration followed by " (…)"; the replacement drops
		// that suffix before comparing.
		assertEquals(route.getString("DurationText"), text(actionBar(), R.id.lblArrivalTime).replaceAll(" \\(.*", ""));
		// viewedCar is a static field of TaxiPro read by reflection, which is why get(null) works;
		// the wait ends once the car details have been loaded.
		Field viewedCar = TaxiPro.class.getDeclaredField("viewedCar");
		viewedCar.setAccessible(true);
		waitFor("the car's details", () -> {
			try {
				return viewedCar.get(null) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// More opens the fragment tagged "booking_detail", where the driver's name appears once
		// the car has been fetched.
		activity.findViewById(R.id.btnMore).performClick();
		pump(500);
		View detail = activity.getSupportFragmentManager().findFragmentByTag("booking_detail").getView();
		waitFor("the car", () -> car.optString("DriverFullName").equals(text(detail, R.id.lblDriverName)));
		assertEquals(route.getString("DurationText"), text(detail, R.id.lblDuration));
		// The distance gets the same conversion the test expects on screen: metres divided by
		// 1000, formatted by Extensions.toDistance.
		assertEquals(Extensions.toDistance(route.getInt("Distance") / 1000f), text(detail, R.id.lblDistance));
		assertEquals(car.getString("VehicleRegistrationNumber"), text(detail, R.id.lblReg));
		// The dropoff and pickup buttons each put their address in the popupContent container.
		activity.findViewById(R.id.btnSelectDropoff).performClick();
		pump(300);
		assertEquals("221 Baker Street", text(activity.findViewById(R.id.popupContent), R.id.lblAddress));
		activity.findViewById(R.id.btnSelectPickup).performClick();
		pump(300);
		assertEquals("1 Strand", text(activity.findViewById(R.id.popupContent), R.id.lblAddress));
	}

	@Test
	public void viewBookingWithoutDriverOrDestination() throws Exception {
		String email = registerUser();
		// Without a destination and still confirmed, the booking has no route line, no vehicle
		// section and "As directed" as its dropoff.
		book(false);
		startApp();
		logIn(email, "secret");
		row(myBookings(), 0).findViewById(R.id.btnView).performClick();
		pump(1000);
		assertTrue(text(activity, R.id.txtBookingDetails).endsWith("Status: Confirmed"));
		assertEquals(0, map().getPolylines().size());
		activity.findViewById(R.id.btnMore).performClick();
		pump(500);
		View detail = activity.getSupportFragmentManager().findFragmentByTag("booking_detail").getView();
		assertEquals(View.GONE, detail.findViewById(R.id.frVehicle).getVisibility());
		assertEquals("Confirmed", text(detail, R.id.lblStatus));
		activity.findViewById(R.id.btnSelectDropoff).performClick();
		pump(300);
		assertEquals("As directed", text(activity.findViewById(R.id.popupContent), R.id.lblAddress));
	}

	@Test
	public void trackDispatchedBooking() throws Exception {
		String email = registerUser();
		int id = book(true);
		// One advance makes the booking dispatched, so its row offers Track.
		control("advance?bookingId=" + id);
		startApp();
		logIn(email, "secret");
		row(myBookings(), 0).findViewById(R.id.btnTrack).performClick();
		JSONObject car = call("GetCarDetails", new JSONObject().put("bookingId", id)).getJSONObject("Content");
		// Tracking shows make and model, a newline, then the registration in the booking details.
		waitFor("the car", () -> text(activity, R.id.txtBookingDetails).endsWith(car.optString("VehicleRegistrationNumber")));
		assertEquals(car.getString("VehicleMake") + " " + car.getString("VehicleModel") + "\n"
				+ car.getString("VehicleRegistrationNumber"), text(activity, R.id.txtBookingDetails));
		GoogleMap map = map();
		waitFor("the route to the car", () -> map.getPolylines().size() == 1);
		assertTrue(hasMarkerAt(map, car));
		// The route starts at the car, so its first point equals the car's reported location.
		assertEquals(near(car), map.getPolylines().get(0).getPoints().get(0));
		// The arrival label reads like "5 mins (…)" or "1 min (…)".
		assertTrue(text(actionBar(), R.id.lblArrivalTime).matches("\\d+ mins? \\(.+\\)"));

		// The car is moved on the backend; after 27 s of pumped time the old marker is still
		// shown, so the car-location poll comes later, and then both the marker and the route's
		// start move.
		control("move?bookingId=" + id);
		JSONObject moved = call("GetCarLocation", new JSONObject().put("bookingId", id)).getJSONObject("Content");
		pump(27000);
		assertFalse(hasMarkerAt(map, moved));
		waitFor("the car-location poll", () -> hasMarkerAt(map, moved));
		waitFor("the new route", () -> near(moved).equals(map.getPolylines().get(0).getPoints().get(0)));

		// Two more advances reach arrived, then passenger on board; from then on the route starts
		// at the device, which placeDevice moves.
		control("advance?bookingId=" + id);
		control("advance?bookingId=" + id);
		waitFor("the boarding event", () -> TaxiProApp.findBooking(id).getStatus() == BookingStatus.PASSENGERONBOARD);
		placeDevice(51.5150, -0.1400, "200", "Oxford Street");
		waitFor("the device location", () -> map.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == 51.5150));
		waitFor("the route to the destination", () -> map.getPolylines().size() == 1
				&& map.getPolylines().get(0).getPoints().get(0).latitude == 51.5150);

		// Leaving tracking through the options item clears the route and car marker, hides the
		// footer and brings back the map-centre pin.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExit));
		pump(300);
		assertEquals(0, map.getPolylines().size());
		assertFalse(hasMarkerAt(map, moved));
		assertEquals(View.GONE, activity.findViewById(R.id.viewFooter).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgMapCenter).getVisibility());
	}

	@Test
	public void trackWithoutRouteThenAnotherBooking() throws Exception {
		String email = registerUser();
		int first = book(true);
		int second = book(true, "Executive");
		control("advance?bookingId=" + first);
		control("advance?bookingId=" + second);
		startApp();
		logIn(email, "secret");
		// The route URL points at NO_SERVER after startApp, so route lookups fail and the arrival
		// label still reads "--:--" after 31 s.
		TaxiProApp.getConfig().ROUTE_URL = NO_SERVER + "route";
		track(first);
		JSONObject firstCar = call("GetCarDetails", new JSONObject().put("bookingId", first)).getJSONObject("Content");
		waitFor("the first car", () -> text(activity, R.id.txtBookingDetails).endsWith(firstCar.optString("VehicleRegistrationNumber")));
		pump(31000);
		assertEquals("--:--", text(actionBar(), R.id.lblArrivalTime));

		// Tracking the second booking replaces the first, so the car-location poll must follow the
		// second car to its new position.
		track(second);
		JSONObject secondCar = call("GetCarDetails", new JSONObject().put("bookingId", second)).getJSONObject("Content");
		waitFor("the second car", () -> text(activity, R.id.txtBookingDetails).endsWith(secondCar.optString("VehicleRegistrationNumber")));
		control("move?bookingId=" + second);
		JSONObject moved = call("GetCarLocation", new JSONObject().put("bookingId", second)).getJSONObject("Content");
		pump(30000);
		waitFor("the second car's poll", () -> hasMarkerAt(map(), moved));
	}

	@Test
	public void bookingEventsAlertOnceAndOfferTrackingAndRating() throws Exception {
		String email = registerUser();
		int id = book(true);
		startApp();
		logIn(email, "secret");
		// While the booking stays confirmed no alert comes, even after eleven seconds.
		pump(11000);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		control("advance?bookingId=" + id);
		// One advance gives two dialogs: the event text with reference and id, then the offer to
		// track.
		waitForDialogs(2, 35000);
		assertEquals("Booking " + reference(id) + " (ID " + id + "): Driver on the way", message(0));
		assertTrue(message(1).endsWith("Would you like to track your taxi now?"));
		assertEquals(BookingStatus.DISPATCHED, TaxiProApp.findBooking(id).getStatus());
		// The latest dialog is the track offer; its positive button starts tracking, whose details
		// then contain a newline.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("tracking", () -> text(activity, R.id.txtBookingDetails).contains("\n"));
		pump(31000);
		// After another polling period the count is still two, so the same event does not alert
		// twice.
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// Three more advances pass through arrived, on board and completed, one dialog each, five
		// in all, and the completed booking has a confirmed price.
		for (int i = 0; i < 3; i++) {
			control("advance?bookingId=" + id);
		}
		waitForDialogs(5, 31000);
		assertEquals("Booking " + reference(id) + " (ID " + id + "): Journey completed", message(4));
		assertEquals(BookingStatus.COMPLETED, TaxiProApp.findBooking(id).getStatus());
		assertTrue(TaxiProApp.findBooking(id).getConfirmedPrice() != null);
		// Accepting the completion alert opens the rate fragment and hides the footer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(300);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rate") != null);
		assertEquals(View.GONE, activity.findViewById(R.id.viewFooter).getVisibility());
	}

	@Test
	public void eventsPolledAfterTenSecondsThenEveryThirtyWhileResumed() throws Exception {
		String email = registerUser();
		int id = book(true);
		control("advance?bookingId=" + id);
		// The activity is built here from the package's launch intent instead of startApp, so the
		// ActivityController is kept for pausing and resuming later.
		ActivityController<TaxiPro> screen = Robolectric.buildActivity(TaxiPro.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		activity = screen.get();
		pump(1500);
		logIn(email, "secret");
		// The booking list fails to load: the events still come, pointing to My bookings for tracking.
		TaxiProApp.getConfig().URL = NO_SERVER;
		// With the URL at NO_SERVER the request for latest bookings leaves LATEST_BOOKINGS null;
		// the URL is then restored so events still load, and the track alert's text is
		// track_message.
		TaxiProApp.getLatestBookings();
		waitFor("no booking list", () -> TaxiProApp.getSession().LATEST_BOOKINGS == null);
		TaxiProApp.getConfig().URL = serverUrl();
		// 1500 plus 8500 ms of pumped time bring no dialog, and the next 3000 ms must bring the
		// first two, which fits a first poll about ten seconds in.
		pump(8500);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		waitForDialogs(2, 3000);
		assertTrue(message(1).endsWith(app.getString(R.string.track_message)));
		control("advance?bookingId=" + id);
		// After the next advance, 28 s bring nothing new and the following 3 s bring the arrival
		// alert, which fits a thirty-second period.
		pump(28000);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		waitForDialogs(3, 3000);
		assertEquals("Booking " + reference(id) + " (ID " + id + "): Your car has arrived", message(2));

		// While paused, 40 s raise no alert although the booking advanced; after resuming there is
		// nothing for 9 s, then the on-board alert within 2 s.
		screen.pause();
		control("advance?bookingId=" + id);
		pump(40000);
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		screen.resume();
		pump(9000);
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		waitForDialogs(4, 2000);
		assertEquals("Booking " + reference(id) + " (ID " + id + "): Passenger on board", message(3));
	}

	// helpers

	/** Books a Saloon from 1 Strand, to 221 Baker Street when asked; returns the booking id. */
	private int book(boolean destination) throws Exception {
		return book(destination, "Saloon");
	}

	/**
	 * Sends a cash best-offer search from 1 Strand, adds 221 Baker Street when destination is
	 * true, then confirms the returned OfferId and returns the BookingId.
	 */
	private int book(boolean destination, String vehicle) throws Exception {
		JSONObject search = new JSONObject().put("pickUpAddress", "1 Strand").put("pickUpLatitude", 51.5075)
				.put("pickUpLongitude", -0.1265).put("vehicleType", vehicle).put("paymentType", "Cash");
		if (destination) {
			search.put("destinationAddress", "221 Baker Street").put("destinationLatitude", 51.5238)
					.put("destinationLongitude", -0.1586);
		}
		JSONObject offer = call("SearchBestOffer", search).getJSONObject("Content");
		return call("ConfirmOffer", new JSONObject().put("offerId", offer.getInt("OfferId"))).getJSONObject("Content")
				.getInt("BookingId");
	}

	/**
	 * Four advances take a confirmed booking through dispatched, arrived and on board to
	 * completed.
	 */
	private int completed() throws Exception {
		int id = book(true);
		for (int i = 0; i < 4; i++) {
			control("advance?bookingId=" + id);
		}
		return id;
	}

	/** Opens My bookings from the drawer and returns its list. */
	private ListView myBookings() {
		ListView nav = (ListView) activity.findViewById(R.id.lstNavigation);
		for (int i = 0; i < nav.getAdapter().getCount(); i++) {
			// Finds My bookings by menu id and clicks it with a null view; if the entry is
			// missing, nothing is clicked and the lookup of the "dialog" fragment after the pump
			// fails.
			if (((MenuItem) nav.getAdapter().getItem(i)).getItemId() == R.id.mnuMyBookings) {
				nav.performItemClick(null, i, R.id.mnuMyBookings);
			}
		}
		pump(500);
		return (ListView) activity.getSupportFragmentManager().findFragmentByTag("dialog").getView()
				.findViewById(R.id.lstMyBookings);
	}

	/** Presses Track on the booking's row in My bookings. */
	private void track(int id) {
		ListView list = myBookings();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The instanceof test skips footer rows, and each row with the id gets its Track
			// button pressed.
			if (list.getAdapter().getItem(i) instanceof BookingDescription
					&& ((BookingDescription) list.getAdapter().getItem(i)).getBookingId() == id) {
				row(list, i).findViewById(R.id.btnTrack).performClick();
			}
		}
	}

	private View rateDialog() {
		pump(300);
		return activity.getSupportFragmentManager().findFragmentByTag("rate").getView();
	}

	/**
	 * Builds a fresh row view from the adapter, so it shows the item's current state rather than
	 * what is on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Object in, int id) {
		// Accepts a View or the TaxiPro activity; any other object fails the cast.
		View view = in instanceof View ? ((View) in).findViewById(id) : ((TaxiPro) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static int icon(View row, int id) {
		// getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
		// the icon above the text.
		return shadowOf(((TextView) row.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static void assertButtons(View row, int... shown) {
		for (int button : new int[] {R.id.btnTrack, R.id.btnView, R.id.btnCancel, R.id.btnRate}) {
			// Each of the four buttons must be VISIBLE exactly when it is listed; any other
			// visibility counts as hidden.
			boolean expected = Arrays.stream(shown).anyMatch(b -> b == button);
			assertEquals(expected, row.findViewById(button).getVisibility() == View.VISIBLE);
		}
	}

	private View actionBar() {
		return activity.getSupportActionBar().getCustomView();
	}

	private GoogleMap map() {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("TAXI_PRO_MAP_FRAGMENT")).getMap();
	}

	private static LatLng near(JSONObject car) {
		// optDouble returns NaN for a missing key instead of throwing.
		return new LatLng(car.optDouble("LocationLatitude"), car.optDouble("LocationLongitude"));
	}

	private static boolean hasMarkerAt(GoogleMap map, JSONObject car) {
		// Positions are compared exactly, so a marker must sit on the reported coordinates, not
		// merely near them.
		return map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(near(car)));
	}

	private void waitForDialogs(int count, long maxMillis) {
		// Pumps one second at a time until the count is reached or maxMillis is spent, then
		// requires the exact count, so extra dialogs fail too; with count 2 and 35000, at most 35
		// pumps run.
		for (long waited = 0; ShadowDialog.getShownDialogs().size() < count && waited < maxMillis; waited += 1000) {
			pump(1000);
		}
		assertEquals(count, ShadowDialog.getShownDialogs().size());
	}

	private static String message(int index) {
		// Dialogs are indexed in the order they were shown, 0 for the first.
		return shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(index)).getMessage().toString();
	}

	private static String reference(int id) {
		// Zero-pads the id to six digits after BK: 42 gives BK000042.
		return String.format("BK%06d", id);
	}

	private JSONObject serverBooking(int id) throws Exception {
		// Only the first 50 bookings are searched, and null comes back when the id is not among
		// them.
		JSONArray list = call("GetBookingList", new JSONObject().put("page", 1).put("pageSize", 50)).getJSONArray("Content");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("BookingId") == id) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject route(double fromLat, double fromLng, double toLat, double toLng) throws Exception {
		// Posts an empty body: route(51.5075, -0.1265, 51.5238, -0.1586) asks for
		// "route?origin=51.5075,-0.1265&destination=51.5238,-0.1586" and returns its Content.
		return new JSONObject(post("route?origin=" + fromLat + "," + fromLng + "&destination=" + toLat + "," + toLng, "")).getJSONObject("Content");
	}
}
