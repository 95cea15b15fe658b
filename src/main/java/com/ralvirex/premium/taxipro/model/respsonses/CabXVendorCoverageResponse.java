/*
 * Turns parse events into a list of vendor coverage circles. Each element of the list array gets a
 * fresh VendorCoverage through getNewItem, and parse fills whichever item is current from the Id,
 * Latitude, Longitude and Radius keys.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Coord;
import com.ralvirex.premium.taxipro.model.entities.JSON;
import com.ralvirex.premium.taxipro.model.entities.VendorCoverage;

import java.util.List;

/**
 * Builds one VendorCoverage per element of the "Content" array: the vendor id and a circle given
 * by its centre and radius in metres.
 */
public class CabXVendorCoverageResponse extends BaseListResponse<VendorCoverage>
{
    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // Keys outside the list array are ignored, so a top-level Id or Latitude never touches
        // current.
        if (getListName ().equals (event.getArrayName ()))
        {
            if (name.equals ("Id"))
            {
                // Integer.parseInt throws NumberFormatException on null or on non-integer text
                // such as "12.0".
                current.setId (Integer.parseInt (value));
            }
            else if (name.equals ("Latitude"))
            {
                current.getCentre ().setLatitude (Double.parseDouble (value));
            }
            else if (name.equals ("Longitude"))
            {
                current.getCentre ().setLongitude (Double.parseDouble (value));
            }
            else if (name.equals ("Radius"))
            {
                current.setRadius (Double.parseDouble (value));
            }
        }
    }

    public List<VendorCoverage> getCabXVendorCoverage ()
    {
        // Returns the list itself, not a copy.
        return list;
    }

    @Override
    protected VendorCoverage getNewItem ()
    {
        VendorCoverage coverage = new VendorCoverage ();
        // Gives the item a centre up front, because parse writes Latitude and Longitude through
        // getCentre() and never creates one.
        coverage.setCentre (new Coord ());
        return coverage;
    }
}
