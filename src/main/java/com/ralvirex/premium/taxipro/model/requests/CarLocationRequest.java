package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CarLocationResponse;

/**
 * Asks where the car of a tracked booking is with the GetCarLocation method.
 */
public class CarLocationRequest extends BaseRequest {

    protected int bookingId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new CarLocationResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetCarLocation";
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

}
