package com.ralvirex.premium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralvirex.premium.taxipro.model.Config;
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.EventsManager;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.ModelLibrary;
import com.ralvirex.premium.taxipro.model.TrackManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BookingServer;

/**
 * Base of the job tests: the booking-server stand-in on a free port with the app's settings
 * pointed at it, the device at a known place, and the app's static state reset between tests
 * (the app keeps its model, database and screen state in static fields).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TestGeocoder.class)
public abstract class AppTest {
	/** A server address where nothing answers. */
	protected static final String NO_SERVER = "http://127.0.0.1:1/";
	protected static BookingServer server;
	protected TaxiProApp app;
	protected ActivityController<TaxiPro> screen;
	protected TaxiPro activity;
	/** The stand-in's token for the user registerUser made last. */
	protected String userToken;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			server = BookingServer.start(0);
		}
		reset(ModelLibrary.class, "communicator", "config", "session", "events", "tracker");
		reset(DAL.class, "dbInstance", "helper", "poiDBHelper");
		reset(EventsManager.class, "mThread", "running", "mHandler", "action", "lastDateTime");
		reset(TrackManager.class, "mThread", "mHandler", "running", "action");
		reset(TaxiPro.class, "instance", "dispatch", "googlePlayServices", "lastKnownLocation", "viewedBooking",
				"viewedCar", "viewedRoute", "safeHandler");
		set(TaxiPro.class, "appState", Enum.valueOf(typeOf(TaxiPro.class, "appState"), "DEFAULT"));
		app = (TaxiProApp) RuntimeEnvironment.getApplication();
		Config config = TaxiProApp.getConfig();
		config.URL = serverUrl();
		config.ROUTE_URL = config.URL + "route";
		config.PRIVACY_POLICY_URL = config.URL + "privacy";
		TestGeocoder.error = null;
		placeDevice(51.5007, -0.1246, "1", "Bridge Street");
	}

	protected static String serverUrl() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** Puts the device at a place and has the geocoder answer with the given address there. */
	protected void placeDevice(double latitude, double longitude, String number, String street) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		android.location.Address found = new android.location.Address(Locale.UK);
		found.setSubThoroughfare(number);
		found.setThoroughfare(street);
		found.setAddressLine(0, number + " " + street);
		found.setAddressLine(1, "London");
		found.setLatitude(latitude);
		found.setLongitude(longitude);
		TestGeocoder.addresses = Collections.singletonList(found);
	}

	/** Starts TaxiPro from the launcher intent and lets its first requests finish. */
	protected TaxiPro startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		screen = Robolectric.buildActivity(TaxiPro.class, launch).setup();
		activity = screen.get();
		pump(1500);
		return activity;
	}

	/** Runs the main looper (and so the app's clock) while background requests get their answers. */
	protected void pump(long millis) {
		for (long waited = 0; waited < millis; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds of real time. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
	}

	/** Registers a fresh user at the stand-in (Sam Booker, phone 07700900456, password "secret"); returns the e-mail. */
	protected String registerUser() throws Exception {
		String email = "user" + System.nanoTime() + "@example.com";
		userToken = call("Register", new JSONObject().put("email", email).put("fullName", "Sam Booker").put("phone", "07700900456")
				.put("password", Extensions.getMD5String("secret"))).getJSONObject("Content").getString("Token");
		return email;
	}

	/** Logs in through the app's own login code and waits for the user's bookings and favourites. */
	protected void logIn(String email, String password) {
		TaxiProApp.handleLogin(email, password, false, null);
		waitFor("login", () -> TaxiProApp.getSession().LOGIN != null && TaxiProApp.getSession().LATEST_BOOKINGS != null
				&& TaxiProApp.getSession().FAVOURITES != null);
		pump(300);
	}

	/**
	 * Calls the booking-server stand-in directly, as another device or the server's own view would, and
	 * returns its whole reply; a body without a token gets userToken.
	 */
	protected JSONObject call(String method, JSONObject body) throws Exception {
		if (!body.has("token")) {
			body.put("token", userToken);
		}
		return new JSONObject(post(method, body.toString()));
	}

	/** Uses a control path of the stand-in, e.g. "advance?bookingId=7" or "sms?phone=02079460123". */
	protected static String control(String pathAndQuery) throws Exception {
		return post("control/" + pathAndQuery, "");
	}

	/** POSTs the body to a path of the stand-in and returns the answer. */
	protected static String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void reset(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			set(type, name, field.getType() == boolean.class ? Boolean.FALSE : field.getType() == int.class ? 0 : null);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Class typeOf(Class<?> type, String name) throws Exception {
		return type.getDeclaredField(name).getType();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
