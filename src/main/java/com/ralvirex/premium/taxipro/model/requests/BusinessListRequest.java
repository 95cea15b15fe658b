package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BusinessListResponse;

/**
 * Asks for the businesses on a street, by street id, street name and coordinates, with the
 * GetBusinessList method.
 */
public class BusinessListRequest extends BaseRequest {

    protected double latitude;
    protected double longitude;
    protected String streetId;
    protected String streetName;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new BusinessListResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetBusinessList";
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStreetId(String streetId) {
        this.streetId = streetId;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

}
