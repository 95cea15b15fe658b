package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ConfirmOfferResponse;

/**
 * Cancels a booking with the CancelBooking method. Callers only check success.
 */
public class CancelBookingRequest extends BaseRequest {

    protected int bookingId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new ConfirmOfferResponse();
    }

    @Override
    public String getRequestMethod() {
        return "CancelBooking";
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

}
