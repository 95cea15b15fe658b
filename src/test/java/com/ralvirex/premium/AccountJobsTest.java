/*
 * Drives login, login refusals, auto-login, password reminder, registration, logout and profile
 * editing through the drawer and the dialogs it opens. Each test then checks the session, the
 * local auto-login store, the drawer items and the server's account state. Tests type into and
 * click views, and use waitFor to let server replies arrive before asserting. The helpers find
 * drawer items by id, return the dialog tagged "dialog" only while it is showing, and read the
 * server's accounts by reflection.
 */
package com.ralvirex.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.premium.fragment.LoginFragment;
import com.ralvirex.premium.fragment.MyProfileFragment;
import com.ralvirex.premium.fragment.PrivacyPolicyFragment;
import com.ralvirex.premium.fragment.RegisterFragment;
import com.ralvirex.premium.fragment.RegisterInfoFragment;
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.entities.AutoLogin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each started from the drawer as a user would. */
public class AccountJobsTest extends AppTest {
	/**
	 * The tests rely on an account with this address and the password "secret" already existing on
	 * the server.
	 */
	private static final String EMAIL = "alex@example.com";

	@Test
	public void logInFromDrawer() throws Exception {
		startApp();
		View login = openFromDrawer(R.id.mnuLogin, LoginFragment.class);
		type(login, R.id.txtEmail, EMAIL);
		type(login, R.id.txtPassword, "secret");
		// Ticking auto-login is what makes DAL.autologinGet() hold this user afterwards.
		login.findViewById(R.id.chkAutoLogin).performClick();
		login.findViewById(R.id.btnLogin).performClick();

		waitFor("logged-in drawer", () -> item(R.id.mnuLogout) != null);
		assertEquals(EMAIL, TaxiProApp.getSession().PROFILE.getUsername());
		// Once logged in, the logout item carries the user's address as its condensed title.
		assertEquals(EMAIL, item(R.id.mnuLogout).getTitleCondensed());
		assertNull(item(R.id.mnuLogin));
		assertEquals(EMAIL, DAL.autologinGet().getUserName());
		// These arrive after the login itself, so the test waits a second time rather than
		// asserting at once.
		waitFor("bookings, favourites and push", () -> TaxiProApp.getSession().LATEST_BOOKINGS != null
				&& TaxiProApp.getSession().FAVOURITES != null && !devices(EMAIL).isEmpty());
		// The device the server lists must match the push registration id stored locally.
		assertEquals(DAL.pushNotificationGet().getRegistrationId(), devices(EMAIL).iterator().next());
		assertNull(dialog());
	}

