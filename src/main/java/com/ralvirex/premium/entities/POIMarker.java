/*
 * Holds a PointOfInterest together with a Google Maps Marker, so code holding one can reach the
 * other.
 */
package com.ralvirex.premium.entities;

import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.google.android.gms.maps.model.Marker;

public class POIMarker {
  private PointOfInterest POI;
  private Marker marker;

  public PointOfInterest getPOI() {
    return POI;
  }

  public void setPOI(PointOfInterest pOI) {
    POI = pOI;
  }

  public Marker getMarker() {
    return marker;
  }

  public void setMarker(Marker marker) {
    this.marker = marker;
  }
}
