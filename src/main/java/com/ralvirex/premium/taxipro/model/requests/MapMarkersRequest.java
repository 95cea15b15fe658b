package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.MapMarkersResponse;

import java.util.List;

/**
 * Asks for the map markers of the given types (such as POI_TAXIS) around a point with the
 * GetMapMarkers method.
 */
public class MapMarkersRequest extends BaseRequest {

    protected double latitude;
    protected double longitude;
    protected String version;
    protected List<String> types;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new MapMarkersResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetMapMarkers";
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

}