	@Test
	public void logInRefusalsAndNoAutoLogin() throws Exception {
		startApp();
		// Stores an auto-login with a wrong password. A manual login without ticking the box must
		// remove it.
		AutoLogin stored = new AutoLogin();
		stored.setUserName(EMAIL);
		stored.setPassword("stale");
		DAL.autologinInsert(stored);
		View login = openFromDrawer(R.id.mnuLogin, LoginFragment.class);
		// The address is checked before the password, so the email error comes first while the
		// password field is still empty.
		type(login, R.id.txtEmail, "alex");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		type(login, R.id.txtEmail, EMAIL);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.txtPassword, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// The server's refusal text is shown as the toast, and the login dialog stays open for
		// another try.
		waitFor("server's message", () -> ("The password is not correct for " + EMAIL).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TaxiProApp.getSession().LOGIN);
		assertTrue(dialog() instanceof LoginFragment);

		type(login, R.id.txtPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("login", () -> TaxiProApp.getSession().LOGIN != null);
		assertNull(DAL.autologinGet());
	}

	@Test
	public void autoLoginOnNextStart() throws Exception {
		startWithAutoLogin(EMAIL);
		waitFor("logged-in drawer", () -> item(R.id.mnuLogout) != null);
		assertEquals(EMAIL, TaxiProApp.getSession().PROFILE.getUsername());
		// Calls the server directly with the session's token to show that the token was accepted.
		assertTrue(call("GetBookingList", new JSONObject().put("token", TaxiProApp.getSession().LOGIN.getToken())).toString().contains("SUCCESS"));
	}

	@Test
	public void forgottenPassword() throws Exception {
		startApp();
		View login = openFromDrawer(R.id.mnuLogin, LoginFragment.class);
		// An address with nothing after the @ is refused before the valid one is tried.
		type(login, R.id.txtEmail, "alex@");
		login.findViewById(R.id.btnForgottenPassword).performClick();
		assertEquals(app.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		type(login, R.id.txtEmail, EMAIL);
		login.findViewById(R.id.btnForgottenPassword).performClick();
		waitFor("sent toast", () -> app.getString(R.string.forgot_password_email_sent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void register() throws Exception {
		startApp();
		View login = openFromDrawer(R.id.mnuLogin, LoginFragment.class);
		login.findViewById(R.id.btnRegister).performClick();
		// Gives the register dialog time to take the "dialog" tag from the login dialog.
		pump(300);
		View phone = ((RegisterFragment) dialog()).getView();
		// This short number gets the invalid phone toast; the full number below is accepted.
		type(phone, R.id.txtTelephone, "0207 946");
		phone.findViewById(R.id.btnSend).performClick();
		assertEquals(app.getString(R.string.error_invalid_phone_number), ShadowToast.getTextOfLatestToast());
		type(phone, R.id.txtTelephone, "(020) 7946-0123");
		phone.findViewById(R.id.btnSend).performClick();
		waitFor("code section", () -> phone.findViewById(R.id.llEnterCode).getVisibility() == View.VISIBLE);
		// Asks the server for the code it issued, using the number with its punctuation removed.
		type(phone, R.id.txtCode, control("sms?phone=02079460123"));
		phone.findViewById(R.id.btnConfirm).performClick();
		pump(300);

		View form = ((RegisterInfoFragment) dialog()).getView();
		form.findViewById(R.id.lblViewPrivacyPolicy).performClick();
		pump(300);
		// The privacy policy opens under the tag dialog2, above the registration form.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog2") instanceof PrivacyPolicyFragment);
		// Each row fills the five fields and expects the matching refusal. The rows give an empty
		// last name, an address ending in @, empty passwords, mismatched passwords, and then a
		// valid form that is still refused because chkPrivacy is unticked.
		String[][] steps = { { "Sam", "", "sam@example.com", "pw", "pw" }, { "Sam", "Lee", "sam@", "pw", "pw" },
				{ "Sam", "Lee", "sam@example.com", "", "" }, { "Sam", "Lee", "sam@example.com", "pw", "px" },
				{ "Sam", "Lee", "sam@example.com", "pw", "pw" } };
		int[] refusals = { R.string.error_invalid_name, R.string.error_invalid_email, R.string.error_invalid_password,
				R.string.error_invalid_password_match, R.string.error_invalid_agreement };
		int[] fields = { R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtPassword, R.id.txtConfirmPassword };
		for (int i = 0; i < steps.length; i++) {
			for (int f = 0; f < fields.length; f++) {
				type(form, fields[f], steps[i][f]);
			}
			form.findViewById(R.id.btnSubmitRegister).performClick();
			assertEquals(app.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
		}
		// Ticking the box turns the last valid row into a successful registration.
		form.findViewById(R.id.chkPrivacy).performClick();
		form.findViewById(R.id.btnSubmitRegister).performClick();

		waitFor("logged-in drawer", () -> item(R.id.mnuLogout) != null);
		assertEquals("sam@example.com", item(R.id.mnuLogout).getTitleCondensed());
		assertEquals("Sam Lee", TaxiProApp.getSession().PROFILE.getFullName());
		// The server keeps the number as typed, with its spaces and punctuation.
		assertEquals("(020) 7946-0123", account("sam@example.com", "phone"));

		// No push id is stored after Register: logging out must not wait for one.
		clickDrawer(R.id.mnuLogout);
		waitFor("logged-out drawer", () -> item(R.id.mnuLogin) != null);
		assertNull(TaxiProApp.getSession().LOGIN);
	}

	@Test
	public void logOut() throws Exception {
		startWithAutoLogin(EMAIL);
		waitFor("push registration", () -> !devices(EMAIL).isEmpty());
		String token = TaxiProApp.getSession().LOGIN.getToken();
		// With no server to reach, the first logout fails: an error toast appears and the session
		// is kept.
		TaxiProApp.getConfig().URL = NO_SERVER;
		clickDrawer(R.id.mnuLogout);
		waitFor("failure toast", () -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(TaxiProApp.getSession().LOGIN);

		TaxiProApp.getConfig().URL = serverUrl();
		clickDrawer(R.id.mnuLogout);
		waitFor("logout toast", () -> app.getString(R.string.logout_message).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TaxiProApp.getSession().LOGIN);
		assertNull(DAL.autologinGet());
		assertNotNull(item(R.id.mnuLogin));
		// A successful logout removes the device from the account and gets the old token rejected.
		assertTrue(devices(EMAIL).isEmpty());
		assertTrue(call("GetBookingList", new JSONObject().put("token", token)).toString().contains("NOTLOGGEDIN"));

		// The push id stays stored; the next login registers the device again.
		View login = openFromDrawer(R.id.mnuLogin, LoginFragment.class);
		type(login, R.id.txtEmail, EMAIL);
		type(login, R.id.txtPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("push registration again", () -> !devices(EMAIL).isEmpty());
	}

	@Test
	public void myProfile() throws Exception {
		// Changes a freshly registered account rather than EMAIL, whose password the other tests
		// assume is "secret".
		String email = registerUser();
		startWithAutoLogin(email);
		View profile = openFromDrawer(R.id.mnuMyProfile, MyProfileFragment.class);
		type(profile, R.id.txtName, "Alex Jones");
		profile.findViewById(R.id.btnSave).performClick();
		// Saving closes the dialog once the server accepts.
		waitFor("name saved", () -> dialog() == null);
		assertEquals("Alex Jones", account(email, "name"));

		profile = openFromDrawer(R.id.mnuMyProfile, MyProfileFragment.class);
		assertEquals("Alex Jones", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
		profile.findViewById(R.id.btnChangePassword).performClick();
		// The rows give a wrong current password, an empty new password, a mismatched
		// confirmation, and then a valid change. Only the first three expect an alert.
		String[][] steps = { { "nope", "new1", "new1" }, { "secret", "", "" }, { "secret", "new1", "new2" }, { "secret", "new1", "new1" } };
		int[] refusals = { R.string.error_incorrect_password, R.string.error_invalid_password, R.string.error_invalid_password_match };
		for (int i = 0; i < steps.length; i++) {
			type(profile, R.id.txtPassword, steps[i][0]);
			type(profile, R.id.txtNewPassword, steps[i][1]);
			type(profile, R.id.txtConfirmPassword, steps[i][2]);
			profile.findViewById(R.id.btnSave).performClick();
			if (i < refusals.length) {
				TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
				assertEquals(app.getString(refusals[i]), message.getText().toString());
				// No refused attempt may have reached the server's stored hash.
				assertFalse(account(email, "password").equals(Extensions.getMD5String("new1")));
			}
		}
		waitFor("password saved", () -> dialog() == null);
		assertEquals(Extensions.getMD5String("new1"), account(email, "password"));
		// The auto-login store also holds the new hash, so the next start logs in with it.
		assertEquals(Extensions.getMD5String("new1"), DAL.autologinGet().getPassword());
		assertTrue(TaxiProApp.checkPassword("new1"));
	}

	@Test
	public void profileRefusedByServerKeepsPasswords() throws Exception {
		startWithAutoLogin(EMAIL);
		View profile = openFromDrawer(R.id.mnuMyProfile, MyProfileFragment.class);
		// A blank name is sent together with a valid password change.
		type(profile, R.id.txtName, " ");
		profile.findViewById(R.id.btnChangePassword).performClick();
		type(profile, R.id.txtPassword, "secret");
		type(profile, R.id.txtNewPassword, "new1");
		type(profile, R.id.txtConfirmPassword, "new1");
		profile.findViewById(R.id.btnSave).performClick();
		waitFor("refusal", () -> "A name is required".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString()));
		// The profile dialog stays open after the refusal.
		assertNotNull(dialog());
		assertEquals(Extensions.getMD5String("secret"), account(EMAIL, "password"));
		assertEquals(Extensions.getMD5String("secret"), DAL.autologinGet().getPassword());
		// None of the three password copies moved to new1.
		assertTrue(TaxiProApp.checkPassword("secret"));
	}

	/** Stores the account's auto-login (password "secret") and starts the app, which logs in by itself. */
	private void startWithAutoLogin(String email) {
		AutoLogin stored = new AutoLogin();
		stored.setUserName(email);
		// The store holds the MD5 hash, not the plain password.
		stored.setPassword(Extensions.getMD5String("secret"));
		DAL.autologinInsert(stored);
		startApp();
		waitFor("auto-login", () -> TaxiProApp.getSession().LOGIN != null);
	}

	private void clickDrawer(int id) {
		ListView list = (ListView) activity.findViewById(R.id.lstNavigation);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
				// Clicks by position and id, the way a tap on that row would be delivered.
				list.performItemClick(null, i, id);
			}
		}
		// Waits for the click's effects before the caller inspects the dialog.
		pump(400);
	}

	private View openFromDrawer(int id, Class<? extends Fragment> type) {
		clickDrawer(id);
		assertTrue(type.isInstance(dialog()));
		return dialog().getView();
	}

	private MenuItem item(int id) {
		ListView list = (ListView) activity.findViewById(R.id.lstNavigation);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) list.getAdapter().getItem(i);
			if (item.getItemId() == id) {
				return item;
			}
		}
		// Null when the drawer lacks the item, which tells a logged-in drawer from a logged-out
		// one.
		return null;
	}

	private DialogFragment dialog() {
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		// A fragment still found by its tag after dismissal, or one not yet showing, counts as no
		// dialog.
		return shown == null || shown.getDialog() == null || !shown.getDialog().isShowing() ? null : shown;
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** A field of the stand-in's account for the address (the server's state, as its operator sees it). */
	private static Object account(String email, String name) throws Exception {
		// Reads the private users list of the server object by reflection.
		Field users = server.getClass().getDeclaredField("users");
		users.setAccessible(true);
		for (Object user : (List<?>) users.get(server)) {
			Field field = user.getClass().getDeclaredField("email");
			field.setAccessible(true);
			if (email.equals(field.get(user))) {
				field = user.getClass().getDeclaredField(name);
				field.setAccessible(true);
				return field.get(user);
			}
		}
		// Null when no user has this address.
		return null;
	}

	private static Collection<?> devices(String email) {
		try {
			return (Collection<?>) account(email, "devices");
		} catch (Exception e) {
			// Rethrown unchecked so that callers, including the waitFor lambdas, need no throws
			// clause.
			throw new AssertionError(e);
		}
	}
}
