/*
 * Reads map markers as PointOfInterest items. parse sends each event of the list array to
 * parseAddress first, and tries the marker keys only when no address key matched, so the Address
 * setters fill part of each PointOfInterest. parseAddress is also shared with responses that read
 * a single address. getMarkers hands out the parsed list.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.JSON;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;

import java.util.List;

/**
 * Builds one PointOfInterest per element of the "Content" array. Values outside that array are
 * ignored.
 */
public class MapMarkersResponse extends BaseListResponse<PointOfInterest>
{
    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // The && short-circuits, so events outside the list array never reach parseAddress.
        // Address keys such as Latitude are consumed there before any marker key is tried.
        if (getListName ().equals (event.getArrayName ()) && !parseAddress (current, name, value))
        {
            if (name.equals ("AverageEta"))
            {
                // AverageEta and EtaSeconds must be integer text; "90.5" or null throws
                // NumberFormatException.
                current.setAverageEta (Integer.parseInt (value));
            }
            else if (name.equals ("EtaSeconds"))
            {
                current.setEtaSeconds (Integer.parseInt (value));
            }
            else if (name.equals ("DetailsIcon"))
            {
                current.setDetailsIcon (value);
            }
            else if (name.equals ("ListIcon"))
            {
                current.setListIcon (value);
            }
            else if (name.equals ("MapIcon"))
            {
                current.setMapIcon (value);
            }
            else if (name.equals ("FavouriteId"))
            {
                // FavouriteId is kept as text here, while SaveFavouriteResponse parses the same
                // key as an int.
                current.setFavouriteId (value);
            }
            else if (name.equals ("PointOfInterestId"))
            {
                current.setPointOfInterestId (value);
            }
            else if (name.equals ("Title"))
            {
                current.setTitle (value);
            }
            else if (name.equals ("Text"))
            {
                current.setText (value);
            }
            else if (name.equals ("Type"))
            {
                current.setType (value);
            }
        }
    }

    /**
     * Sets the Address field named by key and returns true, or returns false for any other key.
     * Latitude and Longitude throw on null or non-numeric text.
     */
    static boolean parseAddress (Address address, String name, String value)
    {
        // Starts true so that no matched branch needs an assignment; only the final else clears
        // it.
        boolean found = true;
        if (name.equals ("AddressId"))
        {
            address.setAddressId (value);
        }
        else if (name.equals ("AddressText"))
        {
            address.setAddressText (value);
        }
        else if (name.equals ("FullStreetName"))
        {
            address.setFullStreetName (value);
        }
        else if (name.equals ("HouseNumberOrBusinessName"))
        {
            address.setHouseNumberOrBusinessName (value);
        }
        else if (name.equals ("StreetName"))
        {
            address.setStreetName (value);
        }
        else if (name.equals ("StreetText"))
        {
            address.setStreetText (value);
        }
        else if (name.equals ("Latitude"))
        {
            address.setLatitude (Double.parseDouble (value));
        }
        else if (name.equals ("Longitude"))
        {
            address.setLongitude (Double.parseDouble (value));
        }
        else if (name.equals ("IsValidAddress"))
        {
            // Any text other than "true" (case ignored), and null, gives false.
            address.setValidAddress (Boolean.parseBoolean (value));
        }
        else
        {
            found = false;
        }
        return found;
    }

    public List<PointOfInterest> getMarkers ()
    {
        // Returns the same list object, whereas BusinessListResponse.getBusinesses copies it.
        return list;
    }

    @Override
    protected PointOfInterest getNewItem ()
    {
        // Called once per list element through addListItem; parse then fills the new item as
        // current.
        return new PointOfInterest ();
    }
}
