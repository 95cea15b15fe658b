/*
 * Lets the user refine a chosen address by typing a house number or business name, or by picking a
 * nearby business from a list fetched from the server. selectedAddress is shared state:
 * setSelectedAddress stores it and fills the labels, onCreateView requests businesses around it,
 * and afterTextChanged rewrites its text fields in place with the typed number. Both a list tap
 * and each text edit pass the address to the AddressSelectedListener. The address must be set
 * before onCreateView, because loading businesses reads it.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.requests.BusinessListRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BusinessListResponse;
import com.ralvirex.premium.view.BusinessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RefineAddressFragment extends Fragment implements PopupProvider, AdapterView.OnItemClickListener, TextWatcher {
		 
	public static String ADDRESS_NUMBER ="HOUSE_NUMBER";
	public static String ADDRESS_KEY1 = "ADDRESS_LINE_1";
	public static String ADDRESS_KEY2 = "ADDRESS_LINE_2";
	public static String LONGITUDE_KEY= "LONGITUDE";
	public static String LATITUDE_KEY = "LATITUDE";
	public static String ADDRESS_ID_KEY = "ADDRESS_ID";
	public static String ADDRESS_STREET_NAME = "ADDRESS_STREET_NAME";
	
	

	
	private Address selectedAddress;
	
	private View rootView = null;
	private AddressSelectedListener addressSelectedListener = null;
	/**
	 * Businesses shown in the list; handleResponse refills this object and notifies the adapter
	 * built over it.
	 */
	private final ArrayList<Address> poi = new ArrayList<Address>();
    
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_refine_address, null);
		// Runs before the text watcher is attached, so filling the field here does not trigger
		// afterTextChanged.
		updateAddress();
		
		((TaxiPro) getActivity()).setPopupTitle(((TaxiPro) getActivity()).isPickupMode() ? getString(R.string.refine_pickup) : getString(R.string.refine_dropoff));
		
       		
		BusinessAdapter ba = new BusinessAdapter(getActivity(), R.layout.list_item_address, R.layout.list_item_address, poi);
        ba.setNotifyOnChange(true);
        ListView lstBusinesses = (ListView)rootView.findViewById(R.id.lstBusinesses);
        lstBusinesses.setOnItemClickListener(this);
        lstBusinesses.setAdapter(ba);
        loadLocalBusinesses();
        EditText txtNumber = (EditText)rootView.findViewById(R.id.txtHouseNoOrBusinessName);
        txtNumber.addTextChangedListener(this);
		return rootView;
	}
	
	private void updateAddress() {
		// Does nothing until both the view and an address exist; onCreateView calls it again so an
		// address set earlier is shown.
		if (rootView != null && selectedAddress != null) {
		String houseNo = selectedAddress.getHouseNumberOrBusinessName();
		String address1 = selectedAddress.getStreetName();
		String address2 = selectedAddress.getAddressBody();
		
		((TextView)rootView.findViewById(R.id.lblAddress1)).setText(address1);
		((TextView)rootView.findViewById(R.id.lblAddress2)).setText(address2);
		
		// A null or empty number clears the field. Once the watcher is attached, this setText also
		// reaches afterTextChanged, which reports the address to the listener before onItemClick
		// does.
		if (houseNo != null && !houseNo.equals(""))
			((TextView) rootView.findViewById(R.id.txtHouseNoOrBusinessName)).setText(houseNo);
		else
			((TextView) rootView.findViewById(R.id.txtHouseNoOrBusinessName)).setText("");
		}
    }
	
	@Override
	public int getResultType() {
		return R.layout.fragment_refine_address;
	}

	public String getHouseOrBusinessName() {
		return ((TextView) rootView.findViewById(R.id.txtHouseNoOrBusinessName)).getText().toString();
	}
	
	/**
	 * True when the field holds any non-whitespace text; reads the view, so call only after
	 * onCreateView.
	 */
	public boolean isValidAddress() {		
		String number = getHouseOrBusinessName();
		return number != null && !number.trim().equals("");
	}
		
	public void setOnAddressSelected(AddressSelectedListener listener) {
		addressSelectedListener = listener;
	}
	
	/**
	 * Needs selectedAddress set; the request carries its position, its address id as street id and
	 * its street name, and the reply goes to handleResponse.
	 */
	public void loadLocalBusinesses() {
			BusinessListRequest request = new BusinessListRequest();
										
			request.setLatitude(selectedAddress.getLatitude());
			request.setLongitude(selectedAddress.getLongitude());
			request.setStreetId(selectedAddress.getAddressId());		
			request.setStreetName(selectedAddress.getStreetName());		
			
			TaxiProApp.getCommunicator().makeRequest(request, handleResponse);
	}
	
	
	private Runnable hideProgress = new Runnable() {

		@Override
		public void run() {
			rootView.findViewById(R.id.progress).setVisibility(View.GONE);
		}
	};
	
	private Action<BaseResponse> handleResponse = new Action<BaseResponse>() {

		@Override
		public void run(BaseResponse value) {
			// Progress is hidden, the old businesses are dropped and the adapter is notified on
			// every reply. Only a successful reply refills the list.
			TaxiPro.safeAction(hideProgress);			
			poi.clear();
			
			if (value != null && value.isSuccess()) {
				BusinessListResponse res = (BusinessListResponse) value;
				List<Address> addresses = res.getBusinesses();
				for (Address a : addresses) {
					poi.add(a);
				}
			}
			ListView lstBusinesses = (ListView) rootView.findViewById(R.id.lstBusinesses);
			BusinessAdapter ba = (BusinessAdapter)lstBusinesses.getAdapter(); 
			ba.notifyDataSetChanged();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
		// The tapped business replaces the selected address, updating the labels and the number
		// field before the listener is told.
		setSelectedAddress((Address) view.getAdapter().getItem(position));
		
		if (addressSelectedListener != null) {
			addressSelectedListener.onAddressSelected(selectedAddress);
		}
	}
	
	public interface AddressSelectedListener {
		public void onAddressSelected(Address address);
	}

	public Address getSelectedAddress() {
		return selectedAddress;
	}

	public void setSelectedAddress(Address selectedAddress) {
		this.selectedAddress = selectedAddress;
		updateAddress();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
			
		// The trimmed text is used for the empty check and the substitution, and is what gets
		// stored as the house number.
		String houseNumber = s.toString().trim(); 
		
		// The number stored before this edit, used to find the text to replace.
		String currentNumber = selectedAddress.getHouseNumberOrBusinessName();		
		String currentAddrText = selectedAddress.getAddressText();
		// Drops a leading number range with its space, so 10-12 High St becomes High St before the
		// new number is applied.
		String currentFull = selectedAddress.getFullStreetName().replaceAll("^\\d+-\\d+\\s","");
		
		if (!houseNumber.equals("")) {
			// If there is an old number, its first occurrence is replaced: old "5", new "7"
			// turns "5 High St, N5" into "7 High St, N5". If there is none, the new number is prefixed.
			selectedAddress.setAddressText(currentNumber != null && !currentNumber.equals("") ? currentAddrText.replaceFirst(Pattern.quote(currentNumber), Matcher.quoteReplacement(houseNumber)) : String.format("%s %s", houseNumber, currentAddrText));
			selectedAddress.setFullStreetName(currentNumber != null && !currentNumber.equals("") ? currentFull.replaceFirst(Pattern.quote(currentNumber), Matcher.quoteReplacement(houseNumber)) : String.format("%s %s", houseNumber, currentFull));
			selectedAddress.setHouseNumberOrBusinessName(houseNumber);								
			selectedAddress.setValidAddress(true);
		} else {
			// An empty field marks the address invalid but leaves the address text and street name
			// unchanged.
			selectedAddress.setHouseNumberOrBusinessName("");
			selectedAddress.setValidAddress(false);
		}
		
		// Every edit, empty or not, is reported to the listener.
		if (addressSelectedListener != null) {
			addressSelectedListener.onAddressSelected(selectedAddress);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
    public void onResume() {
		super.onResume();
    	((TaxiPro) getActivity()).setPopupTitle(((TaxiPro) getActivity()).isPickupMode() ? getString(R.string.refine_pickup) : getString(R.string.refine_dropoff));
    }
}
