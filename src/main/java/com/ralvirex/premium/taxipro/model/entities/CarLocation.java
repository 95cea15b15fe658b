package com.ralvirex.premium.taxipro.model.entities;

/**
 * Where the car of a tracked booking is: its position, the time to the pickup and the distance in
 * km.
 */
public class CarLocation {

    public double locationLatitude;
    public double locationLongitude;

    private int etaSeconds;
    private float distance;

    public int getEtaSeconds() {
        return etaSeconds;
    }

    public void setEtaSeconds(int etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }
}
