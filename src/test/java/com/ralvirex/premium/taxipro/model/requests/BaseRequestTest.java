package com.ralvirex.premium.taxipro.model.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class BaseRequestTest {

	/** Inner (non-static) class, so it also has a synthetic field for the outer instance. */
	class ProbeRequest extends ConfirmOfferRequest {
		static String shared = "static";
		private String secret = "private";
		protected Calendar when;
		protected List<Integer> ids = Arrays.asList(1, 2);
	}

	/** Reads the request's JSON back as name=value pairs in order. */
	private static List<String> readBack(BaseRequest request) {
		final List<String> pairs = new ArrayList<String>();
		JSON.parse(request.toJSON(), new Action<JSON.JSONParseEvent>() {
			@Override
			public void run(JSON.JSONParseEvent value) {
				pairs.add(value.getName() + "=" + value.getValue());
			}
		});
		return pairs;
	}

	@Test
	public void writesBaseFieldsThenNonPrivateInstanceFieldsOfClassChain() {
		ProbeRequest request = new ProbeRequest();
		request.setAgentId(5);
		request.setBundleId("b");
		request.setFullName("Ann");
		request.setOfferId(9);
		request.when = Calendar.getInstance();
		request.when.setTimeInMillis(1400000000000L);
		assertTrue(request.toJSON().contains("\"when\":\"\\/Date(1400000000000)\\/\""));
		assertEquals(Arrays.asList("agentId=5", "bundleId=b", "token=null", "creditCardId=null", "cv2=null",
				"fullName=Ann", "offerId=9", "phoneNo=null", "preAuthPrice=null",
				"when=/Date(1400000000000)/", "ids=1", "ids=2"), readBack(request));
	}

	@Test
	public void privateAddressIsWrittenOnlyByAddToJSON() {
		SaveFavouriteRequest request = new SaveFavouriteRequest();
		request.setFavouriteId(3);
		request.setFavouriteName("Home");
		assertEquals(Arrays.asList("agentId=0", "bundleId=null", "token=null", "favouriteId=3", "favouriteName=Home"),
				readBack(request));

		Address address = new Address();
		address.setAddressText("1 A St, Town");
		address.setLatitude(51.5);
		address.setLongitude(-0.25);
		address.setAddressId("G7");
		address.setHouseNumberOrBusinessName("1");
		address.setStreetName("A St");
		request.setAddress(address);
		assertEquals(Arrays.asList("agentId=0", "bundleId=null", "token=null", "favouriteId=3", "favouriteName=Home",
				"address=1 A St, Town", "latitude=51.5", "longitude=-0.25", "geographyAddressId=G7",
				"houseNumberOrBusinessName=1", "addressText=1 A St, Town", "streetText=null", "streetName=A St"),
				readBack(request));
	}

	@Test
	public void stringValuesAreEscapedAndReadBackUnchanged() {
		String nasty = "say \"hi\" \\ a/b\n\r\t\b\u0001\u001f \u00e9 end";
		ConfirmOfferRequest request = new ConfirmOfferRequest();
		request.setBundleId(nasty);
		request.setCv2(nasty);
		String json = request.toJSON();
		for (char c : json.toCharArray()) {
			assertTrue("raw control character " + (int) c + " in " + json, c >= 0x20);
		}
		List<String> pairs = readBack(request);
		assertEquals("bundleId=" + nasty, pairs.get(1));
		assertEquals("cv2=" + nasty, pairs.get(4));
	}
}
