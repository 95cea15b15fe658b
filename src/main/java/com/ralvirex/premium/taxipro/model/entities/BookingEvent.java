/*
 * Carries one event about a booking as plain fields set one by one after construction; every
 * reference field stays null and every int stays 0 until its setter runs.
 */
package com.ralvirex.premium.taxipro.model.entities;

import java.util.Calendar;

/**
 * A change to one of the user's bookings, as read from the booking events list. confirmedPrice is
 * null when the server sent none.
 */
public class BookingEvent {

    /**
     * Two kinds of event; nothing in this class ties either kind to which of the other fields are
     * filled.
     */
    public enum EventType {
        STATUSCHANGE,
        MESSAGE
    }

    /**
     * eventId and bookingId are separate ints, so several events can carry the same bookingId.
     */
    private int eventId;
    private int bookingId;
    private String bookingReference;
    private String jobNumber;
    private EventType eventType;
    private String eventMessage;
    /**
     * Uses the status enum of BookingDescription, so an event and a booking description share the
     * same status values.
     */
    private BookingDescription.BookingStatus status;
    private String statusLabel;
    /**
     * A boxed Float rather than a float so that it can be null; assigning a null result of
     * getConfirmedPrice to a float throws NullPointerException, so callers must test it first.
     */
    private Float confirmedPrice;
    private String confirmedCurrency;
    /**
     * Stored as given; the getter returns this same Calendar instance, not a copy.
     */
    private Calendar dateTimeReceived;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public String getBookingReference() {
        return bookingReference;
    }

    public void setBookingReference(String bookingReference) {
        this.bookingReference = bookingReference;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
    }

    public BookingDescription.BookingStatus getStatus() {
        return status;
    }

    public void setStatus(BookingDescription.BookingStatus status) {
        this.status = status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public Float getConfirmedPrice() {
        return confirmedPrice;
    }

    public void setConfirmedPrice(Float confirmedPrice) {
        this.confirmedPrice = confirmedPrice;
    }

    public String getConfirmedCurrency() {
        return confirmedCurrency;
    }

    public void setConfirmedCurrency(String confirmedCurrency) {
        this.confirmedCurrency = confirmedCurrency;
    }

    public Calendar getDateTimeReceived() {
        return dateTimeReceived;
    }

    public void setDateTimeReceived(Calendar dateTimeReceived) {
        this.dateTimeReceived = dateTimeReceived;
    }
}
