package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * The address nearest to a point. Communicator fills it from the platform Geocoder through
 * setAddress; read from JSON it takes the Address keys of MapMarkersResponse.
 */
public class NearestAddressResponse extends BaseResponse
{
    private Address address;

    protected void initialise ()
    {
        address = new Address ();
    }

    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        MapMarkersResponse.parseAddress (address, event.getName (), event.getValue ());
    }

    public Address getAddress ()
    {
        return address;
    }

    public void setAddress (Address address)
    {
        this.address = address;
    }
}
