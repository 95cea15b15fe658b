package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CarDetailsResponse;

/**
 * Asks for the car and driver of a booking with the GetCarDetails method.
 */
public class CarDetailsRequest extends BaseRequest {

    protected int bookingId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new CarDetailsResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetCarDetails";
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

}
