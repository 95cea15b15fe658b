/*
 * Drives the app's booking screens end to end under Robolectric, against the booking server that
 * AppTest starts. Each test launches the activity, sets addresses through the menu and the map,
 * and clicks through the booking, payment, password and card-verification dialogs. Dialogs are
 * found by fragment tag only after the main looper has been pumped, so each lookup also lets
 * pending fragment transactions and server answers land. record() puts a forwarding proxy between
 * app and server so a test can check the exact JSON the app sent for a method. Card tests register
 * a fresh user and add the card directly at the server before logging in.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralvirex.premium.fragment.AddCreditCardFragment;
import com.ralvirex.premium.fragment.BookingConfirmationFragment;
import com.ralvirex.premium.fragment.BookingFragment;
import com.ralvirex.premium.fragment.CardVerificationFragment;
import com.ralvirex.premium.fragment.DateTimePickerFragment;
import com.ralvirex.premium.fragment.LoginFragment;
import com.ralvirex.premium.fragment.MyBookingsFragment;
import com.ralvirex.premium.fragment.QuickPickFragment;
import com.ralvirex.premium.fragment.RefineAddressFragment;
import com.ralvirex.premium.taxipro.model.Config;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription.BookingStatus;
import com.ralvirex.premium.taxipro.model.entities.BookingOffer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking jobs: pickup and destination, the booking dialog, paying cash or by card. */
public class BookingJobsTest extends AppTest {
	/**
	 * Created once and shared by all tests in the class, on a free port (0), because setUpApp does
	 * not reset it.
	 */
	private static HttpServer proxy;
	/**
	 * Keyed by method path without its leading slash, holding the last body seen; concurrent
	 * because the proxy's handler thread writes while the test thread reads.
	 */
	private static final Map<String, String> sent = new ConcurrentHashMap<String, String>();
	/**
	 * Server id of the card userWithCard added; the card tests compare it with creditCardId in the
	 * recorded ConfirmOffer body.
	 */
	protected int cardId;

