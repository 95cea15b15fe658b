/*
 * Holds the choices for one booking as plain fields with getters and setters; no setter checks its
 * value or links it to another field, so each field reads back exactly as last set.
 */
package com.ralvirex.premium.taxipro.model.entities;

import java.util.Calendar;

/**
 * A booking being made. A new booking is for now, for one passenger in a saloon; creditCardId is
 * 0 when no card is used.
 */
public class Booking {

    public enum VehicleType {
        Saloon,
        Estate,
        MPV,
        Executive
    }

    public enum PaymentType {
        Cash,
        Account
    }

    /**
     * Pickup and dropoff start null and stay null until set.
     */
    private Address pickup;
    private Address dropoff;
    /**
     * Set to the current time when the Booking is created; getTimeStamp hands out this same
     * Calendar, so changing the returned object changes the booking.
     */
    private Calendar timeStamp = Calendar.getInstance();
    private int passengers = 1;
    /**
     * Defaults to false, so a new booking asks for no wheelchair access.
     */
    private boolean wheelchairAccess;
    private VehicleType vehicle = VehicleType.Saloon;
    /**
     * Unlike vehicle, payment has no default and stays null until setPayment is called.
     */
    private PaymentType payment;
    private String note;
    private int creditCardId;

    public Address getPickup() {
        return pickup;
    }

    public void setPickup(Address pickup) {
        this.pickup = pickup;
    }

    public Address getDropoff() {
        return dropoff;
    }

    public void setDropoff(Address dropoff) {
        this.dropoff = dropoff;
    }

    public Calendar getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Calendar timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public boolean hasWheelchairAccess() {
        return wheelchairAccess;
    }

    public void setWheelchairAccess(boolean wheelchairAccess) {
        this.wheelchairAccess = wheelchairAccess;
    }

    public VehicleType getVehicle() {
        return vehicle;
    }

    public void setVehicle(VehicleType vehicle) {
        this.vehicle = vehicle;
    }

    public PaymentType getPayment() {
        return payment;
    }

    public void setPayment(PaymentType payment) {
        this.payment = payment;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getCreditCardId() {
        return creditCardId;
    }

    public void setCreditCardId(int creditCardId) {
        this.creditCardId = creditCardId;
    }
}
