package com.ralvirex.premium.taxipro.model.entities;

import java.util.Comparator;

/**
 * Orders BookingDescription items latest booking date first. It compares Objects so that it can
 * also sort the bookings list of MyBookingsFragment, which holds only bookings while it is sorted.
 */
public class BookingComparator implements Comparator<Object> {

    @Override
    public int compare(Object lhs, Object rhs) {
        return ((BookingDescription) rhs).getBookingDate()
                .compareTo(((BookingDescription) lhs).getBookingDate());
    }
}
