package com.ralvirex.premium.taxipro.model.entities;

/**
 * A point on the map: the same latitude and longitude as Coord, with a constructor that takes them.
 */
public class MapPoint extends Coord {

    public MapPoint() {
    }

    public MapPoint(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }
}