	@Test
	public void menuSetsPickupThenDestinationAndOpensBooking() {
		// The pickup menu item opens the booking dialog with the address the geocoder gives for
		// the device's place set in setUpApp.
		startApp();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		BookingFragment booking = bookingDialog();
		assertTrue(text(booking, R.id.txtPickupAddress).startsWith("1 Bridge Street"));
		booking.dismiss();
		// After the map moves, the pickup stays at the first address and only the destination
		// takes the new one.
		moveTo(51.5104, -0.1204, "100", "Strand");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDropoff));
		booking = bookingDialog();
		assertTrue(text(booking, R.id.txtPickupAddress).startsWith("1 Bridge Street"));
		assertTrue(text(booking, R.id.txtDropOffAddress).startsWith("100 Strand"));
	}

	@Test
	public void menuWithoutHouseNumberOpensRefineAddress() {
		// An empty house number makes the pickup menu open RefineAddressFragment in the popup
		// instead of the booking dialog, which the assertNull checks.
		placeDevice(51.5007, -0.1246, "", "Bridge Street");
		startApp();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		pump(300);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.popupContent) instanceof RefineAddressFragment);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void bookingDialogTakesTimeAndNoteAndAsksToLogIn() throws Exception {
		startApp();
		BookingFragment booking = openBooking();
		view(booking, R.id.llPickupTime).performClick();
		// ASAP closes the picker and puts the asap text in the pickup time row.
		view(shown("datepicker"), R.id.btnASAP).performClick();
		assertEquals(app.getString(R.string.asap), text(booking, R.id.txtPickupTime));
		view(booking, R.id.llPickupTime).performClick();
		// Index 1 of the date list is expected to be tomorrow, and the hour and minute indexes to
		// equal the hour and minute, as the Calendar built below assumes.
		DateTimePickerFragment picker = (DateTimePickerFragment) shown("datepicker");
		((ListView) view(picker, R.id.listDates)).setSelection(1);
		((ListView) view(picker, R.id.listHours)).setSelection(14);
		((ListView) view(picker, R.id.listMinutes)).setSelection(30);
		// Pumping lets the lists apply the selections before OK reads them.
		pump(200);
		view(picker, R.id.btnOK).performClick();
		pump(200);
		Calendar chosen = Calendar.getInstance();
		chosen.add(Calendar.DATE, 1);
		chosen.set(Calendar.HOUR_OF_DAY, 14);
		chosen.set(Calendar.MINUTE, 30);
		// For example, a pick for tomorrow at 14:30 must show as that day's "dd MMM" followed by
		// "at 14:30".
		assertEquals(new SimpleDateFormat("dd MMM 'at' HH:mm").format(chosen.getTime()), text(booking, R.id.txtPickupTime));

		view(booking, R.id.llDriverNote).performClick();
		DialogFragment note = shown("adddrivernote");
		type(note, R.id.txtDriverNote, "Ring twice");
		view(note, R.id.btnOK).performClick();

		// Confirming while logged out must open LoginFragment under the "dialog" tag and show the
		// login warning toast, not search for offers.
		view(booking, R.id.btnConfirm).performClick();
		pump(300);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LoginFragment);
		assertEquals(app.getString(R.string.warning_booking_login), ShadowToast.getTextOfLatestToast());

		logIn("alex@example.com", "secret");
		// Recording starts only after login, so the captured SearchBestOffer comes from the
		// reopened dialog below.
		record();
		// The reopened dialog must still hold the time and driver note set before login, since the
		// search body is checked for both.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDropoff));
		booking = bookingDialog();
		view(booking, R.id.btnPayCash).performClick();
		waitFor("offer", () -> view(bookingDialog(), R.id.btnBookNow).isEnabled());
		JSONObject search = sent("SearchBestOffer");
		assertEquals("Ring twice", search.getString("driverNote"));
		// Keeps only the digits of pickUpDate and compares whole minutes, so seconds in the
		// Calendar built above cannot make the test fail.
		assertEquals(chosen.getTimeInMillis() / 60000, Long.parseLong(search.getString("pickUpDate").replaceAll("\\D", "")) / 60000);
	}

	@Test
	public void payCashShowsOfferAndBackReturnsToForm() {
		// A phone is in touch mode, where the booking dialog's root view holds the focus and gets the back key.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		startApp();
		logIn("alex@example.com", "secret");
		BookingFragment booking = openBooking();
		view(booking, R.id.btnPayCash).performClick();
		// Checked before any pump: the spinner shows as soon as the click sends the offer search,
		// before an answer arrives.
		assertEquals(View.VISIBLE, view(booking, R.id.progress).getVisibility());
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		// The fixed price is shown to two decimals after the currency, e.g. 12.4 shows as "GBP
		// 12.40".
		assertEquals(String.format("GBP %.2f", booking.getBookingOffer().getPrice()), text(booking, R.id.txtPrice));
		assertEquals("(fixed)", text(booking, R.id.txtPriceType));
		assertEquals(View.GONE, view(booking, R.id.lblPreAuthPrice).getVisibility());
		// Back from the offer view must keep the dialog open and return to the payment options
		// rather than dismiss it.
		booking.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pump(200);
		assertEquals(booking, shown("dialog"));
		assertEquals(View.GONE, view(booking, R.id.btnBookNow).getVisibility());
		assertEquals(View.VISIBLE, view(booking, R.id.llPaymentOptions).getVisibility());
	}

	@Test
	public void cashWithoutDestinationPaysAtEndAndNoOfferReturnsToForm() {
		startApp();
		logIn("alex@example.com", "secret");
		// Only a pickup is set here, so the cash offer has no price and the price row reads as
		// payment at the end of the journey.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		BookingFragment booking = bookingDialog();
		view(booking, R.id.btnPayCash).performClick();
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		assertEquals(app.getString(R.string.pay_at_end_of_journey), text(booking, R.id.txtPrice));
		assertEquals(View.GONE, view(booking, R.id.txtPriceType).getVisibility());

		booking.dismiss();
		// At this farther place the server is expected to return no offers, so the dialog must
		// drop its spinner and return to the Confirm button.
		moveTo(51.6500, -0.3500, "5", "Far Lane");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		BookingFragment far = bookingDialog();
		view(far, R.id.btnPayCash).performClick();
		waitFor("no offer toast", () -> app.getString(R.string.no_offers).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, view(far, R.id.progress).getVisibility());
		assertEquals(View.GONE, view(far, R.id.btnBookNow).getVisibility());
		assertEquals(View.VISIBLE, view(far, R.id.btnConfirm).getVisibility());
	}

	@Test
	public void payByCardAsksDestinationAndCardThenShowsPreAuth() throws Exception {
		startApp();
		logIn(registerUser(), "secret");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		// Paying by card with no destination brings up an alert that asks for one.
		view(bookingDialog(), R.id.btnPayCredit).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.destination_required), shadowOf(alert).getMessage().toString());
		// Accepting the alert closes the booking dialog and opens the quick pick popup so a
		// destination can be chosen.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(600);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.popupContent) instanceof QuickPickFragment);
		// Collapsing the popup and pumping lets the map take the camera move done by moveTo.
		activity.findViewById(R.id.btnCollapse).performClick();
		pump(1000);
		moveTo(51.5104, -0.1204, "100", "Strand");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDropoff));

		view(bookingDialog(), R.id.btnPayCredit).performClick();
		waitFor("add card", () -> shown("dialog") instanceof AddCreditCardFragment);
		// Cancelling the first card form must return to the booking dialog, and paying by card
		// again must open the form again.
		shown("dialog").getDialog().cancel();
		view(bookingDialog(), R.id.btnPayCredit).performClick();
		waitFor("add card", () -> shown("dialog") instanceof AddCreditCardFragment);
		DialogFragment card = shown("dialog");
		((Spinner) view(card, R.id.ddlCardType)).setSelection(0);
		type(card, R.id.txtCardNo, "4111111111111111");
		((Spinner) view(card, R.id.ddlExpiryMonth)).setSelection(11);
		((Spinner) view(card, R.id.ddlExpiryYear)).setSelection(2);
		type(card, R.id.txtCVV2, "123");
		type(card, R.id.txtFirstName, "Sam");
		type(card, R.id.txtLastName, "Booker");
		// Saving the card must bring the booking dialog back under the "dialog" tag.
		view(card, R.id.btnSave).performClick();
		waitFor("booking again", () -> shown("dialog") instanceof BookingFragment);

		BookingFragment booking = bookingDialog();
		view(booking, R.id.btnPayCredit).performClick();
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		float price = booking.getBookingOffer().getPrice();
		// Pre-auth is the price times 1.25, rounded up to a whole unit, plus 5: a price of 12.40
		// gives ceil(15.5) + 5 = 21, shown as "21.00".
		String preAuth = String.format("%.2f", Math.ceil(price * 1.25) + 5);
		assertEquals(preAuth, booking.getBookingOffer().getPreAuthPrice());
		assertEquals(app.getString(R.string.pre_auth_message, "GBP", preAuth), text(booking, R.id.lblPreAuthPrice));
		assertEquals(View.VISIBLE, view(booking, R.id.llPreAuthDescription).getVisibility());
		assertEquals(String.format("GBP %.2f", price), text(booking, R.id.lblEstimatedAmount));
		assertEquals("GBP " + preAuth, text(booking, R.id.lblPreAuthAmount));
	}

	@Test
	public void bookNowCashConfirmsAndResetsMap() throws Exception {
		startApp();
		logIn(registerUser(), "secret");
		record();
		BookingFragment booking = openBooking();
		view(booking, R.id.btnPayCash).performClick();
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		// Cash needs no password, so Book Now goes straight to ConfirmOffer.
		view(booking, R.id.btnBookNow).performClick();
		waitFor("confirmation", () -> shown("dialog") instanceof BookingConfirmationFragment);
		BookingOffer offer = booking.getBookingOffer();
		JSONObject confirm = sent("ConfirmOffer");
		assertEquals(offer.getOfferId(), confirm.getInt("offerId"));
		// Cash sends no card id, and its preAuthPrice is just the offer price as String.valueOf
		// writes it.
		assertTrue(confirm.isNull("creditCardId"));
		assertEquals("Sam Booker", confirm.getString("fullName"));
		assertEquals("07700900456", confirm.getString("phoneNo"));
		assertEquals(String.valueOf(offer.getPrice()), confirm.getString("preAuthPrice"));

		DialogFragment done = shown("dialog");
		BookingOffer booked = ((BookingConfirmationFragment) done).getBookingOffer();
		Spanned status = (Spanned) ((TextView) view(done, R.id.lblStatus)).getText();
		ForegroundColorSpan grey = status.getSpans(0, status.length(), ForegroundColorSpan.class)[0];
		// Only the job number at the end of the status is coloured: for a 20-character status
		// ending in a 6-character job number the span runs from 14 to 20.
		assertEquals(status.length() - booked.getJobNumber().length(), status.getSpanStart(grey));
		assertEquals(status.length(), status.getSpanEnd(grey));
		assertTrue(status.toString().endsWith(" " + booked.getJobNumber()));
		assertEquals("Capital Cabs\n+442079460001", text(done, R.id.lblVendorName));
		// After booking, the map goes back to choosing a pickup.
		assertTrue(activity.isPickupMode());
		// The fresh user has no earlier bookings, so the reloaded list must hold exactly the new
		// confirmed booking.
		waitFor("reloaded", () -> onlyBooking(BookingStatus.CONFIRMED) && TaxiProApp.getSession().FAVOURITES.size() == 2);
		assertEquals(booked.getBookingId(), TaxiProApp.getSession().LATEST_BOOKINGS.get(0).getBookingId().intValue());
		view(done, R.id.btnClose).performClick();
		// Close on the confirmation opens the user's bookings list.
		assertTrue(shown("dialog") instanceof MyBookingsFragment);
	}

	@Test
	public void bookNowByCardAsksPasswordFirst() throws Exception {
		startApp();
		logIn(userWithCard("4111111111111111"), "secret");
		record();
		BookingFragment booking = cardOffer();
		view(booking, R.id.btnBookNow).performClick();
		// An empty entry is refused in the app with a toast; no request is made.
		DialogFragment auth = authorise("");
		assertEquals(app.getString(R.string.all_fields_are_mandatory), ShadowToast.getTextOfLatestToast());
		authorise("wrong");
		assertEquals(app.getString(R.string.error_invalid_password_match), ShadowToast.getTextOfLatestToast());
		// A wrong password keeps the Auth dialog up for another try.
		assertTrue(shown("Auth").isAdded());
		auth.getDialog().cancel();
		pump(300);
		assertEquals(View.GONE, view(booking, R.id.btnBookNow).getVisibility());
		assertEquals(View.VISIBLE, view(booking, R.id.llPaymentOptions).getVisibility());
		// Read from the map directly because sent(String) expects a recorded body; cancelling the
		// Auth dialog must not have reached ConfirmOffer.
		assertNull(sent.get("ConfirmOffer"));

		view(booking, R.id.btnPayCredit).performClick();
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		view(booking, R.id.btnBookNow).performClick();
		authorise("secret");
		waitFor("confirmation", () -> shown("dialog") instanceof BookingConfirmationFragment);
		JSONObject confirm = sent("ConfirmOffer");
		assertEquals(booking.getBookingOffer().getOfferId(), confirm.getInt("offerId"));
		assertEquals(cardId, confirm.getInt("creditCardId"));
		// With the password check the app sends an empty cv2, and the card's pre-auth price rather
		// than the plain price.
		assertEquals("", confirm.getString("cv2"));
		assertEquals("Sam Booker", confirm.getString("fullName"));
		assertEquals("07700900456", confirm.getString("phoneNo"));
		assertEquals(booking.getBookingOffer().getPreAuthPrice(), confirm.getString("preAuthPrice"));
	}

	@Test
	public void cv2CheckRejectsShortAndWrongCodes() throws Exception {
		startApp();
		// Set after startApp but before any card booking, switching the Auth dialog from password
		// to security code.
		TaxiProApp.getConfig().CREDIT_CARD_SECURITY_CHECK = Config.CreditCardSecurityCheck.CV2;
		logIn(userWithCard("4111111111111111"), "secret");
		record();
		BookingFragment booking = cardOffer();
		view(booking, R.id.btnBookNow).performClick();
		// A two-digit code fails the app's own check, before any request.
		authorise("12");
		assertEquals(app.getString(R.string.cv2_invalid), ShadowToast.getTextOfLatestToast());
		authorise("999");
		// A three-digit code that differs from the card's "123" is refused by the server, whose
		// message is shown as a toast while the booking dialog stays.
		waitFor("refusal", () -> "The security code does not match the card".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(booking, shown("dialog"));

		view(booking, R.id.btnBookNow).performClick();
		authorise("123");
		waitFor("confirmation", () -> shown("dialog") instanceof BookingConfirmationFragment);
		assertEquals("123", sent("ConfirmOffer").getString("cv2"));
	}

	@Test
	public void threeDSecureAuthorisedConfirmsBooking() throws Exception {
		startApp();
		logIn(userWithCard("4000000000000002"), "secret");
		// With PaRes "Y" the verification ends on a ViewBooking page and the booking is confirmed.
		String end = verify("Y");
		assertTrue(end.contains("ViewBooking"));
		DialogFragment done = shown("dialog");
		assertTrue(done instanceof BookingConfirmationFragment);
		assertTrue(text(done, R.id.lblStatus).endsWith(((BookingConfirmationFragment) done).getBookingOffer().getJobNumber()));
		waitFor("confirmed", () -> onlyBooking(BookingStatus.CONFIRMED));
	}

	@Test
	public void threeDSecureDeclinedReturnsToBooking() throws Exception {
		startApp();
		logIn(userWithCard("4000000000000002"), "secret");
		// With PaRes "N" the flow ends back on the term URL page; the app shows a toast, returns
		// to the booking dialog, and the reloaded list shows the booking as cancelled.
		assertTrue(verify("N").contains("termurl"));
		assertEquals(app.getString(R.string.could_not_authorise_payment), ShadowToast.getTextOfLatestToast());
		assertTrue(shown("dialog") instanceof BookingFragment);
		TaxiProApp.getLatestBookings();
		waitFor("cancelled", () -> onlyBooking(BookingStatus.CANCELLED));
	}

	/**
	 * Books by card up to the verification page, then does what that page would (post to the
	 * stand-in's pages and answer the bank with PaRes) and hands the URL it ends on to the page's
	 * client.
	 */
	private String verify(String paRes) throws Exception {
		// This card number is expected to make the app ask for verification after the password.
		BookingFragment booking = cardOffer();
		view(booking, R.id.btnBookNow).performClick();
		authorise("secret");
		waitFor("verification", () -> shown("dialog") instanceof CardVerificationFragment);
		DialogFragment page = shown("dialog");
		// The three dialog arguments give the app's post page, the bank page and the request it
		// must carry.
		String post = page.getArguments().getString(CardVerificationFragment.CVV_URL_KEY);
		String acs = page.getArguments().getString(CardVerificationFragment.RETURN_URL_KEY);
		String paReq = page.getArguments().getString(CardVerificationFragment.POST_REQUEST);
		assertTrue(post.endsWith("/3ds/post") && acs.endsWith("/3ds/acs") && !paReq.isEmpty());
		// The post page must point on to the bank page, as a browser would follow it.
		assertTrue(read(open(post, "PaReq=" + paReq + "&AcsUrl=" + acs)).contains("/3ds/acs"));
		// The term URL is derived from the post URL, so it stays on the same server and port.
		String term = post.replace("/3ds/post", "/3ds/term");
		assertTrue(read(open(acs, "PaReq=" + paReq + "&TermUrl=" + term)).contains("Authorise"));
		HttpURLConnection c = open(term, "PaReq=" + paReq + "&PaRes=" + paRes);
		// Reading the reply makes the request finish, so getURL gives the page the connection
		// ended on after any redirect it followed.
		read(c);
		WebView web = (WebView) view(page, R.id.wvSecureSite);
		// The WebView loads nothing under Robolectric, so the client is told by hand that the
		// final page has finished.
		shadowOf(web).getWebViewClient().onPageFinished(web, c.getURL().toString());
		pump(300);
		return c.getURL().toString();
	}

	/** Opens the booking with both addresses and gets a card offer. */
	private BookingFragment cardOffer() {
		BookingFragment booking = openBooking();
		view(booking, R.id.btnPayCredit).performClick();
		waitFor("offer", () -> view(booking, R.id.btnBookNow).isEnabled());
		return booking;
	}

	/**
	 * Sets the pickup at the device's place, then moves the map and sets the destination, leaving
	 * the booking dialog open with both addresses.
	 */
	protected BookingFragment openBooking() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPickup));
		bookingDialog().dismiss();
		moveTo(51.5104, -0.1204, "100", "Strand");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDropoff));
		return bookingDialog();
	}

	protected BookingFragment bookingDialog() {
		Fragment dialog = shown("dialog");
		// The message names whatever was found, including null, so a failing lookup shows what was
		// shown instead.
		assertTrue("booking dialog shown: " + dialog, dialog instanceof BookingFragment);
		return (BookingFragment) dialog;
	}

	protected DialogFragment shown(String tag) {
		// Pumping first lets pending fragment transactions and server answers land; returns null
		// if nothing has the tag.
		pump(300);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private DialogFragment authorise(String entry) {
		DialogFragment auth = shown("Auth");
		type(auth, R.id.txtPassword, entry);
		view(auth, R.id.btnAuthorise).performClick();
		return auth;
	}

	/**
	 * False while the bookings have not loaded yet, so waitFor keeps waiting instead of failing.
	 */
	private static boolean onlyBooking(BookingStatus status) {
		List<BookingDescription> latest = TaxiProApp.getSession().LATEST_BOOKINGS;
		return latest != null && latest.size() == 1 && latest.get(0).getStatus() == status;
	}

	protected static void type(Fragment fragment, int id, String text) {
		((TextView) view(fragment, id)).setText(text);
	}

	protected static String text(Fragment fragment, int id) {
		return ((TextView) view(fragment, id)).getText().toString();
	}

	/**
	 * Needs the fragment's view to exist, so it is only used on fragments already shown.
	 */
	protected static View view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	/** Moves the map centre to a place whose address the geocoder then answers. */
	protected void moveTo(double latitude, double longitude, String number, String street) {
		placeDevice(latitude, longitude, number, street);
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("TAXI_PRO_MAP_FRAGMENT")).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
		// Trimmed so an empty house number still matches, e.g. "" and "Bridge Street" must show as
		// "Bridge Street".
		waitFor("address " + number + " " + street, () -> ((TextView) activity.findViewById(R.id.txtAddressLine1)).getText()
				.toString().equals((number + " " + street).trim()));
	}

	/** Registers a fresh user at the server with a card (cvv2 123). */
	private String userWithCard(String card) throws Exception {
		String email = registerUser();
		// The card is added straight at the server with cvv2 "123" and an expiry two years ahead,
		// so the user already has a card when logging in.
		cardId = call("AddCreditCard", new JSONObject().put("creditCardType", "VISA").put("creditCardNumber", card)
				.put("firstName", "Sam").put("lastName", "Booker").put("expiryMonth", 12)
				.put("expiryYear", Calendar.getInstance().get(Calendar.YEAR) + 2).put("cvv2", "123")).getJSONObject("Content")
				.getInt("CreditCardId");
		return email;
	}

	private static HttpURLConnection open(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// The stream is left open; the request is sent when read asks for the reply.
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Points the app at a proxy to the stand-in that keeps the last body sent for each method. */
	protected void record() throws Exception {
		if (proxy == null) {
			proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			proxy.createContext("/", ex -> {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Stored before forwarding, so the body is recorded even if the server call fails.
				sent.put(ex.getRequestURI().getPath().substring(1), body);
				try {
					byte[] reply = post(ex.getRequestURI().getPath().substring(1), body).getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, reply.length);
					ex.getResponseBody().write(reply);
				} catch (Exception e) {
					// A failed forward answers 500 with no body.
					ex.sendResponseHeaders(500, -1);
				}
				ex.close();
			});
			proxy.start();
		}
		// Each call starts a new record, so earlier requests in the same test are dropped.
		sent.clear();
		// Only for the current test: setUpApp points the URL back at the server before each test.
		TaxiProApp.getConfig().URL = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
	}

	protected static JSONObject sent(String method) throws Exception {
		return new JSONObject(sent.get(method));
	}
}
