package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BookingListResponse;

/**
 * Asks for one page of the user's bookings with the GetBookingList method; pages start at 1.
 */
public class BookingListRequest extends BaseRequest {

    protected int page;
    protected int pageSize;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new BookingListResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetBookingList";
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
