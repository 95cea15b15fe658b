/*
 * Builds a list of booking events from the Content array of a reply. The base class starts a new
 * item from getNewItem for each array element, and parse copies each recognised field onto that
 * current item, converting numbers, dates and enum names.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingEvent;
import com.ralvirex.premium.taxipro.model.entities.JSON;

import java.util.List;

public class BookingEventsResponse extends BaseListResponse<BookingEvent>
{
    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        // Only fields of Content are copied; fields of any other array are ignored.
        if (event.getArrayName ().equals ("Content"))
        {
            if (name.equals ("BookingEventId"))
            {
                // parseInt throws NumberFormatException on null or non-numeric text such as "abc".
                current.setEventId (Integer.parseInt (value));
            }
            else if (name.equals ("BookingId"))
            {
                current.setBookingId (Integer.parseInt (value));
            }
            else if (name.equals ("BookingReference"))
            {
                current.setBookingReference (value);
            }
            else if (name.equals ("BookingConfirmedPrice"))
            {
                // A null price stays null; "9.5" becomes 9.5f.
                current.setConfirmedPrice (value == null ? null : Float.parseFloat (value));
            }
            else if (name.equals ("BookingConfirmedCurrency"))
            {
                current.setConfirmedCurrency (value);
            }
            else if (name.equals ("DateTimeReceived"))
            {
                current.setDateTimeReceived (event.getDateValue ());
            }
            else if (name.equals ("EventMessage"))
            {
                current.setEventMessage (value);
            }
            else if (name.equals ("EventType"))
            {
                // valueOf needs the exact constant name and throws IllegalArgumentException on
                // anything else.
                current.setEventType (BookingEvent.EventType.valueOf (value));
            }
            else if (name.equals ("JobNumber"))
            {
                current.setJobNumber (value);
            }
            else if (name.equalsIgnoreCase ("Status"))
            {
                // Matched ignoring case, so both Status and status set the status.
                current.setStatus (BookingDescription.BookingStatus.valueOf (value));
            }
            else if (name.equals ("StatusLabel"))
            {
                current.setStatusLabel (value);
            }
        }
    }

    public List<BookingEvent> getBookingEvents ()
    {
        return list;
    }

    /**
     * Replaces the whole backing list instead of adding to it.
     */
    public void setBookingEvents (List<BookingEvent> events)
    {
        list = events;
    }

    @Override
    protected BookingEvent getNewItem ()
    {
        return new BookingEvent ();
    }
}
