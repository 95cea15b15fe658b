package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;

import java.util.List;

/**
 * The addresses matching a search, one PointOfInterest per element of the "Content" array, read
 * like MapMarkersResponse.
 */
public class AddressListByQueryResponse extends MapMarkersResponse
{
    public List<PointOfInterest> getAddresses ()
    {
        return list;
    }
}
