/*
 * Shows points of interest near a given position, nearest first, and hands a tapped one to the
 * hosting activity. onCreateView shows a progress view, binds the adapter to the list field and,
 * when the arguments carry a latitude, asks the communicator for at most ten nearby markers. The
 * reply reaches listener, which hides the progress view and on success passes the reply to
 * handleResponse to refill and re-sort the list. The position kept in the fields is the one both
 * the adapter and the sort measure distance from.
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
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.DistanceComparator;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.requests.GetNearestMapMarkersRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.GetNearestMapMarktersResponse;
import com.ralvirex.premium.view.QuickBookAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class NearbyPlacesFragment extends Fragment implements AdapterView.OnItemClickListener {

	private View rootView;
	/**
	 * Backing list given to the adapter at creation; handleResponse refills this same object, so
	 * it must not be reassigned.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	private double latitude;
	private double longitude;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_quick_pick, null);
        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        
		ListView lv = (ListView) rootView.findViewById(R.id.lstPickList);			    	    		
		QuickBookAdapter adapter = new QuickBookAdapter(getActivity(), R.layout.list_item_address, R.layout.list_item_navigation, list);
    	adapter.setShowIcons(true);			    	    				    	    		
    	lv.setOnItemClickListener(this);
    	lv.setAdapter(adapter);
    	
    	// Without a LATITUDE argument no request is sent, so the progress view stays shown and the
    	// list stays empty.
    	if (getArguments().containsKey(QuickPickFragment.LATITUDE)) {
    		latitude = getArguments().getDouble(QuickPickFragment.LATITUDE);
    		longitude = getArguments().getDouble(QuickPickFragment.LONGITUDE);
	    	GetNearestMapMarkersRequest markersReq = new GetNearestMapMarkersRequest();
	    	adapter.setLatitude(latitude);
	    	adapter.setLongitude(longitude);
	    	markersReq.setLatitude(latitude);
	    	markersReq.setLongitude(longitude);
	    	markersReq.setMaximum(10);
	    	TaxiProApp.getCommunicator().makeRequest(markersReq, listener);
    	}
        return rootView;
	}
	
	
	private void handleResponse(GetNearestMapMarktersResponse response) {
		list.clear();
		
		// Sorting uses the same position the request was built from, so the order follows distance
		// from where the search was made.
		DistanceComparator comp = new DistanceComparator(latitude, longitude);
		Collections.sort(response.getMarkers(), comp);
		
		for (PointOfInterest poi : response.getMarkers()) {
			list.add(poi);
		}
		ListView lv = (ListView)rootView.findViewById(R.id.lstPickList);
		QuickBookAdapter qba = (QuickBookAdapter) lv.getAdapter();
		qba.notifyDataSetInvalidated();		
	}
	
	/**
	 * Hides the progress view on every reply, including null or failed ones; only a successful
	 * reply is cast and shown.
	 */
	Action<BaseResponse> listener = new Action<BaseResponse>() {
		@Override
		public void run(BaseResponse value) {
			TaxiPro.safeAction(hideProgress);
			if (value != null && value.isSuccess()) {
				handleResponse((GetNearestMapMarktersResponse) value);
			}
		}
	};
	
	private Runnable hideProgress = new Runnable() {

		@Override
		public void run() {
			rootView.findViewById(R.id.progress).setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// Items are cast to Address; if the activity is not a handler the tap is ignored.
		if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler) { 									
			((QuickPickFragment.QuickPickActionHandler) getActivity()).onAddressSelected((Address) listView.getAdapter().getItem(position));							
		}														
	}

	@Override
    public void onResume() {
		super.onResume();
    	((TaxiPro) getActivity()).setPopupTitle(getString(R.string.nearby_places));
    }
		
}
