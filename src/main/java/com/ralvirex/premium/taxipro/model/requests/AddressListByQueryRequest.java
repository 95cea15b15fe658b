package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.AddressListByQueryResponse;

/**
 * Searches addresses matching a text query within radius metres of a point with the
 * GetAddressListByQuery method.
 */
public class AddressListByQueryRequest extends BaseRequest {

    protected String query;
    protected double latitude;
    protected double longitude;
    protected int radius;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new AddressListByQueryResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetAddressListByQuery";
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

}
