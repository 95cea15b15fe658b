/*
 * Holds small static helpers: a whitespace test, an MD5 hex digest, kilometre-to-mile conversion,
 * and distance formatting that follows the configured unit.
 */
package com.ralvirex.premium.taxipro.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Extensions {
	/**
	 * Only space, tab, newline and carriage return count; every other character returns false.
	 */
	public static boolean isWhiteSpace(char input) {
		boolean res = false;
		switch (input) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
			res = true;
			break;
		default:
			res = false;
			break;
		}
		return res;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, two digits
	 * per byte, or null if MD5 is unavailable.
	 */
	public static String getMD5String(String input) {
		String res = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			final byte[] hash = md.digest();
			final StringBuilder hexValue = new StringBuilder();
			for (int i = 0; i < hash.length; i++)
				hexValue.append(String.format("%02x", hash[i]));
			res = hexValue.toString();

		} catch (NoSuchAlgorithmException ex) {
		}

		return res;
	}

	public static float kmToMiles(float input) {
		return (float)(input * 0.621371);
	}
	public static double kmToMiles(double input) {
		return (input * 0.621371);
	}

	public static String toShortUnit(Config.DistanceUnit input) {
		String res = "km";

		switch (input) {
		case MILES:
			res = "mi";
			break;
		default:
			res = "km";
			break;
		}
		return res;
	}

	public static String toDistance(float input) {

		String res;
		// Input is in kilometres, and the 1 km threshold is checked before conversion: 0.5 gives
		// "500 m" in either unit, while 1.5 in miles gives 1.5 × 0.621371 ≈ 0.93, shown as "0.93
		// mi". Locale.UK keeps a dot as the decimal separator.
		if (input >= 1) {
			final Config.DistanceUnit units = ModelLibrary.getConfig().DISTANCE_UNITS;
			res = String.format(Locale.UK, "%.2f %s", units == Config.DistanceUnit.MILES ? Extensions.kmToMiles(input) : input, Extensions.toShortUnit(ModelLibrary.getConfig().DISTANCE_UNITS));
		} else {
			res = String.format(Locale.UK, "%.0f m", input * 1000);
		}

		return res;
	}
	public static String toDistance(double input) {

		String res;
		if (input >= 1) {
			final Config.DistanceUnit units = ModelLibrary.getConfig().DISTANCE_UNITS;
			res = String.format(Locale.UK, "%.2f %s", units == Config.DistanceUnit.MILES ? Extensions.kmToMiles(input) : input, Extensions.toShortUnit(ModelLibrary.getConfig().DISTANCE_UNITS));
		} else {
			res = String.format(Locale.UK, "%.0f m", input * 1000);
		}

		return res;
	}
}
