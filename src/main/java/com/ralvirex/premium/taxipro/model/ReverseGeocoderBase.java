/*
 * Runs a nearest-address lookup through a list of registered geocoder subclasses, which all write
 * into one shared response. The static initializer seeds the list with one provider class.
 * getNearestAddress builds the response from the request, creates a fresh instance of each
 * provider by reflection and calls findAddress on each in registration order, so each provider
 * sees whatever earlier ones wrote. A provider whose instance cannot be created is skipped.
 */
package com.ralvirex.premium.taxipro.model;

import com.ralvirex.premium.taxipro.model.requests.NearestAddressRequest;
import com.ralvirex.premium.taxipro.model.respsonses.NearestAddressResponse;

import java.util.ArrayList;

public abstract class ReverseGeocoderBase {
	public static final String SERVICEUNAVAILABLE = "SERVICEUNAVAILABLE";
	
	/**
	 * A class registered twice stays in the list twice and is therefore run twice per lookup.
	 */
	private static ArrayList<Class<ReverseGeocoderBase>> providers = new ArrayList<Class<ReverseGeocoderBase>>();

	static {
		register(GoogleReverseGeocoder.class);
	}

	@SuppressWarnings("unchecked")
	protected static void register(Class<? extends ReverseGeocoderBase> type) {
		providers.add((Class<ReverseGeocoderBase>) type);
	}
	
	/**
	 * Returns a new instance of the given provider type, or null if it cannot be created
	 */
	protected static ReverseGeocoderBase getInstance(Class<ReverseGeocoderBase> type){
		ReverseGeocoderBase returnValue = null;
		try {
			// newInstance needs an accessible no-argument constructor; any exception is swallowed
			// and null is returned, which the caller treats as "skip this provider".
			returnValue = type.newInstance();
		} catch (Exception e) {
		}
		return returnValue;
	}
	
	protected abstract void findAddress(NearestAddressRequest request, NearestAddressResponse response);

	public static final NearestAddressResponse getNearestAddress(NearestAddressRequest req) {
		// With no providers registered, or none creatable, this response comes back exactly as
		// createResponse produced it.
		NearestAddressResponse returnValue = (NearestAddressResponse)req.createResponse();
		for (Class<ReverseGeocoderBase> type : providers) {
			ReverseGeocoderBase instance = getInstance(type);
			if(instance != null){
				instance.findAddress(req, returnValue);
			}
		}
		return returnValue;
	}
}
