/*
 * Builds the quick-book menu, which lists favourites near a stored position followed by six fixed
 * navigation entries, and routes taps to the hosting activity. The position comes from setLatitude
 * and setLongitude or, after recreation, from the saved state written in onSaveInstanceState.
 * onCreateView fills the list only while it is empty, so the entries are built once per fragment
 * instance and reused when the view is recreated. A tapped Address goes to onAddressSelected; any
 * other entry goes to onQuickNavigationSelected with the position and the tapped row id.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.view.QuickBookAdapter;
import com.ralvirex.premium.view.QuickPickItem;

import java.util.ArrayList;
import java.util.List;

public class QuickPickFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private List<Object> list = new ArrayList<Object>();

	View rootView;
	private double latitude;
	private double longitude;
	
	/**
	 * Keys for the saved state here; NearbyPlacesFragment reads its arguments with the same keys.
	 */
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Bundle.getDouble yields 0.0 for a missing key, so latitude falls back to zero when
		// absent.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(LATITUDE)) {
				
			}
			latitude = savedInstanceState.getDouble(LATITUDE);
			if (savedInstanceState.containsKey(LONGITUDE)) {
				longitude = savedInstanceState.getDouble(LONGITUDE);
			}
		}
		
		
		// The favourites are looked up with the position known at first creation; later position
		// changes do not rebuild the list.
		if (list.size() == 0) {
			list.addAll(TaxiProApp.getSession().getFavouritesByLocation(latitude, longitude));
			list.add(new QuickPickItem(R.drawable.unknown, getString(R.string.nearby_places), getString(R.string.nearby_places_summary), 2131099682L));
			list.add(new QuickPickItem(R.drawable.ic_action_search, getString(R.string.find_address), getString(R.string.find_address_summary), 2131099677L));
			list.add(new QuickPickItem(R.drawable.ic_action_not_important, getString(R.string.recents_favourites), getString(R.string.recents_favourites_summary), 2131099678L));    
			list.add(new QuickPickItem(R.drawable.unknown, getString(R.string.points_of_interest), getString(R.string.points_of_interest_summary), 2131099679L));	            
			list.add(new QuickPickItem(R.drawable.previous_bookings, getString(R.string.previous_bookings), getString(R.string.previous_bookings_summary), 2131099680L));				   	            
	    	list.add(new QuickPickItem(R.drawable.ic_action_location_found, getString(R.string.current_location), getString(R.string.current_location_summary), 2131099681L));	    		
		}
			
		
		
		rootView = inflater.inflate(R.layout.fragment_quick_pick, null);
		QuickBookAdapter ba = new QuickBookAdapter(getActivity(), R.layout.list_item_quick_pick_navigation, R.layout.list_item_quick_pick_navigation, list);
		// The adapter receives the position's values at creation; calling the setters afterwards
		// does not reach it.
		ba.setLatitude(latitude);
		ba.setLongitude(longitude);
	    ListView lv = (ListView) rootView.findViewById(R.id.lstPickList);
	    lv.setAdapter(ba);
	    lv.setOnItemClickListener(this);	    
	    return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble(LATITUDE, latitude);
		outState.putDouble(LONGITUDE, longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Call before the view is created so the favourites lookup and the adapter use it.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		Object bd = listView.getAdapter().getItem(position);
		// Taps are dropped when the activity does not implement QuickPickActionHandler.
		if (getActivity() instanceof QuickPickActionHandler) {
			if (bd instanceof Address) {
				((QuickPickActionHandler) getActivity()).onAddressSelected((Address) bd);																		
			} else {
				((QuickPickActionHandler) getActivity()).onQuickNavigationSelected(latitude, longitude, id);
			}							
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
    	((TaxiPro) getActivity()).setPopupTitle(getString(R.string.quick) + " " + getString(R.string.book));
    }
	
	/**
	 * This class and NearbyPlacesFragment call onAddressSelected, PreviousBookingsFragment calls
	 * onBookingSelected, and onQuickNavigationSelected receives the position with the tapped row
	 * id.
	 */
	public interface QuickPickActionHandler {
		public void onQuickNavigationSelected(double latitude, double longitude, long id);						
		public void onAddressSelected(Address address);
		public void onBookingSelected(BookingDescription booking);
		public void onPOILevel1Selected(double latitude, double longitude, int pointOfInterestType);
		public void onPOILevel2Selected(double latitude, double longitude, String category);
		public void onShowOnMapClick(List<PointOfInterest> list);
	}
	
}
