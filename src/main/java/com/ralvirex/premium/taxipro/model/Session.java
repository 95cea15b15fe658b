/*
 * Keeps the signed-in user's in-memory state: login, profile, the booking being built, recent
 * bookings and saved favourite places. The favourite helpers build new lists, deduplicated with
 * equals or sorted by distance from a given point, and never reorder FAVOURITES itself. clear
 * returns every field to the freshly constructed state, in which BOOKING is a new non-null
 * Booking.
 */
package com.ralvirex.premium.taxipro.model;

import com.ralvirex.premium.taxipro.model.entities.Booking;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.DistanceComparator;
import com.ralvirex.premium.taxipro.model.entities.Login;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.entities.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	public Login LOGIN = null;
	public Profile PROFILE = null;
	public Booking BOOKING = null;
	public boolean AUTO_TRACK_LATEST;
	public List<BookingDescription> LATEST_BOOKINGS = null;
	
	public List<PointOfInterest> FAVOURITES;
	
	public BookingDescription LATEST_BOOKING = null;
	

	public List<PointOfInterest> getUniqueFavourites() {
		ArrayList<PointOfInterest> returner = new ArrayList<PointOfInterest>();
		if (FAVOURITES != null){
			for(PointOfInterest p : FAVOURITES){
				// contains makes this quadratic in list size; the first occurrence of each
				// duplicate is kept and input order is preserved.
				if(!returner.contains(p))
					returner.add(p);
			}
			return returner;
		} else
			return returner;
	}
	
	public List<PointOfInterest> getFavouritesByLocation(double lat, double lon) {
		final DistanceComparator comp = new DistanceComparator(lat, lon);
		List<PointOfInterest> temp = getUniqueFavourites();
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();
		// Sorting the fresh copy leaves FAVOURITES unchanged; then at most three are taken, so
		// five favourites yield the three nearest, and one favourite yields a one-element list.
		Collections.sort(temp, comp);
		for(int i=0;i<temp.size() && i<3;i++){
			result.add(temp.get(i));
		} 
		return result;
	}


	public List<PointOfInterest> getAllFavouritesByLocation(double lat, double lon) {
		final DistanceComparator comp = new DistanceComparator(lat, lon);
		// Unlike getFavouritesByLocation, duplicates are kept and there is no limit; with
		// FAVOURITES null the result is an empty list.
		List<PointOfInterest> temp = new ArrayList<PointOfInterest>();
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();
		
		if(FAVOURITES != null){
			for (PointOfInterest poi : FAVOURITES) {
				temp.add(poi);
			}
			
			Collections.sort(temp, comp);
		}
		for(int i=0;i<temp.size();i++){
			result.add(temp.get(i));
		}
		return result;
	}
	
	
	
	public Session() {
		BOOKING = new Booking();
	}
	
	public boolean getAnyBookingActive() {
		if (LATEST_BOOKINGS != null){
			if(LATEST_BOOKINGS.size()>0) {
				for(BookingDescription b : LATEST_BOOKINGS) {
					// Bookings with a null status are skipped; the first booking in any of the six
					// states listed below makes the result true, and every other state falls
					// through the switch.
					if (b.getStatus() != null) {
						// get the status of the bookings
						BookingDescription.BookingStatus status = b.getStatus();
			            switch(status){
        					case CONFIRMED:
        					case BOOKEDACTIVE:
        					case NOFARE:
        					case DISPATCHED:
        					case VEHICLEARRIVED:
        					case PASSENGERONBOARD:
        						return true;
                        }
					}
				}
				return false;			
			} else
				return false;
		} else 
			return false;
	}

	public void clear() {
		LOGIN = null;
		PROFILE = null;
		// BOOKING is replaced rather than nulled, matching the constructor, so code reading
		// BOOKING after clear still gets an object.
		BOOKING = new Booking();
		LATEST_BOOKING = null;
		LATEST_BOOKINGS = null;
		FAVOURITES = null;
		AUTO_TRACK_LATEST = false;
	}

}
