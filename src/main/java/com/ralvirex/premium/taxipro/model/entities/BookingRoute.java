/*
 * Stores a computed route as plain fields for drawing and display; nothing here computes or checks
 * them.
 */
package com.ralvirex.premium.taxipro.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route: its points in order, length in metres, the duration as display text and the
 * corners of its bounding box.
 */
public class BookingRoute {

    /**
     * Starts as an empty list, so a route with no points can be iterated without a null check;
     * getPoints returns this list itself, so adding to it changes the route, and setPoints
     * replaces it.
     */
    private List<MapPoint> points = new ArrayList<MapPoint>();
    private int distance;
    private String durationText;
    /**
     * Both corners stay null until set.
     */
    private MapPoint southwest;
    private MapPoint northeast;

    public List<MapPoint> getPoints() {
        return points;
    }

    public void setPoints(List<MapPoint> points) {
        this.points = points;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public MapPoint getSouthwest() {
        return southwest;
    }

    public void setSouthwest(MapPoint southwest) {
        this.southwest = southwest;
    }

    public MapPoint getNortheast() {
        return northeast;
    }

    public void setNortheast(MapPoint northeast) {
        this.northeast = northeast;
    }
}
