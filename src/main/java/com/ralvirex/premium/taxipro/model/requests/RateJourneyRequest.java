package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ConfirmOfferResponse;

/**
 * Rates the journey of a booking with the RateJourney method. Callers only check success.
 */
public class RateJourneyRequest extends BaseRequest {

    protected String rating;
    protected String feedback;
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
        return "RateJourney";
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

}
