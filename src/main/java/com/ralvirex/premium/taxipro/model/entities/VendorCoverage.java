package com.ralvirex.premium.taxipro.model.entities;

/**
 * The area a vendor covers: a circle around centre, radius in metres.
 */
public class VendorCoverage {

    private int id;
    private Coord centre;
    private double radius;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Coord getCentre() {
        return centre;
    }

    public void setCentre(Coord centre) {
        this.centre = centre;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
