package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map side of the booking-server stand-in and the route-service stand-in, read from one data
 * file (stubs/standin/data.json unless the system property standin.data names another): streets
 * with house numbers, points of interest (the businesses on those streets), taxis and cab-exchange
 * vendors. Rules:
 * - distances are great-circle (haversine) distances; a taxi travels at CITY_SPEED_KMH, so an ETA
 *   is the straight-line distance at that speed;
 * - POI_TAXIS lists the taxis within REACH_M of the point, nearest first; AverageEta is the mean
 *   ETA of those taxis;
 * - a route is the straight segments between its points, each cut into ROUTE_STEPS pieces.
 */
public class Places {
	public static final double CITY_SPEED_KMH = 20;
	public static final double REACH_M = 5000;
	public static final int ROUTE_STEPS = 4;

	final JSONObject data;

	public Places() throws IOException, JSONException {
		String path = System.getProperty("standin.data", "stubs/standin/data.json");
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static int eta(double metres) {
		return (int) Math.round(metres / (CITY_SPEED_KMH / 3.6));
	}

	static double distance(JSONObject o, double lat, double lng) {
		return distance(o.optDouble("Latitude"), o.optDouble("Longitude"), lat, lng);
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optJSONObject(i));
		}
		return result;
	}

	static void sortByDistance(List<JSONObject> items, final double lat, final double lng) {
		Collections.sort(items, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
			}
		});
	}

	List<JSONObject> taxis() {
		return list(data.optJSONArray("Taxis"));
	}

	List<JSONObject> vendors() {
		return list(data.optJSONArray("Vendors"));
	}

	JSONObject vendor(int id) {
		for (JSONObject v : vendors()) {
			if (v.optInt("Id") == id) {
				return v;
			}
		}
		return null;
	}

	/** Marker with the icon keys of its type; plain addresses (type null) get the unknown icon. */
	static JSONObject marker(String type, String addressId, String house, JSONObject street, String text, double lat, double lng)
			throws JSONException {
		String icon = type == null ? "unknown" : type.replaceFirst("^POI_", "").toLowerCase(Locale.UK);
		String streetText = street == null ? "" : street.optString("Name") + ", " + street.optString("Town") + " "
				+ street.optString("Postcode");
		String full = text != null ? text : house.isEmpty() ? streetText : house + (Character.isDigit(house.charAt(0)) ? " " : ", ") + streetText;
		return new JSONObject().put("AddressId", addressId).put("AddressText", full).put("FullStreetName", full)
				.put("HouseNumberOrBusinessName", house).put("StreetName", street == null ? "" : street.optString("Name"))
				.put("StreetText", street == null ? full : streetText).put("Latitude", lat).put("Longitude", lng)
				.put("IsValidAddress", !house.isEmpty()).put("Type", type == null ? "" : type).put("DetailsIcon", icon + ".png")
				.put("ListIcon", icon + ".png").put("MapIcon", "pin_" + icon + ".png").put("FavouriteId", "0");
	}

	JSONObject street(String id) {
		for (JSONObject s : list(data.optJSONArray("Streets"))) {
			if (s.optString("Id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	JSONObject poiMarker(JSONObject p) throws JSONException {
		JSONObject street = street(p.optString("Street"));
		return marker(p.optString("Type"), "P" + p.optInt("Id"), p.optString("Title"), street, null, p.optDouble("Latitude"),
				p.optDouble("Longitude")).put("PointOfInterestId", String.valueOf(p.optInt("Id")))
				.put("Title", p.optString("Title")).put("Text", street.optString("Name") + ", " + street.optString("Town"));
	}

	List<JSONObject> pois(String type, double lat, double lng) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject p : list(data.optJSONArray("PointsOfInterest"))) {
			if (type == null || type.equals(p.optString("Type"))) {
				result.add(poiMarker(p));
			}
		}
		sortByDistance(result, lat, lng);
		return result;
	}

	/** Every street (an address without a house number) and every house on it. */
	List<JSONObject> addresses() throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject s : list(data.optJSONArray("Streets"))) {
			JSONArray houses = s.optJSONArray("Houses");
			double lat = 0, lng = 0;
			for (int i = 0; i < houses.length(); i++) {
				JSONArray h = houses.optJSONArray(i);
				lat += h.optDouble(1) / houses.length();
				lng += h.optDouble(2) / houses.length();
				result.add(marker(null, s.optString("Id") + "/" + h.optString(0), h.optString(0), s, null, h.optDouble(1), h.optDouble(2)));
			}
			result.add(marker(null, s.optString("Id"), "", s, null, lat, lng));
		}
		return result;
	}

	JSONArray taxiMarkers(double lat, double lng) throws JSONException {
		List<JSONObject> near = new ArrayList<JSONObject>();
		int total = 0;
		for (JSONObject t : taxis()) {
			double d = distance(t, lat, lng);
			if (d <= REACH_M) {
				JSONObject v = vendor(t.optInt("Vendor"));
				near.add(marker("POI_TAXIS", "T" + t.optInt("Id"), "", null, v.optString("Name"), t.optDouble("Latitude"),
						t.optDouble("Longitude")).put("PointOfInterestId", String.valueOf(t.optInt("Id")))
						.put("Title", t.optString("Make") + " " + t.optString("Model") + " " + t.optString("Registration"))
						.put("Text", t.optString("VehicleType")).put("EtaSeconds", eta(d)));
				total += eta(d);
			}
		}
		sortByDistance(near, lat, lng);
		for (JSONObject m : near) {
			m.put("AverageEta", total / near.size());
		}
		return new JSONArray(near);
	}

	JSONArray nearest(double lat, double lng, int maximum) throws JSONException {
		List<JSONObject> all = pois(null, lat, lng);
		return new JSONArray(all.subList(0, Math.min(Math.max(maximum, 0), all.size())));
	}

	JSONArray addressesByQuery(String query, double lat, double lng) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		List<JSONObject> all = addresses();
		all.addAll(pois(null, lat, lng));
		String[] words = query == null ? new String[0] : query.toLowerCase(Locale.UK).trim().split("[\\s,]+");
		for (JSONObject a : all) {
			boolean match = true;
			for (String w : words) {
				match &= a.optString("AddressText").toLowerCase(Locale.UK).contains(w);
			}
			if (match) {
				result.add(a);
			}
		}
		sortByDistance(result, lat, lng);
		return new JSONArray(result);
	}

	/** Businesses on the street whose id is streetId (or streetId's street part) or whose name is streetName. */
	JSONArray businesses(String streetId, String streetName, double lat, double lng) throws JSONException {
		String id = streetId == null ? "" : streetId.split("/")[0];
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject p : list(data.optJSONArray("PointsOfInterest"))) {
			JSONObject s = street(p.optString("Street"));
			if (s.optString("Id").equals(id) || s.optString("Name").trim().equalsIgnoreCase(streetName == null ? "" : streetName.trim())) {
				result.add(poiMarker(p));
			}
		}
		sortByDistance(result, lat, lng);
		return new JSONArray(result);
	}

	JSONArray coverage() throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject v : vendors()) {
			result.put(new JSONObject().put("Id", v.optInt("Id")).put("Latitude", v.optDouble("Latitude"))
					.put("Longitude", v.optDouble("Longitude")).put("Radius", v.optDouble("Radius")));
		}
		return result;
	}

	/** The route through "lat,lng" points: straight segments, haversine length and bounds. */
	static JSONObject route(List<double[]> stops) throws JSONException {
		JSONArray points = new JSONArray();
		double metres = 0, north = -90, south = 90, east = -180, west = 180;
		for (int i = 0; i < stops.size(); i++) {
			double[] a = stops.get(i);
			double[] b = i + 1 < stops.size() ? stops.get(i + 1) : a;
			int steps = i + 1 < stops.size() ? ROUTE_STEPS : 1;
			for (int s = 0; s < steps; s++) {
				double lat = a[0] + (b[0] - a[0]) * s / steps, lng = a[1] + (b[1] - a[1]) * s / steps;
				points.put(new JSONObject().put("Latitude", lat).put("Longitude", lng));
				north = Math.max(north, lat);
				south = Math.min(south, lat);
				east = Math.max(east, lng);
				west = Math.min(west, lng);
			}
			metres += distance(a[0], a[1], b[0], b[1]);
		}
		int minutes = (int) Math.ceil(eta(metres) / 60.0);
		return new JSONObject().put("Distance", (int) Math.round(metres)).put("DurationText", minutes + (minutes == 1 ? " min" : " mins"))
				.put("NorthEastLatitude", north).put("NorthEastLongitude", east).put("SouthWestLatitude", south)
				.put("SouthWestLongitude", west).put("Points", points);
	}
}
