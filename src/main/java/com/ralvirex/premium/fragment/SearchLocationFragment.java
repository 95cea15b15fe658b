/*
 * Searches addresses by typed text and lists them for picking. Arguments may carry a latitude and
 * longitude, which the adapter receives and each query sends; without them, both stay 0. Pressing
 * search on the keyboard sends a query through the app communicator, and the reply refills the
 * list behind the adapter. Tapping a row passes the chosen Address to the host activity if it
 * implements QuickPickActionHandler.
 */
package com.ralvirex.premium.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.fragment.QuickPickFragment.QuickPickActionHandler;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.requests.AddressListByQueryRequest;
import com.ralvirex.premium.taxipro.model.respsonses.AddressListByQueryResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.view.QuickBookAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationFragment extends Fragment implements OnItemClickListener, OnEditorActionListener {
	private View rootView;
	private double latitude, longitude;
	/**
	 * The adapter is built on this same list, so responseAction changes it in place and only
	 * notifies the adapter instead of setting a new one.
	 */
	private List<Object> list = new ArrayList<Object>();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_pick, null);
        
        // getArguments() must be non-null, since it is used without a check; LONGITUDE is read
        // only when LATITUDE is present.
        if (getArguments().containsKey("LATITUDE")) {
	        latitude = getArguments().getDouble("LATITUDE");
	        longitude = getArguments().getDouble("LONGITUDE");
        }
        
        ListView listView = (ListView)rootView.findViewById(R.id.lstPickList);
        QuickBookAdapter adapter = new QuickBookAdapter(getActivity(), R.layout.list_item_quick_pick_poi, R.layout.list_item_quick_pick_poi, list);
        adapter.setLatitude(latitude);
        adapter.setLongitude(longitude);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(View.inflate(getActivity(), R.layout.list_item_no_bookings, null));

        TextView txtSearch = ((TextView)rootView.findViewById(R.id.txtSearch));
        // The quick-pick layout is reused here, and this screen turns its search box on
        // explicitly.
        txtSearch.setVisibility(View.VISIBLE);
        txtSearch.setOnEditorActionListener(this);
        
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	((TaxiPro)getActivity()).setPopupTitle(getString(R.string.find_address));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	TextView txtSearch = (TextView)rootView.findViewById(R.id.txtSearch);
    	txtSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag 1 is InputMethodManager.SHOW_IMPLICIT. The focus request just before gives the
        // keyboard a view to type into.
        imm.showSoftInput(txtSearch, 1);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// A host that doesn't implement QuickPickActionHandler gets no callback, and the tap is
		// ignored.
		if (getActivity() instanceof QuickPickActionHandler) {
			((QuickPickActionHandler)getActivity()).onAddressSelected((Address)parent.getAdapter().getItem(position));
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int keyId, KeyEvent event) {
	    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Runs on every editor action, not only search, and getCurrentFocus() must be non-null
	    // here.
	    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	    // Only text exactly equal to "" is treated as blank, so a query of spaces is still sent.
	    if ((keyId == EditorInfo.IME_ACTION_SEARCH) && (!v.getText().toString().equals(""))) {
	    	//make request
	    	AddressListByQueryRequest addrQuery = new AddressListByQueryRequest();
	    	addrQuery.setQuery(v.getText().toString());
	    	addrQuery.setLatitude(latitude);
	    	addrQuery.setLongitude(longitude);
	    	addrQuery.setRadius(1000);
	    	//show loading
	    	rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	    	TaxiProApp.getCommunicator().makeRequest(addrQuery, responseAction);
	    }
	    // Returning false leaves the event unconsumed, so the text view's own handling still runs.
	    return false;
	}
	
	Action<BaseResponse> responseAction = new Action<BaseResponse>() {

		@Override
		public void run(BaseResponse value) {
			// The loading indicator is hidden on every reply, successful or not.
			rootView.findViewById(R.id.progress).setVisibility(View.GONE);
			if (value != null && value.isSuccess()) {
				AddressListByQueryResponse response = (AddressListByQueryResponse)value;
				// Cleared first, so a new search replaces the old results instead of adding to
				// them.
				list.clear();
				for (PointOfInterest addr : response.getAddresses())
				{
					// Each returned PointOfInterest is cast to Address, which onItemClick relies
					// on; any other subtype throws ClassCastException here.
					list.add((Address)addr);
				}
	        	
	        	QuickBookAdapter adapter = (QuickBookAdapter)((ListView)rootView.findViewById(R.id.lstPickList)).getAdapter();
	        	adapter.notifyDataSetInvalidated();
	    		// The no-results label appears only when the reply held zero addresses.
	    		rootView.findViewById(R.id.lblNoResults).setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
			} else {
				// A null reply, or one without a message, shows R.string.error_server.
				Toast.makeText(getActivity(), value != null && value.getMessage() != null ? value.getMessage().getDetails() : getString(R.string.error_server), Toast.LENGTH_LONG).show();
			}
			
		}
	};
}
