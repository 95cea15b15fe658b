/*
 * Drives the main screen's navigation drawer through Robolectric to save, replace and delete a
 * credit card, to check the add-card form's refusals, and to open the About contact rows and the
 * intents they start; two tests read configuration and favourite distances directly. Most tests
 * register a user and log in first. They find drawer rows by menu id through position, open an
 * entry with choose, and wait until the fragment tagged "dialog" has the expected type and a view
 * before touching it. Card results are checked on screen and again by asking the backend through
 * call.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvirex.premium.fragment.AddCreditCardFragment;
import com.ralvirex.premium.fragment.CreditCardFragment;
import com.ralvirex.premium.taxipro.model.Config;
import com.ralvirex.premium.taxipro.model.ModelLibrary;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer's credit-card and About jobs and the settings they rest on, run against the stand-in. */
public class DrawerJobsTest extends AppTest {
	@Test
	public void addReplaceAndDeleteCard() throws Exception {
		startApp();
		String email = registerUser();
		logIn(email, "secret");
		// Once logged in, the drawer offers the credit card entry, which
		// aboutShowsContactsAndStartsTheirIntents shows is absent while logged out.
		assertTrue(drawerHas(R.id.mnuCreditCard));
		// The log-out row's summary shows the logged-in email, while each other entry listed keeps
		// an empty summary.
		assertEquals(email, text(row(R.id.mnuLogout), android.R.id.summary));
		for (int id : new int[] { R.id.mnuAbout, R.id.mnuMyBookings, R.id.mnuMyProfile, R.id.mnuCreditCard }) {
			assertEquals("", text(row(id), android.R.id.summary));
		}
		// openCards returns only after the progress view is gone, so the label already reflects
		// the default-card lookup; a new user has none, so it reads no_credit_card and Add is
		// enabled.
		View cards = openCards();
		assertEquals(app.getString(R.string.no_credit_card), text(cards, R.id.lblCreditCardNo));
		assertTrue(cards.findViewById(R.id.btnAddCard).isEnabled());

		cards.findViewById(R.id.btnAddCard).performClick();
		View add = dialogView(AddCreditCardFragment.class);
		// Card type position 0, expiry year position 1 and CV2 123; fill also picks the current
		// month and sets the holder's names, and the number is typed with its spaces as given.
		fill(add, 0, "4111 1111 1111 1111", 1, "123");
		add.findViewById(R.id.btnSave).performClick();
		// Saving closes the add form and brings the card dialog back; the wait ends only when the
		// "dialog" fragment is a CreditCardFragment again and its label ends in the last four
		// digits.
		waitFor("the saved card", () -> dialog() instanceof CreditCardFragment
				&& text(dialog().getView(), R.id.lblCreditCardNo).endsWith("1111"));
		cards = dialog().getView();
		// The number comes back masked as twelve asterisks and the last four digits, on screen and
		// in the backend's default card, and Add is hidden once a card exists.
		assertEquals("************1111", text(cards, R.id.lblCreditCardNo));
		assertEquals(View.GONE, cards.findViewById(R.id.btnAddCard).getVisibility());
		JSONObject card = call("GetDefaultCreditCard", new JSONObject()).getJSONObject("Content");
		assertEquals("************1111", card.getString("CreditCardNo"));

		// Replace opens the add form again; cancelling it must return to the card dialog with
		// Delete still visible, so the old card was kept.
		cards.findViewById(R.id.btnReplaceCC).performClick();
		assertNotNull(dialogView(AddCreditCardFragment.class));
		((AddCreditCardFragment) dialog()).getDialog().cancel();
		waitFor("the card dialog again", () -> dialog() instanceof CreditCardFragment
				&& dialog().getView().findViewById(R.id.btnDeleteCC).getVisibility() == View.VISIBLE);

		dialog().getView().findViewById(R.id.btnDeleteCC).performClick();
		// Delete first asks for confirmation with the warning_delete_credit_card text; only the
		// positive button goes on with the delete.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.warning_delete_credit_card), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The view is captured before waiting because the lambda needs an effectively final
		// reference; the card dialog stays open and its label changes to no_credit_card once the
		// delete is done.
		View left = dialog().getView();
		waitFor("the card deleted", () -> text(left, R.id.lblCreditCardNo).equals(app.getString(R.string.no_credit_card)));
		assertEquals(View.VISIBLE, left.findViewById(R.id.btnAddCard).getVisibility());
		// A Content object without CreditCardId is how the backend reports that no default card is
		// left.
		assertFalse(call("GetDefaultCreditCard", new JSONObject()).getJSONObject("Content").has("CreditCardId"));
	}

