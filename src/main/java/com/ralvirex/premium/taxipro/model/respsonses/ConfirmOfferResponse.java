/*
 * Reads the reply to an offer confirmation into one BookingOffer, which initialise creates on the
 * first event. parse matches field names wherever they appear, without checking the array name,
 * and writes each onto that offer. The reply carries no list, so addListItem does nothing. Three
 * optional 3D-auth fields fill a sub-object only when they have content.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.BookingOffer;
import com.ralvirex.premium.taxipro.model.entities.JSON;

public class ConfirmOfferResponse extends BaseResponse
{
    private BookingOffer offer;

    protected void initialise ()
    {
        offer = new BookingOffer ();
    }

    /**
     * Left empty because the reply holds a single offer; the base class still calls it if a
     * Content array appears.
     */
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
            offer.setCabExchangeVendorId (Integer.parseInt (value));
        }
        else if (name.equals ("EtaSeconds"))
        {
            offer.setEtaSeconds (Integer.parseInt (value));
        }
        else if (name.equals ("IsAvailable"))
        {
            // Only exactly YES gives true; yes, Y or any other text gives false.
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
            // parseInt throws NumberFormatException on null or non-numeric ids.
            offer.setOfferId (Integer.parseInt (value));
        }
        else if (name.equals ("PreviousPrice"))
        {
            // "12.50" becomes 12.5f. Null throws, unlike the price fields in the list responses,
            // which accept null.
            offer.setPreviousPrice (Float.parseFloat (value));
        }
        else if (name.equals ("Price"))
        {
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
        else if (name.equals ("PaReq") && !value.equals (""))
        {
            // An empty PaReq, AcsUrl or ThreeDSecurePostPge matches no branch and is dropped. So
            // ensureSagePay3DAuth is reached only when at least one of these values has content.
            offer.ensureSagePay3DAuth().setPaReq (value);
        }
        else if (name.equals ("AcsUrl") && !value.equals (""))
        {
            offer.ensureSagePay3DAuth().setAcsUrl (value);
        }
        else if (name.equals ("ThreeDSecurePostPge") && !value.equals (""))
        {
            offer.ensureSagePay3DAuth().setThreeDSecurePostPage (value);
        }
    }

    public BookingOffer getOffer ()
    {
        return offer;
    }

    /**
     * Replaces the offer built while parsing.
     */
    public void setOffer (BookingOffer offer)
    {
        this.offer = offer;
    }
}
