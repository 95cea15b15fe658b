/*
 * Lists the session's latest bookings and hands a tapped booking to the hosting activity through
 * QuickPickActionHandler.onBookingSelected. The list is rebuilt from the session each time the
 * view is created, and a no-results label shows when it is empty.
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
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.view.PreviousBookingsAdapter;

import java.util.ArrayList;
import java.util.List;

public class PreviousBookingsFragment extends Fragment implements AdapterView.OnItemClickListener{

	private final List<BookingDescription> list = new ArrayList<BookingDescription>();
	
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_quick_pick, null);
        // Cleared first so recreating the view does not append the bookings a second time; a null
        // session list leaves it empty and shows lblNoResults.
        list.clear();
        if (TaxiProApp.getSession().LATEST_BOOKINGS != null) {
        	list.addAll(TaxiProApp.getSession().LATEST_BOOKINGS);
        }
        
        PreviousBookingsAdapter ba = new PreviousBookingsAdapter(getActivity(), R.layout.list_item_previous_booking ,list);
        ListView lv = (ListView) rootView.findViewById(R.id.lstPickList);
        lv.setEmptyView(rootView.findViewById(R.id.lblNoResults));
        lv.setAdapter(ba);
        lv.setOnItemClickListener(this);
        return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		BookingDescription bd = (BookingDescription) listView.getAdapter().getItem(position);
		// The booking is read before the check, but nothing happens unless the activity implements
		// the handler.
		if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler) { 									
			((QuickPickFragment.QuickPickActionHandler) getActivity()).onBookingSelected(bd);							
		}
	}
	
	@Override
    public void onResume() {
		// Assumes the hosting activity is a TaxiPro; any other activity fails the cast.
		super.onResume();
    	((TaxiPro) getActivity()).setPopupTitle(getString(R.string.previous_bookings));
    }
}