	@Test
	public void addCardRefusesMissingOrWrongFields() throws Exception {
		startApp();
		logIn(registerUser(), "secret");
		openCards().findViewById(R.id.btnAddCard).performClick();
		View add = dialogView(AddCreditCardFragment.class);
		// Tapping the CV2 info label shows an alert whose message is the cv2_invalid string.
		add.findViewById(R.id.lblCV2Info).performClick();
		assertEquals(app.getString(R.string.cv2_invalid), alertMessage());

		// each case leaves one field at its hint, empty or too short
		Object[][] wrong = { { 3, "4111111111111111", 1, "123" }, { 0, "41111111111", 1, "123" }, { 0, "4111111111111111", 5, "123" },
				{ 0, "4111111111111111", 1, "12" } };
		// Each row holds card type position, number, expiry year position and CV2; every save must
		// be refused with all_fields_are_mandatory, and the same form is refilled for the next
		// row.
		for (Object[] c : wrong) {
			fill(add, (Integer) c[0], (String) c[1], (Integer) c[2], (String) c[3]);
			add.findViewById(R.id.btnSave).performClick();
			assertEquals(app.getString(R.string.all_fields_are_mandatory), alertMessage());
		}
		fill(add, 0, "4111111111111111", 1, "123");
		((TextView) add.findViewById(R.id.txtLastName)).setText("");
		// A form complete except for an empty last name is refused as well.
		add.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.all_fields_are_mandatory), alertMessage());
		((Spinner) add.findViewById(R.id.ddlExpiryMonth)).setSelection(12);
		((TextView) add.findViewById(R.id.txtLastName)).setText("Card");
		// With the last name back, expiry month position 12 is still refused with the same
		// message.
		add.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.all_fields_are_mandatory), alertMessage());

		// the server's refusal comes back as an alert and no card is kept
		fill(add, 0, "4111111111111112", 1, "123");
		// This number passes the form's checks, so the request goes out and the backend's refusal
		// text arrives as the alert; waitFor is needed because the answer comes back
		// asynchronously.
		add.findViewById(R.id.btnSave).performClick();
		waitFor("the refusal", () -> "The card number is not valid".equals(alertMessage()));
		// Nothing is stored after the refusal.
		assertFalse(call("GetDefaultCreditCard", new JSONObject()).getJSONObject("Content").has("CreditCardId"));
	}

	@Test
	public void addCardAsksAddressWhenConfigured() throws Exception {
		// The flag is set before startApp so that the add form opened later shows the address
		// fields.
		TaxiProApp.getConfig().CREDIT_CARD_ASK_ADDRESS = true;
		startApp();
		logIn(registerUser(), "secret");
		openCards().findViewById(R.id.btnAddCard).performClick();
		View add = dialogView(AddCreditCardFragment.class);
		assertEquals(View.VISIBLE, add.findViewById(R.id.txtAddress1).getVisibility());
		// Card type 1 and expiry year 2; with country, address and city still blank, the save is
		// refused.
		fill(add, 1, "5555555555554444", 2, "321");
		add.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.all_fields_are_mandatory), alertMessage());

		Spinner country = add.findViewById(R.id.ddlCountry);
		// Scans the country adapter for the item "France"; if no item matches, no selection is
		// made and the country stays as it was.
		for (int i = 0; i < country.getAdapter().getCount(); i++) {
			if ("France".equals(country.getAdapter().getItem(i))) {
				country.setSelection(i);
			}
		}
		((TextView) add.findViewById(R.id.txtAddress1)).setText("1 Rue de Rivoli");
		add.findViewById(R.id.btnSave).performClick();
		// Country and first address line alone are still refused; only adding the city lets the
		// save go through.
		assertEquals(app.getString(R.string.all_fields_are_mandatory), alertMessage());
		((TextView) add.findViewById(R.id.txtCity)).setText("Paris");
		add.findViewById(R.id.btnSave).performClick();
		// The saved card's masked number ends in 4444, the last four digits typed.
		waitFor("the saved card", () -> dialog() instanceof CreditCardFragment
				&& text(dialog().getView(), R.id.lblCreditCardNo).endsWith("4444"));
	}

	@Test
	public void aboutShowsContactsAndStartsTheirIntents() throws Exception {
		startApp();
		assertFalse(drawerHas(R.id.mnuCreditCard));
		choose(R.id.mnuAbout);
		// About swaps the drawer contents for contact rows and shows the back button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mnuBack).getVisibility());
		int[] ids = { R.id.mnuWebsite, R.id.mnuEmail, R.id.mnuPhone, R.id.mnuTwitter, R.id.mnuFacebook };
		String[] values = { "http://www.example.com/", "bookings@example.com", "+442079460000", "https://twitter.com/example",
				"https://www.facebook.com/example" };
		// Exactly five rows, one per contact and in this order, each with its configured value as
		// the summary.
		assertEquals(ids.length, drawer().getAdapter().getCount());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], text(row(ids[i]), android.R.id.summary));
		}

		// Website, Facebook and Twitter each start an ACTION_VIEW intent carrying the configured
		// URL; getNextStartedActivity consumes the intent it returns, so each read sees the one
		// from the click just before.
		choose(R.id.mnuWebsite);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://www.example.com/", started.getDataString());
		choose(R.id.mnuFacebook);
		assertEquals("https://www.facebook.com/example", shadowOf(activity).getNextStartedActivity().getDataString());
		choose(R.id.mnuTwitter);
		assertEquals("https://twitter.com/example", shadowOf(activity).getNextStartedActivity().getDataString());
		choose(R.id.mnuEmail);
		started = shadowOf(activity).getNextStartedActivity();
		// The email row starts a chooser wrapping an ACTION_SENDTO intent, and the mailto data has
		// the @ percent-encoded as %40.
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bookings%40example.com", mail.getDataString());
		choose(R.id.mnuPhone);
		started = shadowOf(activity).getNextStartedActivity();
		// The phone row uses ACTION_CALL with a tel: URI holding the number unchanged.
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:+442079460000", started.getDataString());

		// Back restores the main drawer with login and About rows and no contact rows, and the
		// back button becomes INVISIBLE rather than GONE.
		activity.findViewById(R.id.mnuBack).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mnuBack).getVisibility());
		assertTrue(drawerHas(R.id.mnuLogin) && drawerHas(R.id.mnuAbout) && !drawerHas(R.id.mnuWebsite));
		assertEquals("", text(row(R.id.mnuLogin), android.R.id.summary));
	}

	@Test
	public void aboutLeavesOutSocialEntriesNotConfigured() throws Exception {
		// An empty string and a null both count as not configured; both are set before startApp so
		// the About list is built without them.
		TaxiProApp.getConfig().TWITTER = "";
		TaxiProApp.getConfig().FACEBOOK = null;
		startApp();
		choose(R.id.mnuAbout);
		// Five contacts minus the two social entries leaves three rows.
		assertEquals(3, drawer().getAdapter().getCount());
		assertFalse(drawerHas(R.id.mnuTwitter) || drawerHas(R.id.mnuFacebook));
	}

	@Test
	public void configAssetReachesTheApp() {
		// Reads the configuration through ModelLibrary without starting the screen, checking
		// values the other tests rely on, such as the About contacts and miles as the starting
		// distance unit.
		Config config = ModelLibrary.getConfig();
		assertEquals(Config.DistanceUnit.MILES, config.DISTANCE_UNITS);
		assertTrue(config.CREDIT_CARD_PAYMENT_ENABLED);
		assertFalse(config.CREDIT_CARD_ASK_ADDRESS);
		assertEquals(Config.CreditCardSecurityCheck.PASSWORD, config.CREDIT_CARD_SECURITY_CHECK);
		assertEquals(Arrays.asList("VISA", "MASTERCARD", "AMEX"), config.CREDIT_CARDS);
		// Six countries, keyed by display name, with the two-letter code as the value.
		assertEquals(6, config.CREDIT_CARD_COUNTRIES.size());
		assertEquals("GB", config.CREDIT_CARD_COUNTRIES.get("United Kingdom"));
		assertEquals("US", config.CREDIT_CARD_COUNTRIES.get("United States"));
		assertEquals("bookings@example.com", config.EMAIL);
		assertEquals("http://www.example.com/", config.WEBSITE);
		assertEquals("+442079460000", config.PHONE);
		assertEquals("https://www.facebook.com/example", config.FACEBOOK);
		assertEquals("https://twitter.com/example", config.TWITTER);
		assertEquals(1, config.AGENT_ID);
	}

	@Test
	public void favouriteDistanceShownInConfiguredUnit() throws Exception {
		String email = registerUser();
		// The favourite is saved through call before startApp, so the list opened after logging in
		// already holds it.
		assertEquals("SUCCESS", call("SaveFavourite", new JSONObject().put("favouriteName", "Station")
				.put("address", "Paddington Station").put("latitude", 51.5154).put("longitude", -0.1755)).getString("Status"));
		startApp();
		logIn(email, "secret");
		activity.findViewById(R.id.btnFavourite).performClick();
		// pump(300) lets the favourites page appear in the popupContent container.
		pump(300);
		ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.popupContent).getView()
				.findViewById(R.id.lstPickList);
		float[] metres = new float[1];
		// The expected distance is computed with the same library call, from 51.5007, -0.1246 to
		// the favourite, so no figure is hard-coded.
		Location.distanceBetween(51.5007, -0.1246, 51.5154, -0.1755, metres);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Station", text(row, android.R.id.title));
		// Miles are metres / 1000 * 0.621371 with two decimals in Locale.UK: 4000 m would give
		// 2.485484, shown as "2.49 mi".
		assertEquals(String.format(Locale.UK, "%.2f mi", metres[0] / 1000 * 0.621371), text(row, R.id.lblDistance));
		// Changing the unit after the list exists and asking the adapter for the row again gives
		// kilometres, so the unit is read each time a row is built; 4000 m would show "4.00 km".
		ModelLibrary.getConfig().DISTANCE_UNITS = Config.DistanceUnit.KM;
		row = list.getAdapter().getView(0, null, list);
		assertEquals(String.format(Locale.UK, "%.2f km", metres[0] / 1000), text(row, R.id.lblDistance));
	}

	// helpers

	private View openCards() {
		// Opens the card dialog and waits until its progress view is GONE, the sign that the
		// default-card lookup has finished.
		choose(R.id.mnuCreditCard);
		View cards = dialogView(CreditCardFragment.class);
		waitFor("the default card", () -> cards.findViewById(R.id.progress).getVisibility() == View.GONE);
		return cards;
	}

	/**
	 * Fills every add-card field; the expiry month position comes from Calendar.MONTH, which
	 * counts from 0, and the names are always "Card" and "Holder".
	 */
	private void fill(View add, int type, String number, int year, String cv2) {
		((Spinner) add.findViewById(R.id.ddlCardType)).setSelection(type);
		((TextView) add.findViewById(R.id.txtCardNo)).setText(number);
		((Spinner) add.findViewById(R.id.ddlExpiryMonth)).setSelection(Calendar.getInstance().get(Calendar.MONTH));
		((Spinner) add.findViewById(R.id.ddlExpiryYear)).setSelection(year);
		((TextView) add.findViewById(R.id.txtCVV2)).setText(cv2);
		((TextView) add.findViewById(R.id.txtFirstName)).setText("Card");
		((TextView) add.findViewById(R.id.txtLastName)).setText("Holder");
	}

	private DialogFragment dialog() {
		// Both card fragments are shown under the tag "dialog", so this one lookup finds whichever
		// is open, or null when none is.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private View dialogView(Class<?> type) {
		// Waits for a fragment of the given type and for its view, which stays null until the
		// fragment has been created.
		waitFor(type.getSimpleName(), () -> type.isInstance(dialog()) && dialog().getView() != null);
		return dialog().getView();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown yet; the waitFor lambdas put the literal first
		// so a null does not throw.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private ListView drawer() {
		return (ListView) activity.findViewById(R.id.lstNavigation);
	}

	/**
	 * Matches rows by adapter item id, which holds the menu id, and returns -1 when no row has it,
	 * which drawerHas treats as absent.
	 */
	private int position(int id) {
		for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
			if (drawer().getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	private boolean drawerHas(int id) {
		return position(id) >= 0;
	}

	private View row(int id) {
		// Builds a new row view from the adapter instead of reading the screen; callers check
		// drawerHas first, since a position of -1 is no valid row.
		return drawer().getAdapter().getView(position(id), null, drawer());
	}

	private void choose(int id) {
		assertTrue(drawerHas(id));
		// Clicks through the list with the menu id as item id, then pumps 300 ms so the chosen
		// screen or dialog can appear.
		drawer().performItemClick(row(id), position(id), id);
		pump(300);
	}
}
