/*
 * Serves the app's JSON and HTML calls from one synchronized handler, so requests run one at a
 * time over the in-memory lists and maps they share: /route goes to Places, /control/ to the
 * dispatcher hooks, /3ds/ and /ViewBooking to the card-verification pages, and any other path to
 * call(). call() reads the body as a JSON request and picks a method by name. Methods that need a
 * login go through userCall, and those about one of the user's bookings go on to bookingCall. A
 * booking exists only after SearchBestOffer has made an offer and ConfirmOffer has taken it, and
 * it moves forward only through /control/advance. One counter, nextId, numbers users, cards,
 * favourites, recents, offers, bookings and events alike. A JSON or runtime error anywhere becomes
 * a 400 FAILED reply.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's booking server (JSON over HTTP, POST /&lt;Method&gt;) and, through Places,
 * for the route service (/route). Listens on 127.0.0.1 only and keeps all state in memory; the map
 * data comes from stubs/standin/data.json. Rules it follows:
 * - every reply is {"Status","Messages":[{Code,Summary,Details}],"Content"}; failures have Status
 *   "FAILED", one message and "Content":[];
 * - Login and Register hand out a Token; methods about the user fail without a valid one;
 * - tariff: FLAG_FALL plus PER_KM for each straight-line km from pickup to destination ("fixed"); no
 *   destination means price 0 and "meter", priced on completion from the distance driven; card
 *   (Account) payment pre-authorises ceil(1.25 x price) + PRE_AUTH_MARGIN;
 *   an offer needs a taxi of the asked vehicle type within Places.REACH_M of the pickup;
 * - cards: digits only, 13-19 long, Luhn check, expiry month 1-12 not in the past, cvv2 3-4
 *   digits; the card added last is the default; cards whose number starts with 4000 need 3-D
 *   Secure: the booking waits (BOOKEDNOTACTIVE) until the bank page at /3ds/acs is answered;
 * - a booking moves CONFIRMED, DISPATCHED, VEHICLEARRIVED, PASSENGERONBOARD, COMPLETED one step
 *   per /control/advance; every status change is a STATUSCHANGE booking event;
 * - ValidatePhoneNumber "texts" a code to the number (the app's own code, or one it makes when
 *   none is sent); a code sent back for a number with a code the server made verifies it.
 */
public class BookingServer {
	public static final double FLAG_FALL = 2.60;
	public static final double PER_KM = 1.80;
	public static final double PRE_AUTH_MARGIN = 5;
	public static final String CURRENCY = "GBP";
	public static final String SECURE_PREFIX = "4000";

