/*
 * Reads the best offer from a search reply into one BookingOffer, which initialise creates on the
 * first event. parse copies each recognised name, wherever it appears, onto that offer. The reply
 * has no list, so addListItem does nothing. Field handling matches the confirm response, plus
 * currency, the cab exchange permission and the pre-auth price.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.BookingOffer;
import com.ralvirex.premium.taxipro.model.entities.JSON;

public class SearchBestOfferResponse extends BaseResponse
{
    private BookingOffer offer;

    protected void initialise ()
    {
        offer = new BookingOffer ();
    }

    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        if (name.equals ("BookingId"))
        {
            offer.setBookingId (Integer.parseInt (value));
        }
        else if (name.equals ("BookingReference"))
        {
            offer.setBookingReference (value);
        }
        else if (name.equals ("CabExchangeVendorId"))
        {
            // Parsed as an integer, so a non-numeric vendor id throws NumberFormatException.
            offer.setCabExchangeVendorId (Integer.parseInt (value));
        }
        else if (name.equals ("EtaSeconds"))
        {
            offer.setEtaSeconds (Integer.parseInt (value));
        }
        else if (name.equals ("IsAvailable"))
        {
            // Only exactly YES gives true here, whereas AllowCabXBookings below uses
            // Boolean.parseBoolean and needs true.
            offer.setAvailable (value.equals ("YES"));
        }
        else if (name.equals ("IsChanged"))
        {
            offer.setChanged (value.equals ("YES"));
        }
        else if (name.equals ("JobNumber"))
        {
            offer.setJobNumber (value);
        }
        else if (name.equals ("OfferId"))
        {
            offer.setOfferId (Integer.parseInt (value));
        }
        else if (name.equals ("PreviousPrice"))
        {
            offer.setPreviousPrice (Float.parseFloat (value));
        }
        else if (name.equals ("Price"))
        {
            // "18.75" becomes 18.75f; null or non-numeric text throws.
            offer.setPrice (Float.parseFloat (value));
        }
        else if (name.equals ("PricingMethod"))
        {
            offer.setPricingMethod (value);
        }
        else if (name.equals ("SearchId"))
        {
            offer.setSearchId (Integer.parseInt (value));
        }
        else if (name.equals ("VendorName"))
        {
            offer.setVendorName (value);
        }
        else if (name.equals ("VendorPhone"))
        {
            offer.setVendorPhone (value);
        }
        else if (name.equals ("Currency"))
        {
            offer.setCurrency (value);
        }
        else if (name.equals ("AllowCabXBookings"))
        {
            // Any text other than true, in any letter case, gives false, including YES.
            offer.setAllowCabXBookings (Boolean.parseBoolean (value));
        }
        else if (name.equals ("PreAuthPrice"))
        {
            // Kept as the raw string, unlike Price, which is parsed to a float.
            offer.setPreAuthPrice (value);
        }
    }

    public BookingOffer getOffer ()
    {
        return offer;
    }

    public void setOffer (BookingOffer offer)
    {
        this.offer = offer;
    }
}
