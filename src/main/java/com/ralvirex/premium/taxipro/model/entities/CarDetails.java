/*
 * Adds driver, vehicle and a car picture to the position, ETA and distance fields inherited from
 * CarLocation, so one object carries all that is held about a booking's car.
 */
package com.ralvirex.premium.taxipro.model.entities;

import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * The car and driver of a booking, with the car location fields and when that location was taken.
 */
public class CarDetails extends CarLocation {

    /**
     * All fields here stay null until set; the inherited latitude and longitude are public fields
     * and can also be written directly.
     */
    private String driverFullName;
    private String vehicleMake;
    private String vehicleModel;
    private String vehicleColour;
    private String vehicleRegistrationNumber;
    /**
     * Holds a decoded Bitmap in memory, so each CarDetails kept alive keeps its picture's pixels
     * alive too.
     */
    private Bitmap image;
    /**
     * getLocationDateTime returns this same Calendar, so changing it changes the stored time.
     */
    private Calendar locationDateTime;

    public String getDriverFullName() {
        return driverFullName;
    }

    public void setDriverFullName(String driverFullName) {
        this.driverFullName = driverFullName;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleColour() {
        return vehicleColour;
    }

    public void setVehicleColour(String vehicleColour) {
        this.vehicleColour = vehicleColour;
    }

    public String getVehicleRegistrationNumber() {
        return vehicleRegistrationNumber;
    }

    public void setVehicleRegistrationNumber(String vehicleRegistrationNumber) {
        this.vehicleRegistrationNumber = vehicleRegistrationNumber;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Calendar getLocationDateTime() {
        return locationDateTime;
    }

    public void setLocationDateTime(Calendar locationDateTime) {
        this.locationDateTime = locationDateTime;
    }
}