	private static final String[] CANCELLABLE = {"BOOKEDNOTACTIVE", "CONFIRMED", "DISPATCHED", "VEHICLEARRIVED"};
	private static final String[] STEPS = {"CONFIRMED", "DISPATCHED", "VEHICLEARRIVED", "PASSENGERONBOARD", "COMPLETED"};
	private static final String[] FAVOURITE_KEYS = {"address", "houseNumberOrBusinessName", "addressText", "streetText", "streetName",
			"geographyAddressId", "latitude", "longitude"};
	private static final String[] PICKUP_KEYS = {"pickUpAddress", "pickUpHouseOrBusiness", "pickUpAddressText", "pickUpStreetText",
			"pickUpStreetName", "pickUpAddressId", "pickUpLatitude", "pickUpLongitude"};
	private static final String[] DESTINATION_KEYS = {"destinationAddress", "destinationHouseOrBusiness", "destinationAddressText",
			"destinationStreetText", "destinationStreetName", "destinationAddressId", "destinationLatitude", "destinationLongitude"};
	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)");

	private final HttpServer server;
	private final Places places;
	private final SecureRandom random = new SecureRandom();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<Integer, Offer> offers = new HashMap<Integer, Offer>();
	private final List<Booking> bookings = new ArrayList<Booking>();
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private final Map<String, String> texts = new HashMap<String, String>();
	private final Map<String, String> serverCodes = new HashMap<String, String>();
	private int nextId = 1;

	static class User {
		int id;
		String email, password, name, phone;
		Set<String> devices = new LinkedHashSet<String>();
		List<JSONObject> cards = new ArrayList<JSONObject>();
		List<JSONObject> favourites = new ArrayList<JSONObject>();
		List<JSONObject> recents = new ArrayList<JSONObject>();
	}

	static class Offer {
		int id, searchId, eta;
		User user;
		JSONObject request, taxi, vendor;
		double price;
		boolean booked;
	}

	static class Booking {
		int id;
		Offer offer;
		JSONObject card, taxi;
		String status, label, paReq;
		long created, moved;
		Double confirmedPrice;
		double carLat, carLng;
		Integer rating;
	}

	private BookingServer(int port) throws IOException, JSONException {
		places = new Places();
		for (JSONObject a : Places.list(places.data.optJSONArray("Accounts"))) {
			addUser(a.optString("Email"), md5(a.optString("Password")), a.optString("FullName"), a.optString("Phone"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static BookingServer start(int port) throws IOException {
		try {
			return new BookingServer(port);
		} catch (JSONException e) {
			throw new IOException("Bad data file", e);
		}
	}

	public static void main(String[] args) throws IOException {
		BookingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Booking server on http://127.0.0.1:" + s.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private User addUser(String email, String password, String name, String phone) {
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = password;
		u.name = name;
		u.phone = phone;
		users.add(u);
		return u;
	}

	// HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/route")) {
				List<double[]> stops = new ArrayList<double[]>();
				stops.add(point(query.get("origin")));
				if (query.get("waypoints") != null) {
					for (String w : query.get("waypoints").split("\\|")) {
						stops.add(point(w));
					}
				}
				stops.add(point(query.get("destination")));
				send(ex, 200, "application/json", ok(Places.route(stops)).toString());
			} else if (path.startsWith("/control/")) {
				control(ex, path.substring(9), query);
			} else if (path.equals("/privacy")) {
				send(ex, 200, "text/html", page("Privacy policy", "<p>This booking service keeps your name, e-mail address, telephone"
						+ " number, bookings, favourite places and the last four digits of your cards to book and follow your taxis."
						+ " It shares the pickup, destination, your name and number with the taxi company that takes the booking."
						+ " Nothing is sold to anyone; ask us to delete your account at any time.</p>"));
			} else if (path.startsWith("/3ds/") || path.equals("/ViewBooking")) {
				Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
				fields.putAll(query);
				secure(ex, path, fields);
			} else {
				JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
				JSONObject reply = call(path.substring(1), request);
				if (reply == null) {
					send(ex, 404, "application/json", fail("UNKNOWN", "Unknown method", "No method " + path).toString());
				} else {
					send(ex, 200, "application/json", reply.toString());
				}
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, "application/json", fail("BADREQUEST", "Bad request", String.valueOf(e.getMessage())).toString());
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 303, "text/plain", "");
	}

	private static Map<String, String> form(String text) {
		Map<String, String> result = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static double[] point(String text) {
		String[] parts = text.split(",");
		return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
	}

	// Envelope

	static JSONObject ok(Object content) throws JSONException {
		return new JSONObject().put("Status", "SUCCESS").put("Messages", new JSONArray()).put("Content", content);
	}

	static JSONObject fail(String code, String summary, String details) {
		try {
			return new JSONObject().put("Status", "FAILED").put("Messages", new JSONArray().put(new JSONObject()
					.put("Code", code).put("Summary", summary).put("Details", details))).put("Content", new JSONArray());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	static String text(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	// Methods

	private JSONObject call(String method, JSONObject r) throws JSONException {
		switch (method) {
		case "Login":
			return login(r);
		case "Register":
			return register(r);
		case "ForgotPassword":
			return forgotPassword(r);
		case "ValidatePhoneNumber":
			return validatePhone(r);
		case "GetMapMarkers":
			return markers(r, tokens.get(r.optString("token")));
		case "GetNearestMapMarkers":
			return ok(places.nearest(r.optDouble("latitude"), r.optDouble("longitude"), r.optInt("maximum")));
		case "GetAddressListByQuery":
			return ok(places.addressesByQuery(text(r, "query"), r.optDouble("latitude"), r.optDouble("longitude")));
		case "GetBusinessList":
			return ok(places.businesses(text(r, "streetId"), text(r, "streetName"), r.optDouble("latitude"), r.optDouble("longitude")));
		case "GetCabXVendorCoverage":
			return ok(places.coverage());
		case "Logout": case "SaveProfile": case "RegisterDeviceForNotifications": case "UnRegisterDeviceForNotifications":
		case "AddCreditCard": case "GetDefaultCreditCard": case "DeleteCreditCard": case "SaveFavourite": case "DeleteFavourite":
		case "DeleteRecent": case "SearchBestOffer": case "ConfirmOffer": case "GetBookingList": case "CancelBooking":
		case "RateJourney": case "GetBookingEventsForUser": case "GetCarDetails": case "GetCarLocation":
			User u = tokens.get(r.optString("token"));
			return u == null ? fail("NOTLOGGEDIN", "Not logged in", "Please log in to use " + method) : userCall(method, r, u);
		default:
			return null;
		}
	}

	private JSONObject userCall(String method, JSONObject r, User u) throws JSONException {
		switch (method) {
		case "Logout":
			tokens.remove(r.optString("token"));
			return ok(new JSONObject().put("UserId", u.id));
		case "SaveProfile":
			if (empty(text(r, "fullName"))) {
				return fail("PROFILE", "Profile not saved", "A name is required");
			}
			u.name = text(r, "fullName").trim();
			if (!empty(text(r, "password"))) {
				u.password = text(r, "password");
			}
			if (!empty(text(r, "phone"))) {
				u.phone = text(r, "phone");
			}
			return ok(profile(u, r.optString("token")));
		case "RegisterDeviceForNotifications":
			if (empty(text(r, "registrationId"))) {
				return fail("DEVICE", "Device not registered", "No registration id was sent");
			}
			u.devices.add(text(r, "registrationId"));
			return ok(profile(u, r.optString("token")));
		case "UnRegisterDeviceForNotifications":
			u.devices.remove(text(r, "deviceToken"));
			return ok(profile(u, r.optString("token")));
		case "AddCreditCard":
			return addCard(r, u);
		case "GetDefaultCreditCard":
			return ok(u.cards.isEmpty() ? new JSONObject() : cardContent(u.cards.get(u.cards.size() - 1)));
		case "DeleteCreditCard":
			JSONObject card = card(u, r.optInt("creditCardId"));
			if (card == null) {
				return fail("CARD", "Card not found", "You have no card " + r.optInt("creditCardId"));
			}
			u.cards.remove(card);
			return ok(u.cards.isEmpty() ? new JSONObject() : cardContent(u.cards.get(u.cards.size() - 1)));
		case "SaveFavourite":
			return saveFavourite(r, u);
		case "DeleteFavourite":
		case "DeleteRecent":
			List<JSONObject> from = method.equals("DeleteFavourite") ? u.favourites : u.recents;
			String id = String.valueOf(method.equals("DeleteFavourite") ? r.optInt("favouriteId") : r.optInt("recentId"));
			for (JSONObject f : from) {
				if (f.optString("PointOfInterestId").equals(id)) {
					from.remove(f);
					return ok(new JSONObject().put("FavouriteId", Integer.parseInt(id)));
				}
			}
			return fail("FAVOURITE", "Not found", "You have no such place " + id);
		case "SearchBestOffer":
			return searchOffer(r, u);
		case "ConfirmOffer":
			return confirmOffer(r, u);
		case "GetBookingList":
			JSONArray list = new JSONArray();
			int size = r.optInt("pageSize") > 0 ? r.optInt("pageSize") : Integer.MAX_VALUE;
			int skip = (int) Math.min((long) Math.max(r.optInt("page", 1) - 1, 0) * size, Integer.MAX_VALUE);
			for (int i = bookings.size() - 1; i >= 0; i--) {
				if (bookings.get(i).offer.user == u && skip-- <= 0 && list.length() < size) {
					list.put(bookingContent(bookings.get(i)));
				}
			}
			return ok(list);
		case "GetBookingEventsForUser":
			Matcher m = DATE.matcher(r.optString("fromDateTime"));
			long since = m.find() ? Long.parseLong(m.group(1)) : Long.MIN_VALUE;
			JSONArray result = new JSONArray();
			for (JSONObject e : events) {
				Booking b = booking(u, e.optInt("BookingId"));
				if (b != null && e.optLong("Time") >= since) {
					result.put(new JSONObject().put("BookingEventId", e.optInt("BookingEventId")).put("BookingId", b.id)
							.put("BookingReference", reference(b)).put("BookingConfirmedPrice", b.confirmedPrice == null ? JSONObject.NULL : b.confirmedPrice)
							.put("BookingConfirmedCurrency", CURRENCY).put("DateTimeReceived", date(e.optLong("Time")))
							.put("EventMessage", e.optString("EventMessage")).put("EventType", "STATUSCHANGE")
							.put("JobNumber", jobNumber(b)).put("Status", e.optString("Status")).put("StatusLabel", e.optString("StatusLabel")));
				}
			}
			return ok(result);
		default:
			Booking b = booking(u, r.optInt("bookingId"));
			if (b == null) {
				return fail("BOOKING", "Booking not found", "You have no booking " + r.optInt("bookingId"));
			}
			return bookingCall(method, r, b);
		}
	}

	// Accounts

	private JSONObject profile(User u, String token) throws JSONException {
		int space = u.name.indexOf(' ');
		return new JSONObject().put("AddressText", "").put("CanBook", true).put("CanPayCash", true).put("CanPayCreditCard", true)
				.put("City", "").put("Country", "").put("FirstName", space < 0 ? u.name : u.name.substring(0, space))
				.put("LastName", space < 0 ? "" : u.name.substring(space + 1)).put("IsAdmin", false).put("NewUserName", u.email)
				.put("Password", u.password).put("Roles", "Customer").put("Telephone", u.phone == null ? "" : u.phone).put("UserId", u.id)
				.put("UserName", u.email).put("ZipCode", "").put("Token", token);
	}

	private User user(String email) {
		for (User u : users) {
			if (email != null && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	private String newToken(User u) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, u);
		return token;
	}

	private JSONObject login(JSONObject r) throws JSONException {
		User u = user(text(r, "username"));
		if (u == null) {
			return fail("LOGIN", "Login failed", "There is no account for " + text(r, "username"));
		}
		if (!u.password.equalsIgnoreCase(String.valueOf(text(r, "password")))) {
			return fail("LOGIN", "Wrong password", "The password is not correct for " + u.email);
		}
		return ok(profile(u, newToken(u)));
	}

	private JSONObject register(JSONObject r) throws JSONException {
		String email = text(r, "email");
		if (empty(email) || !email.contains("@") || empty(text(r, "password")) || empty(text(r, "fullName"))) {
			return fail("REGISTER", "Not registered", "E-mail address, name and password are required");
		}
		if (user(email) != null) {
			return fail("REGISTER", "Not registered", "There is already an account for " + email.trim());
		}
		User u = addUser(email.trim(), text(r, "password"), text(r, "fullName").trim(), text(r, "phone"));
		return ok(profile(u, newToken(u)));
	}

	private JSONObject forgotPassword(JSONObject r) throws JSONException {
		User u = user(text(r, "email"));
		if (u == null) {
			return fail("FORGOT", "Unknown address", "There is no account for " + text(r, "email"));
		}
		return ok(new JSONObject()).put("Messages", new JSONArray().put(new JSONObject().put("Code", "SENT")
				.put("Summary", "Reminder sent").put("Details", "A password reset link has been sent to " + u.email)));
	}

	private JSONObject validatePhone(JSONObject r) throws JSONException {
		String phone = String.valueOf(text(r, "phoneNumber")).replaceAll("[\\s()+#-]", "");
		String code = text(r, "validationCode");
		boolean valid = phone.matches("\\d{10,}");
		if (valid && !empty(code) && serverCodes.containsKey(phone)) {
			valid = serverCodes.get(phone).equals(code.trim());
			if (valid) {
				serverCodes.remove(phone);
			}
		} else if (valid) {
			if (empty(code)) {
				code = String.format("%04d", random.nextInt(10000));
				serverCodes.put(phone, code);
			}
			texts.put(phone, code.trim());
		}
		return ok(new JSONObject().put("IsValidPhoneNumber", valid));
	}

	// Cards

	static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	private JSONObject card(User u, int id) {
		for (JSONObject c : u.cards) {
			if (c.optInt("Id") == id) {
				return c;
			}
		}
		return null;
	}

	private static String masked(JSONObject card) {
		String number = card.optString("Number");
		return number.substring(0, number.length() - 4).replaceAll(".", "*") + number.substring(number.length() - 4);
	}

	private static JSONObject cardContent(JSONObject card) throws JSONException {
		return new JSONObject().put("CreditCardId", card.optInt("Id")).put("CreditCardNo", masked(card)).put("IsValid", true);
	}

	private JSONObject addCard(JSONObject r, User u) throws JSONException {
		String number = String.valueOf(text(r, "creditCardNumber")).replaceAll("[\\s-]", "");
		int month = r.optInt("expiryMonth"), year = r.optInt("expiryYear");
		year = year < 100 ? year + 2000 : year;
		Calendar now = Calendar.getInstance();
		String problem = !number.matches("\\d{13,19}") ? "The card number must have 13 to 19 digits"
				: !luhn(number) ? "The card number is not valid"
				: month < 1 || month > 12 ? "The expiry month must be 1 to 12"
				: year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1 ? "The card has expired"
				: !String.valueOf(text(r, "cvv2")).matches("\\d{3,4}") ? "The security code must have 3 or 4 digits" : null;
		if (problem != null) {
			return fail("CARD", "Card not added", problem);
		}
		JSONObject card = new JSONObject().put("Id", nextId++).put("Number", number).put("Type", text(r, "creditCardType"))
				.put("Month", month).put("Year", year).put("Cvv2", text(r, "cvv2"))
				.put("Holder", text(r, "firstName") + " " + text(r, "lastName"));
		u.cards.add(card);
		return ok(cardContent(card));
	}

	// Favourites and recents

	private JSONObject saveFavourite(JSONObject r, User u) throws JSONException {
		JSONObject fav = null;
		if (r.optInt("favouriteId") > 0) {
			for (JSONObject f : u.favourites) {
				if (f.optInt("FavouriteId") == r.optInt("favouriteId")) {
					fav = f;
				}
			}
			if (fav == null) {
				return fail("FAVOURITE", "Not found", "You have no favourite " + r.optInt("favouriteId"));
			}
		} else if (!r.has("latitude") || empty(text(r, "address"))) {
			return fail("FAVOURITE", "Not saved", "A favourite needs an address");
		}
		if (r.has("latitude")) {
			JSONObject place = place(r, FAVOURITE_KEYS);
			if (fav != null) {
				place.put("FavouriteId", fav.optString("FavouriteId")).put("PointOfInterestId", fav.optString("PointOfInterestId"));
				u.favourites.set(u.favourites.indexOf(fav), place);
			}
			fav = place;
		}
		if (!fav.has("FavouriteId")) {
			int id = nextId++;
			fav.put("FavouriteId", String.valueOf(id)).put("PointOfInterestId", String.valueOf(id));
			u.favourites.add(fav);
		}
		fav.put("Title", empty(text(r, "favouriteName")) ? fav.optString("FullStreetName") : text(r, "favouriteName").trim())
				.put("Type", "POI_FAVOURITES").put("DetailsIcon", "favourites.png").put("ListIcon", "favourites.png")
				.put("MapIcon", "pin_favourites.png");
		return ok(new JSONObject().put("FavouriteId", fav.optInt("FavouriteId")));
	}

	/** A marker made from an address the app sent under the keys display, house, text, street text, street, id, lat, lng. */
	private static JSONObject place(JSONObject r, String[] k) throws JSONException {
		String display = String.valueOf(text(r, k[0]));
		String house = empty(text(r, k[1])) ? "" : text(r, k[1]);
		return new JSONObject().put("AddressId", String.valueOf(text(r, k[5])))
				.put("AddressText", empty(text(r, k[2])) ? display : text(r, k[2])).put("FullStreetName", display)
				.put("HouseNumberOrBusinessName", house).put("StreetName", empty(text(r, k[4])) ? "" : text(r, k[4]))
				.put("StreetText", empty(text(r, k[3])) ? display : text(r, k[3])).put("Latitude", r.optDouble(k[6]))
				.put("Longitude", r.optDouble(k[7])).put("IsValidAddress", !house.isEmpty());
	}

	private void addRecent(User u, JSONObject place) throws JSONException {
		for (JSONObject old : new ArrayList<JSONObject>(u.recents)) {
			if (old.optString("FullStreetName").equals(place.optString("FullStreetName"))) {
				u.recents.remove(old);
			}
		}
		u.recents.add(0, place.put("PointOfInterestId", String.valueOf(nextId++)).put("FavouriteId", "0").put("Type", "POI_RECENT")
				.put("DetailsIcon", "recent.png").put("ListIcon", "recent.png").put("MapIcon", "pin_recent.png"));
	}

	private JSONObject markers(JSONObject r, User u) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray types = r.optJSONArray("types");
		double lat = r.optDouble("latitude"), lng = r.optDouble("longitude");
		for (int i = 0; types != null && i < types.length(); i++) {
			String type = types.optString(i);
			if (type.equals("POI_FAVOURITES") || type.equals("POI_RECENT")) {
				if (u == null) {
					return fail("NOTLOGGEDIN", "Not logged in", "Please log in to see your places");
				}
				for (JSONObject f : type.equals("POI_FAVOURITES") ? u.favourites : u.recents) {
					result.put(f);
				}
			} else if (type.equals("POI_TAXIS")) {
				JSONArray taxis = places.taxiMarkers(lat, lng);
				for (int t = 0; t < taxis.length(); t++) {
					result.put(taxis.get(t));
				}
			} else {
				for (JSONObject p : places.pois(type, lat, lng)) {
					result.put(p);
				}
			}
		}
		return ok(result);
	}

	// Bookings

	private JSONObject searchOffer(JSONObject r, User u) throws JSONException {
		double lat = r.optDouble("pickUpLatitude"), lng = r.optDouble("pickUpLongitude");
		String vehicle = empty(text(r, "vehicleType")) ? "Saloon" : text(r, "vehicleType");
		JSONObject taxi = null;
		for (JSONObject t : places.taxis()) {
			double d = Places.distance(t, lat, lng);
			if (t.optString("VehicleType").equals(vehicle) && d <= Places.REACH_M && (taxi == null || d < Places.distance(taxi, lat, lng))) {
				taxi = t;
			}
		}
		if (taxi == null) {
			return fail("NOOFFER", "No offer", "No " + vehicle + " is within " + (int) (Places.REACH_M / 1000) + " km of the pickup");
		}
		Offer o = new Offer();
		o.id = nextId++;
		o.searchId = nextId++;
		o.user = u;
		o.request = r;
		o.taxi = taxi;
		o.vendor = places.vendor(taxi.optInt("Vendor"));
		o.eta = Places.eta(Places.distance(taxi, lat, lng));
		o.price = hasDestination(r) ? round(FLAG_FALL + PER_KM * Places.distance(lat, lng, r.optDouble("destinationLatitude"),
				r.optDouble("destinationLongitude")) / 1000) : 0;
		offers.put(o.id, o);
		JSONObject content = offerContent(o).put("Currency", CURRENCY)
				.put("AllowCabXBookings", o.vendor.optInt("Id") != places.data.optInt("FleetId"));
		if ("Account".equals(r.optString("paymentType"))) {
			content.put("PreAuthPrice", String.format(Locale.US, "%.2f", preAuth(o)));
		}
		return ok(content);
	}

	private static double preAuth(Offer o) {
		return Math.ceil(o.price * 1.25) + PRE_AUTH_MARGIN;
	}

	private static boolean hasDestination(JSONObject r) {
		return r.optDouble("destinationLatitude", 0) != 0 || r.optDouble("destinationLongitude", 0) != 0;
	}

	private static JSONObject offerContent(Offer o) throws JSONException {
		return new JSONObject().put("OfferId", o.id).put("SearchId", o.searchId).put("EtaSeconds", o.eta).put("IsAvailable", "YES")
				.put("IsChanged", "NO").put("Price", o.price).put("PreviousPrice", o.price)
				.put("PricingMethod", hasDestination(o.request) ? "fixed" : "meter").put("CabExchangeVendorId", o.vendor.optInt("Id"))
				.put("VendorName", o.vendor.optString("Name")).put("VendorPhone", o.vendor.optString("Phone"));
	}

	private JSONObject confirmOffer(JSONObject r, User u) throws JSONException {
		Offer o = offers.get(r.optInt("offerId"));
		if (o == null || o.user != u) {
			return fail("OFFER", "Offer not found", "There is no offer " + r.optInt("offerId"));
		}
		if (o.booked) {
			return fail("OFFER", "Already booked", "Offer " + o.id + " has already been booked");
		}
		JSONObject card = null;
		if ("Account".equals(o.request.optString("paymentType"))) {
			card = r.isNull("creditCardId") ? null : card(u, r.optInt("creditCardId"));
			if (card == null) {
				return fail("CARD", "Card payment", "Choose one of your cards to pay by card");
			}
			if (!empty(text(r, "cv2")) && !text(r, "cv2").equals(card.optString("Cvv2"))) {
				return fail("CARD", "Card payment", "The security code does not match the card");
			}
		}
		o.booked = true;
		Booking b = new Booking();
		b.id = nextId++;
		b.offer = o;
		b.card = card;
		b.created = System.currentTimeMillis();
		bookings.add(b);
		JSONObject content = offerContent(o).put("BookingId", b.id).put("BookingReference", reference(b)).put("JobNumber", jobNumber(b));
		if (card != null && card.optString("Number").startsWith(SECURE_PREFIX)) {
			b.paReq = UUID.randomUUID().toString().replace("-", "");
			setStatus(b, "BOOKEDNOTACTIVE", "Awaiting card authorisation");
			content.put("PaReq", b.paReq).put("AcsUrl", base() + "/3ds/acs").put("ThreeDSecurePostPge", base() + "/3ds/post");
		} else {
			confirm(b);
		}
		return ok(content);
	}

	private void confirm(Booking b) throws JSONException {
		if (hasDestination(b.offer.request)) {
			b.confirmedPrice = b.offer.price;
		}
		setStatus(b, "CONFIRMED", "Confirmed");
		addRecent(b.offer.user, place(b.offer.request, PICKUP_KEYS));
		if (hasDestination(b.offer.request)) {
			addRecent(b.offer.user, place(b.offer.request, DESTINATION_KEYS));
		}
	}

	private void setStatus(Booking b, String status, String label) throws JSONException {
		b.status = status;
		b.label = label;
		String car = b.taxi == null ? "" : " (" + b.taxi.optString("Colour") + " " + b.taxi.optString("Make") + " "
				+ b.taxi.optString("Model") + ", " + b.taxi.optString("Registration") + ")";
		events.add(new JSONObject().put("BookingEventId", nextId++).put("BookingId", b.id).put("Time", System.currentTimeMillis())
				.put("Status", status).put("StatusLabel", label).put("EventMessage", "Booking " + reference(b) + ": " + label + car));
	}

	private Booking booking(User u, int id) {
		for (Booking b : bookings) {
			if (b.id == id && (u == null || b.offer.user == u)) {
				return b;
			}
		}
		return null;
	}

	private static String reference(Booking b) {
		return String.format("BK%06d", b.id);
	}

	private static String jobNumber(Booking b) {
		return b.offer.vendor.optInt("Id") + "-" + (1000 + b.id);
	}

	private JSONObject bookingContent(Booking b) throws JSONException {
		JSONObject r = b.offer.request;
		Matcher m = DATE.matcher(r.optString("pickUpDate"));
		JSONObject c = new JSONObject().put("utcBookingDate", date(b.created)).put("utcPickUpTime", date(m.find() ? Long.parseLong(m.group(1)) : b.created))
				.put("BookingId", b.id).put("BookingReference", reference(b)).put("CabExchangeVendorId", b.offer.vendor.optInt("Id"))
				.put("ConfirmedCurrency", CURRENCY).put("ConfirmedPrice", b.confirmedPrice == null ? JSONObject.NULL : b.confirmedPrice)
				.put("EtaSeconds", b.taxi == null ? b.offer.eta : Places.eta(Places.distance(b.carLat, b.carLng, r.optDouble("pickUpLatitude"), r.optDouble("pickUpLongitude"))))
				.put("FromAddress", r.optString("pickUpAddress")).put("FromLatitude", r.optDouble("pickUpLatitude"))
				.put("FromLongitude", r.optDouble("pickUpLongitude")).put("JobNumber", jobNumber(b)).put("Passengers", r.optInt("numberOfPax", 1))
				.put("Price", b.offer.price).put("PricingMethod", hasDestination(r) ? "fixed" : "meter").put("Status", b.status)
				.put("StatusLabel", b.label).put("VehicleType", empty(text(r, "vehicleType")) ? "Saloon" : text(r, "vehicleType")).put("VendorName", b.offer.vendor.optString("Name"))
				.put("VendorPhone", b.offer.vendor.optString("Phone")).put("Currency", CURRENCY);
		if (b.card != null) {
			c.put("CreditCardNo", masked(b.card));
		}
		if (hasDestination(r)) {
			c.put("ToAddress", r.optString("destinationAddress")).put("ToLatitude", r.optDouble("destinationLatitude"))
					.put("ToLongitude", r.optDouble("destinationLongitude"));
		}
		return c;
	}

	private JSONObject bookingCall(String method, JSONObject r, Booking b) throws JSONException {
		switch (method) {
		case "CancelBooking":
			if (!Arrays.asList(CANCELLABLE).contains(b.status)) {
				return fail("CANCEL", "Not cancelled", "A booking that is " + b.label.toLowerCase() + " can no longer be cancelled");
			}
			b.taxi = null;
			setStatus(b, "CANCELLED", "Cancelled by passenger");
			return ok(new JSONObject().put("BookingId", b.id).put("BookingReference", reference(b)).put("JobNumber", jobNumber(b)));
		case "RateJourney":
			String rating = String.valueOf(text(r, "rating"));
			int stars = rating.matches("[1-5]") ? Integer.parseInt(rating)
					: Arrays.asList("OneStar", "TwoStar", "ThreeStar", "FourStar", "FiveStar").indexOf(rating) + 1;
			String problem = !b.status.equals("COMPLETED") ? "Only a completed journey can be rated"
					: b.rating != null ? "This journey has already been rated" : stars < 1 ? "Choose 1 to 5 stars"
					: empty(text(r, "feedback")) ? "Please write a few words about the journey" : null;
			if (problem != null) {
				return fail("RATE", "Not rated", problem);
			}
			b.rating = stars;
			return ok(new JSONObject().put("BookingId", b.id).put("BookingReference", reference(b)));
		default:
			if (b.taxi == null) {
				return fail("NOCAR", "No car yet", "No car has been dispatched for booking " + reference(b));
			}
			double[] target = target(b);
			double d = Places.distance(b.carLat, b.carLng, target[0], target[1]);
			JSONObject c = new JSONObject().put("EtaSeconds", Places.eta(d)).put("Distance", round(d / 1000))
					.put("LocationLatitude", b.carLat).put("LocationLongitude", b.carLng);
			if (method.equals("GetCarDetails")) {
				c.put("DriverFullName", b.taxi.optString("Driver")).put("VehicleMake", b.taxi.optString("Make"))
						.put("VehicleModel", b.taxi.optString("Model")).put("VehicleColour", b.taxi.optString("Colour"))
						.put("VehicleRegistrationNumber", b.taxi.optString("Registration")).put("LocationDateTime", date(b.moved));
			}
			return ok(c);
		}
	}

	/** Where the car heads: the pickup until the passenger is on board, then the destination (if any). */
	private static double[] target(Booking b) {
		JSONObject r = b.offer.request;
		boolean onBoard = b.status.equals("PASSENGERONBOARD") || b.status.equals("COMPLETED");
		return onBoard && hasDestination(r) ? new double[] {r.optDouble("destinationLatitude"), r.optDouble("destinationLongitude")}
				: new double[] {r.optDouble("pickUpLatitude"), r.optDouble("pickUpLongitude")};
	}

	private void moveCar(Booking b, double fraction) throws JSONException {
		double[] target = target(b);
		b.carLat += (target[0] - b.carLat) * fraction;
		b.carLng += (target[1] - b.carLng) * fraction;
		b.moved = System.currentTimeMillis();
		b.taxi.put("Latitude", b.carLat).put("Longitude", b.carLng);
	}

	// Dispatcher and card verification

	private void control(HttpExchange ex, String action, Map<String, String> query) throws IOException, JSONException {
		if (action.equals("sms")) {
			String code = texts.get(String.valueOf(query.get("phone")).replaceAll("[\\s()+#-]", ""));
			send(ex, code == null ? 404 : 200, "text/plain", code == null ? "No text sent to " + query.get("phone") : code);
			return;
		}
		Booking b = query.get("bookingId") == null ? null : booking(null, Integer.parseInt(query.get("bookingId")));
		if (b == null || !(action.equals("advance") || action.equals("move"))) {
			send(ex, 404, "text/plain", b == null ? "No such booking" : "Unknown control " + action);
			return;
		}
		int step = Arrays.asList(STEPS).indexOf(b.status);
		if (action.equals("move")) {
			if (b.taxi == null || b.status.equals("COMPLETED")) {
				send(ex, 409, "text/plain", "Booking " + reference(b) + " has no moving car");
				return;
			}
			moveCar(b, 0.5);
		} else if (step < 0 || step == STEPS.length - 1) {
			send(ex, 409, "text/plain", "Booking " + reference(b) + " is " + b.status + " and cannot advance");
			return;
		} else if (STEPS[step + 1].equals("DISPATCHED")) {
			b.taxi = b.offer.taxi;
			b.carLat = b.taxi.optDouble("Latitude");
			b.carLng = b.taxi.optDouble("Longitude");
			b.moved = System.currentTimeMillis();
			setStatus(b, "DISPATCHED", "Driver on the way");
		} else if (STEPS[step + 1].equals("VEHICLEARRIVED")) {
			moveCar(b, 1);
			setStatus(b, "VEHICLEARRIVED", "Your car has arrived");
		} else if (STEPS[step + 1].equals("PASSENGERONBOARD")) {
			setStatus(b, "PASSENGERONBOARD", "Passenger on board");
		} else {
			JSONObject r = b.offer.request;
			moveCar(b, 1);
			if (b.confirmedPrice == null) {
				b.confirmedPrice = round(FLAG_FALL + PER_KM * Places.distance(r.optDouble("pickUpLatitude"), r.optDouble("pickUpLongitude"),
						b.carLat, b.carLng) / 1000);
			}
			setStatus(b, "COMPLETED", "Journey completed");
		}
		send(ex, 200, "text/plain", reference(b) + " " + b.status + " car " + b.carLat + "," + b.carLng);
	}

	/**
	 * The app posts PaReq and AcsUrl to ThreeDSecurePostPge (/3ds/post), which hands them on to the
	 * bank page /3ds/acs with TermUrl /3ds/term. The bank page's Authorise or Decline posts PaRes Y or
	 * N to TermUrl, which confirms the booking and ends on /ViewBooking (the app's success URL) or
	 * cancels it and ends on a URL with "termurl" (the app's failure URL).
	 */
	private void secure(HttpExchange ex, String path, Map<String, String> f) throws IOException, JSONException {
		Booking b = null;
		for (Booking x : bookings) {
			if (x.paReq != null && x.paReq.equals(f.get("PaReq")) || path.equals("/ViewBooking") && String.valueOf(x.id).equals(f.get("bookingId"))) {
				b = x;
			}
		}
		if (b == null) {
			send(ex, 404, "text/html", page("Unknown transaction", "<p>No booking waits for this authorisation.</p>"));
		} else if (path.equals("/3ds/post")) {
			send(ex, 200, "text/html", page("Contacting your bank", "<form id=\"f\" method=\"post\" action=\"" + f.get("AcsUrl")
					+ "\"><input type=\"hidden\" name=\"PaReq\" value=\"" + b.paReq + "\"><input type=\"hidden\" name=\"TermUrl\" value=\""
					+ base() + "/3ds/term\"><input type=\"submit\" value=\"Continue\"></form><script>document.getElementById('f').submit();</script>"));
		} else if (path.equals("/3ds/acs")) {
			send(ex, 200, "text/html", page("Verify your payment", "<p>" + b.offer.vendor.optString("Name") + " asks to hold up to "
					+ CURRENCY + " " + String.format(Locale.US, "%.2f", preAuth(b.offer)) + " on card " + masked(b.card) + " for booking "
					+ reference(b) + ".</p><form method=\"post\" action=\"" + f.get("TermUrl") + "\"><input type=\"hidden\" name=\"PaReq\" value=\""
					+ b.paReq + "\"><button name=\"PaRes\" value=\"Y\">Authorise</button> <button name=\"PaRes\" value=\"N\">Decline</button></form>"));
		} else if (path.equals("/3ds/term") && b.status.equals("BOOKEDNOTACTIVE")) {
			if ("Y".equals(f.get("PaRes"))) {
				confirm(b);
				redirect(ex, base() + "/ViewBooking?bookingId=" + b.id);
			} else {
				setStatus(b, "CANCELLED", "Card not authorised");
				redirect(ex, base() + "/3ds/declined?termurl=" + base() + "/3ds/term&PaReq=" + b.paReq);
			}
		} else {
			send(ex, 200, "text/html", page("Booking " + reference(b), "<p>" + b.label + ".</p>"));
		}
	}
}
