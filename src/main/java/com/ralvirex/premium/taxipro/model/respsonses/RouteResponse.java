/*
 * Builds one BookingRoute from a route reply. The constructor points the list name at "Points",
 * initialise builds the route around the inherited list, and parse sends events inside that array
 * to the current MapPoint. It sends every other event to the route's distance, duration and
 * bounds.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.BookingRoute;
import com.ralvirex.premium.taxipro.model.entities.JSON;
import com.ralvirex.premium.taxipro.model.entities.MapPoint;

/**
 * Parses a route from the route service. "Content" is one object with Distance (metres),
 * DurationText and the bounds as NorthEastLatitude, NorthEastLongitude, SouthWestLatitude and
 * SouthWestLongitude; its "Points" array holds the route in order, each with Latitude and
 * Longitude.
 */
public class RouteResponse extends BaseListResponse<MapPoint>
{
    private BookingRoute route;

    public RouteResponse ()
    {
        // Makes getListName match the Points array instead of the default Content.
        setListName ("Points");
    }

    @Override
    protected void initialise ()
    {
        // This call must come first, because it creates the list that the next line hands to the
        // route.
        super.initialise ();
        route = new BookingRoute ();
        route.setPoints (list);
        // Both corners exist before parse writes their Latitude and Longitude through the getters.
        route.setNortheast (new MapPoint ());
        route.setSouthwest (new MapPoint ());
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // Latitude and Longitude count as points only inside the Points array. The bounds use
        // their own key names, so the two branches share no key.
        if (getListName ().equals (event.getArrayName ()))
        {
            if (name.equals ("Latitude"))
            {
                current.setLatitude (Double.parseDouble (value));
            }
            else if (name.equals ("Longitude"))
            {
                current.setLongitude (Double.parseDouble (value));
            }
        }
        else if (name.equals ("Distance"))
        {
            // Distance must be a whole number; "1234.5" would throw NumberFormatException.
            route.setDistance (Integer.parseInt (value));
        }
        else if (name.equals ("DurationText"))
        {
            route.setDurationText (value);
        }
        else if (name.equals ("NorthEastLatitude"))
        {
            route.getNortheast ().setLatitude (Double.parseDouble (value));
        }
        else if (name.equals ("NorthEastLongitude"))
        {
            route.getNortheast ().setLongitude (Double.parseDouble (value));
        }
        else if (name.equals ("SouthWestLatitude"))
        {
            route.getSouthwest ().setLatitude (Double.parseDouble (value));
        }
        else if (name.equals ("SouthWestLongitude"))
        {
            route.getSouthwest ().setLongitude (Double.parseDouble (value));
        }
    }

    @Override
    protected MapPoint getNewItem ()
    {
        return new MapPoint ();
    }

    public BookingRoute getRoute ()
    {
        return route;
    }
}
