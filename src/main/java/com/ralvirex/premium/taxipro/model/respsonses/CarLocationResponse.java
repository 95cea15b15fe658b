/*
 * Reads one car's ETA, distance and position from the parse events into a single CarLocation. A
 * subclass may set carLocation in its own initialise and still call this parse for these keys.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.CarLocation;
import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * Parses the single car location of a tracked booking. Distance is in km.
 */
public class CarLocationResponse extends BaseResponse
{
    protected CarLocation carLocation;

    protected void initialise ()
    {
        carLocation = new CarLocation ();
    }

    /**
     * There is nothing to collect per list element, as the reply holds one object.
     */
    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // Unlike the list responses, keys are matched whatever array they come in. EtaSeconds must
        // be integer text, or parseInt throws.
        if (name.equals ("EtaSeconds"))
        {
            carLocation.setEtaSeconds (Integer.parseInt (value));
        }
        else if (name.equals ("Distance"))
        {
            carLocation.setDistance (Float.parseFloat (value));
        }
        else if (name.equals ("LocationLatitude"))
        {
            carLocation.setLocationLatitude (Double.parseDouble (value));
        }
        else if (name.equals ("LocationLongitude"))
        {
            carLocation.setLocationLongitude (Double.parseDouble (value));
        }
    }

    public CarLocation getCarLocation ()
    {
        return carLocation;
    }
}
