/*
 * Shows the second-level points of interest under the first-level one whose id arrives as the
 * POI_ID argument, with the rows loaded from DAL into a POILevel2Adapter. A tap sends the
 * coordinates from the arguments and the row's server POI name to the host activity, but only if
 * the host implements QuickPickFragment.QuickPickActionHandler. On resume the popup title is set
 * to the first-level name.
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
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.entities.Level2POI;
import com.ralvirex.premium.view.POILevel2Adapter;

public class Level2POIFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private int poiId; 
	private double latitude, longitude;
	private String name;
	private View rootView = null;
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate (R.layout.fragment_quick_pick, null);
		
		ListView lv = (ListView) rootView.findViewById (R.id.lstPickList);
		lv.setOnItemClickListener (this);
		
		// Without POI_ID the list gets no adapter, so there are no rows to tap and name stays
		// null.
		if (getArguments().containsKey ("POI_ID"))				
		{			
			poiId = getArguments().getInt ("POI_ID");
			name = DAL.getLevel1POIName (poiId);
			
			// The coordinates are not used here and pass unchanged to the host on a tap.
			// Bundle.getDouble gives 0.0 for a missing key.
			latitude = getArguments().getDouble ("LATITUDE");
			longitude = getArguments().getDouble ("LONGITUDE");	
			
			POILevel2Adapter adapter = new POILevel2Adapter (getActivity(), R.layout.list_item_quick_pick_poi, DAL.getLevel2POIs (poiId));
			lv.setAdapter (adapter);
		}

		return rootView;
	}

	@Override
	public void onItemClick (AdapterView<?> listView, View view, int position, long id)
	{
		Level2POI item = (Level2POI) listView.getAdapter().getItem (position);		
		if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler)
		{
			((QuickPickFragment.QuickPickActionHandler) getActivity()).onPOILevel2Selected (latitude, longitude, item.getServerPOIName());
		}
		
	}
	
	@Override
	public void onResume()
	{
		// The host must be a TaxiPro for this cast to hold.
		super.onResume();
		((TaxiPro)getActivity()).setPopupTitle (name);
	}
	
}
