/*
 * Tests the event-based JSON parser and the response envelope built on it. The helper gathers
 * every event the parser emits into a list, so tests can check leaf events in document order:
 * name, value, enclosing array name and index, decoded escapes and /Date(...)/ values. Other tests
 * check that malformed text throws IllegalArgumentException, and that BookingListResponse turns a
 * SUCCESS or FAILURE envelope into bookings or a message.
 */
package com.ralvirex.premium.taxipro.model.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvirex.premium.taxipro.model.respsonses.BookingListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JSONTest {

	/**
	 * The tests read the list as soon as JSON.parse returns, so every event must have reached the
	 * callback by then.
	 */
	private static List<JSON.JSONParseEvent> parse(String json) {
		final List<JSON.JSONParseEvent> events = new ArrayList<JSON.JSONParseEvent>();
		JSON.parse(json, new Action<JSON.JSONParseEvent>() {
			@Override
			public void run(JSON.JSONParseEvent value) {
				events.add(value);
			}
		});
		return events;
	}

	/**
	 * Only leaf values produce events: objects and arrays do not, so o, in and the empty array
	 * emit nothing. Array name and index come from the nearest enclosing array, so y inside
	 * list[0].in reports list#0. Elements of tags take the array's own name, fields outside any
	 * array report null and -1, and -1.5e2 keeps its source text.
	 */
	@Test
	public void leafEventsCarryKeyValueAndNearestEnclosingArray() {
		List<String> seen = new ArrayList<String>();
		for (JSON.JSONParseEvent e : parse("{ \"a\" : 1, \"o\": {\"b\": true, \"n\": null},\n"
				+ "\"list\": [{\"x\": \"p\", \"in\": {\"y\": 2}}, {\"x\": \"q\", \"tags\": [\"t0\", \"t1\"], \"after\": false}],"
				+ "\"empty\": [], \"z\": -1.5e2}")) {
			seen.add(e.getName() + "=" + (e.getValue() == null ? "<null>" : e.getValue()) + "@" + e.getArrayName() + "#" + e.getArrayIndex());
		}
		assertEquals(Arrays.asList("a=1@null#-1", "b=true@null#-1", "n=<null>@null#-1",
				"x=p@list#0", "y=2@list#0", "x=q@list#1", "tags=t0@tags#0", "tags=t1@tags#1",
				"after=false@list#1", "z=-1.5e2@null#-1"), seen);
	}

	@Test
	public void stringEscapesAreDecoded() {
		assertEquals("q\" b\\ s/ n\n t\t u\u00e9\u20ac",
				parse("{\"s\":\"q\\\" b\\\\ s\\/ n\\n t\\t u\\u00e9\\u20AC\"}").get(0).getValue());
	}

	@Test
	public void dateValuesGiveUtcMillisWithOrWithoutZoneSuffix() {
		// With or without the +0100 suffix, 1400000000000 comes back unchanged. Negative millis
		// also work, a JSON null gives null, and a plain date string throws.
		List<JSON.JSONParseEvent> events = parse("[\"\\/Date(1400000000000)\\/\", \"\\/Date(1400000000000+0100)\\/\", \"\\/Date(-5000)\\/\", null]");
		assertEquals(1400000000000L, events.get(0).getDateValue().getTimeInMillis());
		assertEquals(1400000000000L, events.get(1).getDateValue().getTimeInMillis());
		assertEquals(-5000L, events.get(2).getDateValue().getTimeInMillis());
		assertNull(events.get(3).getDateValue());
		try {
			parse("[\"2014-05-13\"]").get(0).getDateValue();
			fail("a non-date string must not read as a date");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void malformedInputThrows() {
		// Covers empty input, unclosed structures, trailing commas, missing separators, unquoted
		// keys, bad literals, leading zeros, trailing text, unterminated strings and broken escape
		// sequences.
		for (String bad : new String[] { "", "   ", "{", "{\"a\":1", "{\"a\":1,}", "[1,]", "[1 2]", "{a:1}",
				"{\"a\" 1}", "{\"a\":}", "{\"a\":tru}", "{\"a\":01}", "{\"a\":1}x", "{\"a\":1 \"b\":2}",
				"\"abc", "\"\\x\"", "\"\\u12\"", "\"\\u+041\"", "\"\\u-001\"" }) {
			try {
				parse(bad);
				fail("no exception for: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	/**
	 * Fields absent from an element leave the matching getter null, so the second booking has no
	 * pickup. An explicit null Price and an empty Passengers string also read back as null.
	 */
	@Test
	public void successEnvelopeGivesOneBookingPerContentElement() {
		BookingListResponse response = new BookingListResponse();
		response.fromJSON("{\"Status\":\"SUCCESS\",\"Messages\":[],\"Content\":["
				+ "{\"BookingId\":7,\"BookingReference\":\"R\\\"1\",\"Status\":\"COMPLETED\",\"Price\":null,"
				+ "\"utcPickUpTime\":\"\\/Date(1400000000000+0000)\\/\",\"FromAddress\":\"12 High St, Town\",\"FromLatitude\":51.5},"
				+ "{\"BookingId\":8,\"ConfirmedPrice\":12.5,\"VehicleType\":\"MPV\",\"Passengers\":\"\"}]}");
		assertTrue(response.isSuccess());
		assertNull(response.getMessage());
		List<BookingDescription> bookings = response.getBookings();
		assertEquals(2, bookings.size());
		BookingDescription first = bookings.get(0);
		assertEquals(Integer.valueOf(7), first.getBookingId());
		assertEquals("R\"1", first.getBookingReference());
		assertEquals(BookingDescription.BookingStatus.COMPLETED, first.getStatus());
		assertNull(first.getPrice());
		assertEquals(1400000000000L, first.getPickupTime().getTimeInMillis());
		assertEquals("12 High St, Town", first.getPickup().getAddressText());
		assertEquals(51.5, first.getPickup().getLatitude(), 0);
		BookingDescription second = bookings.get(1);
		assertEquals(Integer.valueOf(8), second.getBookingId());
		assertEquals(Float.valueOf(12.5f), second.getConfirmedPrice());
		assertEquals(Booking.VehicleType.MPV, second.getVehicle());
		assertNull(second.getPassengers());
		assertNull(second.getPickup());
	}

	/**
	 * A FAILURE status fills the message from the Messages element and leaves the bookings list
	 * empty rather than null.
	 */
	@Test
	public void failureEnvelopeFillsMessage() {
		BookingListResponse response = new BookingListResponse();
		response.fromJSON("{\"Status\":\"FAILURE\",\"Messages\":[{\"Code\":\"E1\",\"Summary\":\"Bad\",\"Details\":\"No such user\"}],\"Content\":[]}");
		assertFalse(response.isSuccess());
		assertEquals("E1", response.getMessage().getCode());
		assertEquals("Bad", response.getMessage().getSummary());
		assertEquals("No such user", response.getMessage().getDetails());
		assertTrue(response.getBookings().isEmpty());
	}
}
