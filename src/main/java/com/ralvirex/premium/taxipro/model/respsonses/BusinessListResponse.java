package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The businesses on a street, read like MapMarkersResponse, so each one is a PointOfInterest and
 * can carry an icon.
 */
public class BusinessListResponse extends MapMarkersResponse
{
    /**
     * Returns a new list on each call, holding the items read.
     */
    public List<Address> getBusinesses ()
    {
        return new ArrayList<Address> (list);
    }
}
