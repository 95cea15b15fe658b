/*
 * Request for the SearchBestOffer method built around one Booking, with a SearchBestOfferResponse
 * supplied for the reply. addToJSON flattens the booking's passenger count, pickup, pickup time,
 * wheelchair flag, vehicle, payment, note and optional dropoff into comma-prefixed fields.
 * setBooking must be called first, because addToJSON dereferences the booking without a null
 * check.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.entities.Booking;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SearchBestOfferResponse;

import java.util.Calendar;

public class SearchBestOfferRequest extends BaseRequest {

    private Booking booking;

    @Override
    protected void addToJSON(StringBuilder result) {

        // A pickup time already in the past is moved to the current time, and the change is made
        // on the Booking object itself, not only in the output. For example, a timestamp five
        // minutes ago is replaced before pickUpDate is written below, while a future time is kept.
        if (booking.getTimeStamp().before(Calendar.getInstance()))
            booking.setTimeStamp(Calendar.getInstance());

        // Each field is appended as a comma followed by the getJSONString result, so the text this
        // method adds always begins with a comma.
        result.append(",");
        result.append(getJSONString("numberOfPax", booking.getPassengers()));

        result.append(",");
        result.append(getJSONString("pickUpAddress", booking.getPickup().getDisplay()));

        result.append(",");
        result.append(getJSONString("pickUpLatitude", booking.getPickup().getLatitude()));

        result.append(",");
        result.append(getJSONString("pickUpLongitude", booking.getPickup().getLongitude()));

        result.append(",");
        result.append(getJSONString("pickUpDate", booking.getTimeStamp()));

        result.append(",");
        // The wheelchair flag is sent as the text YES or NO.
        result.append(getJSONString("wheelChair", booking.hasWheelchairAccess() ? "YES" : "NO"));

        result.append(",");
        // Vehicle and payment are sent through toString, so both must be non-null, as must the
        // pickup address read for the fields around them.
        result.append(getJSONString("vehicleType", booking.getVehicle().toString()));

        result.append(",");
        result.append(getJSONString("paymentType", booking.getPayment().toString()));

        result.append(",");
        result.append(getJSONString("driverNote", booking.getNote()));

        result.append(",");
        result.append(getJSONString("pickUpAddressId", booking.getPickup().getAddressId()));

        result.append(",");
        result.append(getJSONString("pickUpHouseOrBusiness", booking.getPickup().getHouseNumberOrBusinessName()));

        result.append(",");
        result.append(getJSONString("pickUpAddressText", booking.getPickup().getAddressText()));

        result.append(",");
        result.append(getJSONString("pickUpStreetText", booking.getPickup().getStreetText()));

        result.append(",");
        result.append(getJSONString("pickUpStreetName", booking.getPickup().getStreetName()));

        // Without a dropoff, only the destination address, latitude and longitude are sent, with
        // an empty address and zero coordinates; the destination id, house, address-text and
        // street-name fields are left out.
        if (booking.getDropoff() != null) {

            result.append(",");
            result.append(getJSONString("destinationAddressId", booking.getDropoff().getAddressId()));
            result.append(",");
            result.append(getJSONString("destinationHouseOrBusiness", booking.getDropoff().getHouseNumberOrBusinessName()));
            result.append(",");
            result.append(getJSONString("destinationAddressText", booking.getDropoff().getAddressText()));
            result.append(",");
            result.append(getJSONString("destinationStreetName", booking.getDropoff().getStreetName()));

            result.append(",");
            result.append(getJSONString("destinationAddress", booking.getDropoff().getDisplay()));
            result.append(",");
            result.append(getJSONString("destinationLatitude", booking.getDropoff().getLatitude()));
            result.append(",");
            result.append(getJSONString("destinationLongitude", booking.getDropoff().getLongitude()));

        } else {
            result.append(",");
            result.append(getJSONString("destinationAddress", ""));
            result.append(",");
            result.append(getJSONString("destinationLatitude",0));
            result.append(",");
            result.append(getJSONString("destinationLongitude",0));

        }

    }

    @Override
    public BaseResponse createResponse() {
        return new SearchBestOfferResponse();
    }

    @Override
    public String getRequestMethod() {
        return "SearchBestOffer";
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

}
