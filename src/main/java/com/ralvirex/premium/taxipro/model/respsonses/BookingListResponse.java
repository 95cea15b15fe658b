/*
 * Builds a list of booking summaries from the Content array of a reply, with one
 * BookingDescription per array element created through getNewItem. parse copies each recognised
 * field onto the current item, converting numbers, dates and enum names. From and To fields go to
 * the objects returned by getOrCreatePickup and getOrCreateDropoff. Unrecognised names are
 * skipped.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Booking;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.JSON;

import java.util.List;

public class BookingListResponse extends BaseListResponse<BookingDescription>
{

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // Fields of any array other than Content are ignored.
        if (event.getArrayName ().equals ("Content"))
        {
            if (name.equals ("utcBookingDate"))
            {
                // Both utc times come from the event's own date conversion, not from the string
                // value.
                current.setBookingDate (event.getDateValue ());
            }
            else if (name.equals ("utcPickUpTime"))
            {
                current.setPickupTime (event.getDateValue ());
            }
            else if (name.equals ("BookingId"))
            {
                current.setBookingId (Integer.parseInt (value));
            }
            else if (name.equals ("BookingReference"))
            {
                current.setBookingReference (value);
            }
            else if (name.equals ("CabExchangeVendorId"))
            {
                // The vendor id is kept as text here, while both offer responses parse it as an
                // integer.
                current.setCabExchangeVendorId (value);
            }
            else if (name.equals ("ConfirmedCurrency"))
            {
                current.setConfirmedCurrency (value);
            }
            else if (name.equals ("ConfirmedPrice"))
            {
                // A null price stays null; "25.00" becomes 25.0f.
                current.setConfirmedPrice (value != null ? Float.parseFloat (value) : null);
            }
            else if (name.equals ("CreditCardNo"))
            {
                current.setCreditCardNo (value);
            }
            else if (name.equals ("EtaSeconds"))
            {
                // parseInt throws NumberFormatException on null or non-numeric text, unlike the
                // price fields, which accept null.
                current.setEtaSeconds (Integer.parseInt (value));
            }
            else if (name.equals ("FromAddress"))
            {
                // normaliseAddress runs after the text is set, so it acts on the new address. The
                // coordinates arrive as separate events and go to the object returned by
                // getOrCreatePickup.
                current.getOrCreatePickup ().setAddressText (value);
                current.getOrCreatePickup ().normaliseAddress ();
            }
            else if (name.equals ("FromLatitude"))
            {
                // "51.5074" becomes 51.5074. Null throws NullPointerException and non-numeric text
                // throws NumberFormatException.
                current.getOrCreatePickup ().setLatitude (Double.parseDouble (value));
            }
            else if (name.equals ("FromLongitude"))
            {
                current.getOrCreatePickup ().setLongitude (Double.parseDouble (value));
            }
            else if (name.equals ("JobNumber"))
            {
                current.setJobNumber (value);
            }
            else if (name.equals ("Passengers"))
            {
                // Null and the empty string both give null; "3" gives 3.
                current.setPassengers (value != null && !value.isEmpty () ? Integer.valueOf (value) : null);
            }
            else if (name.equals ("Price"))
            {
                current.setPrice (value != null ? Float.parseFloat (value) : null);
            }
            else if (name.equals ("PricingMethod"))
            {
                current.setPricingMethod (value);
            }
            else if (name.equals ("Status"))
            {
                // valueOf needs the exact constant name and throws IllegalArgumentException
                // otherwise; the same holds for VehicleType below.
                current.setStatus (BookingDescription.BookingStatus.valueOf (value));
            }
            else if (name.equals ("StatusLabel"))
            {
                current.setStatusLabel (value);
            }
            else if (name.equals ("ToAddress"))
            {
                // Same order as for the pickup: set the text, then normalise it.
                current.getOrCreateDropoff ().setAddressText (value);
                current.getOrCreateDropoff ().normaliseAddress ();
            }
            else if (name.equals ("ToLatitude"))
            {
                current.getOrCreateDropoff ().setLatitude (Double.parseDouble (value));
            }
            else if (name.equals ("ToLongitude"))
            {
                current.getOrCreateDropoff ().setLongitude (Double.parseDouble (value));
            }
            else if (name.equals ("VehicleType"))
            {
                current.setVehicle (Booking.VehicleType.valueOf (value));
            }
            else if (name.equals ("VendorName"))
            {
                current.setVendorName (value);
            }
            else if (name.equals ("VendorPhone"))
            {
                current.setVendorPhone (value);
            }
            else if (name.equals ("Currency"))
            {
                current.setCurrency (value);
            }
        }
    }

    public List<BookingDescription> getBookings ()
    {
        return list;
    }

    public void setBookings (List<BookingDescription> bookings)
    {
        // Replaces the backing list wholesale.
        this.list = bookings;
    }

    @Override
    protected BookingDescription getNewItem ()
    {
        return new BookingDescription();
    }
}
