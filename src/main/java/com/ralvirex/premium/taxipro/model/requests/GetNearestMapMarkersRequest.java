package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.GetNearestMapMarktersResponse;

/**
 * Asks for at most maximum map markers nearest to a point with the GetNearestMapMarkers method.
 */
public class GetNearestMapMarkersRequest extends BaseRequest {

    protected double latitude;
    protected double longitude;
    protected int maximum;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new GetNearestMapMarktersResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetNearestMapMarkers";
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

}
