/*
 * Lists the places of one server POI type near a given position. The view first binds an empty
 * shared list to a QuickBookAdapter and sends a MapMarkersRequest for that single type. The reply
 * sorts the markers with a DistanceComparator built from the position and then fills the list. A
 * tapped row goes to the host as an Address, and the map button sends every loaded row as a
 * PointOfInterest. The title found by DAL for the type becomes the popup title on resume.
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
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.DistanceComparator;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.requests.MapMarkersRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.MapMarkersResponse;
import com.ralvirex.premium.view.QuickBookAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Level3POIFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private double latitude, longitude;
	private String name, title;
	private View rootView;
	/**
	 * The adapter reads this same list object, so replies change it in place and then notify. Rows
	 * are cast to Address in onItemClick and to PointOfInterest in onClick.
	 */
	private List<Object> list = new ArrayList<Object>(); 
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = View.inflate (getActivity(), R.layout.fragment_quick_pick, null);
		
		// The spinner stays up until the reply listener runs hideProgress, which it does for
		// success and failure alike.
		rootView.findViewById (R.id.progress).setVisibility (View.VISIBLE);
		
		rootView.findViewById (R.id.btnShowOnMap).setVisibility (View.VISIBLE);
		rootView.findViewById (R.id.btnShowOnMap).setOnClickListener (this);
									
		ListView lv = (ListView) rootView.findViewById (R.id.lstPickList);
		QuickBookAdapter adapter = new QuickBookAdapter(getActivity(), R.layout.list_item_address, R.layout.list_item_navigation, list);
		adapter.setShowIcons( true );
		// lblNoResults shows whenever the list is empty: before the reply arrives, after a failed
		// reply, or after a reply with no markers.
		lv.setEmptyView (rootView.findViewById (R.id.lblNoResults));
		lv.setOnItemClickListener (this);
		lv.setAdapter (adapter);
		
		// Without LATITUDE no request is sent.
		if (getArguments().containsKey ("LATITUDE"))
		{			
			latitude = getArguments().getDouble ("LATITUDE");
			longitude = getArguments().getDouble ("LONGITUDE");
			
			name = getArguments().getString ("POI_NAME");
			// The request uses the raw POI_NAME, while the title shown in onResume is its DAL
			// lookup.
			title = DAL.getPOILevel3TitleByServerName(name);
			
			MapMarkersRequest markersReq = new MapMarkersRequest();
			// The adapter gets the same origin as the request.
			adapter.setLatitude( latitude );
			adapter.setLongitude( longitude );
			markersReq.setLatitude (latitude);
			markersReq.setLongitude( longitude );
			markersReq.setVersion( TaxiProApp.getAppVersionName() );
			// The request asks for exactly one type, the POI_NAME.
			ArrayList<String> types = new ArrayList<String>();
			types.add(name);
			markersReq.setTypes(types);
			
			TaxiProApp.getCommunicator().makeRequest( markersReq, listener);
		}

		return rootView;
	}
	
	/**
	 * The communicator calls this when the reply arrives. A null or unsuccessful reply leaves the
	 * list as it was, which is empty on first load.
	 */
	Action<BaseResponse> listener = new Action<BaseResponse>()
    {
        @Override
        public void run(final BaseResponse value)
        {
            // The view change is passed through TaxiPro.safeAction rather than made directly here.
            TaxiPro.safeAction( hideProgress );
            
            if( value != null && value.isSuccess() )
            {
                handleResponse( (MapMarkersResponse) value);
            }
            
            final ListView lv = (ListView) rootView.findViewById( R.id.lstPickList );
            final QuickBookAdapter adapter = (QuickBookAdapter) lv.getAdapter();
            adapter.notifyDataSetInvalidated();
        }
    };
    
    private Runnable hideProgress = new Runnable() {
        @Override
        public void run()
        {
            rootView.findViewById (R.id.progress).setVisibility (View.GONE);
        }
    };
    
	private void handleResponse( MapMarkersResponse response )
	{
	    // Clearing first makes a repeated reply replace the rows rather than append to them.
	    list.clear();
	    
        DistanceComparator comp = new DistanceComparator( latitude, longitude );
        // This sorts the response's own marker list in place before the rows are copied.
        Collections.sort( response.getMarkers(), comp );
        
	 	list.addAll (response.getMarkers());
        final ListView lv = (ListView) rootView.findViewById( R.id.lstPickList );
        QuickBookAdapter adapter = (QuickBookAdapter) lv.getAdapter();	        
        adapter.notifyDataSetInvalidated();    			        
	}

	@Override
	public void onItemClick (AdapterView<?> listView, View view, int position, long id)
	{
		// Each row must be an Address for this cast to hold.
		if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler)
		{
			((QuickPickFragment.QuickPickActionHandler) getActivity()).onAddressSelected (((Address) listView.getAdapter().getItem (position)));
		}
	}

	@Override
	public void onClick (View v)
	{
		if (v.getId() == R.id.btnShowOnMap)
		{
			// Each row is cast to PointOfInterest. With nothing loaded, the host gets an empty
			// list.
			ArrayList<PointOfInterest> poi = new ArrayList<PointOfInterest>();
			for (Object obj : list) {
				poi.add((PointOfInterest)obj);
			}
			if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler)
			{
				((QuickPickFragment.QuickPickActionHandler) getActivity()).onShowOnMapClick(poi);
			}
		}		
	}
	
	@Override
	public void onResume()
	{
		// title is null when LATITUDE was absent.
		super.onResume();
		((TaxiPro)getActivity()).setPopupTitle (title);
	}
}
