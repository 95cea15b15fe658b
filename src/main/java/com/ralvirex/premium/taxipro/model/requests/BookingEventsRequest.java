/*
 * Request for the GetBookingEventsForUser method that holds a fromDateTime Calendar, null until
 * set, and supplies a BookingEventsResponse for the reply; its addToJSON appends nothing.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BookingEventsResponse;

import java.util.Calendar;

public class BookingEventsRequest extends BaseRequest {

    protected Calendar fromDateTime;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new BookingEventsResponse();
    }

    public Calendar getFromDateTime() {
        return fromDateTime;
    }

    public void setFromDateTime(Calendar fromDateTime) {
        this.fromDateTime = fromDateTime;
    }

    @Override
    public String getRequestMethod() {
        return "GetBookingEventsForUser";
    }

}
