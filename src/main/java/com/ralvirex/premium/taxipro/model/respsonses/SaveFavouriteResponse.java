/*
 * Reads one FavouriteId from the reply as an int; a reply without the key leaves 0.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * Reads the id of the saved favourite.
 */
public class SaveFavouriteResponse extends BaseResponse
{
    private int favouriteId;

    protected void initialise ()
    {
        favouriteId = 0;
    }

    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        if (event.getName ().equals ("FavouriteId"))
        {
            // Throws NumberFormatException on null or non-integer text.
            favouriteId = Integer.parseInt (event.getValue ());
        }
    }

    public int getFavouriteId ()
    {
        return favouriteId;
    }
}
