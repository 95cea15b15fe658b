package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.NearestAddressResponse;

/**
 * Asks for the address nearest to a point. Communicator answers it with the platform Geocoder and
 * never sends it to the server, so its response must be a NearestAddressResponse.
 */
public class NearestAddressRequest extends BaseRequest {

    protected double latitude;
    protected double longitude;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new NearestAddressResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetNearestAddress";
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

}
