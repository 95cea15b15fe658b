/*
 * Shows a chosen map point: its icon and text, a distance label, and buttons to use it as pickup
 * or destination or to save it as a favourite. The caller sets the marker, the mode and,
 * optionally, another location before showing the dialog. pickupMode picks the wording of both the
 * distance label and the main button. Set-pickup closes the dialog and hands the point to the
 * TaxiPro activity's onSetPOI, while the favourite button opens SaveFavouriteFragment for the same
 * point.
 */
package com.ralvirex.premium.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.entities.POIMarker;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.google.android.gms.maps.model.LatLng;

public class SelectPOIFragment extends DialogFragment implements OnClickListener {
    private View rootView;
    private POIMarker poiMarker;
    private boolean pickupMode;
    /**
     * The point to measure from; when it is null, the label shows only the wording without a
     * number.
     */
    LatLng otherLocation;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
        // A copy the system recreates (after a rotation) has no marker, as the map's markers
        // went with the old screen, so it closes.
        if (poiMarker == null) {
        	// Turning off dialog mode first means no dialog window is built around the null view
        	// returned below.
        	setShowsDialog(false);
        	dismiss();
        	return null;
        }
        rootView = inflater.inflate(R.layout.fragment_booking_poi, null);
		String distance = pickupMode ? 
				getString(R.string.away_from_you) : getString(R.string.away_from_pickup);
		
		//display location details
		TextView poiDetails = (TextView)rootView.findViewById(R.id.lblPOIDetails);
		poiDetails.setCompoundDrawablesWithIntrinsicBounds(poiMarker.getPOI().getMapIconResource(), 0, 0, 0);
		poiDetails.setText(this.poiMarker.getPOI().getUIDisplay());
		
		if (otherLocation != null) {
	        float[] results = new float[1];
	        // distanceBetween writes metres into results[0], and dividing by 1000 gives
	        // kilometres: 2,500 m becomes 2.5 before toDistance formats it and the mode wording is
	        // appended.
	        Location.distanceBetween(otherLocation.latitude, otherLocation.longitude, this.poiMarker.getPOI().getLatitude(),
							        	this.poiMarker.getPOI().getLongitude(), results);
			distance = Extensions.toDistance(results[0] / 1000) + " " + distance;
		}
		
		//display distance label:
		((TextView)rootView.findViewById(R.id.lblDistance)).setText(distance);
		
		((TextView)rootView.findViewById(R.id.btnSetPickup)).setText(getString(pickupMode ?
						R.string.set_as_pickup : R.string.set_as_destination));
		rootView.findViewById(R.id.btnSetPickup).setOnClickListener(this);
		rootView.findViewById(R.id.btnSetFavourite).setOnClickListener(this);
		
        return rootView;
    }

	public POIMarker getPoiMarker() {
		return poiMarker;
	}

	public void setPoiMarker(POIMarker poiMarker) {
		this.poiMarker = poiMarker;
	}

	public boolean isPickupMode() {
		return pickupMode;
	}

	public void setPickupMode(boolean pickupMode) {
		this.pickupMode = pickupMode;
	}

	public LatLng getOtherLocation() {
		return otherLocation;
	}

	public void setOtherLocation(LatLng otherLocation) {
		this.otherLocation = otherLocation;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnSetPickup:
				btnSetPickup_Click();
				break;
				
			case R.id.btnSetFavourite:
				btnFavourites_Click();
				break;
		}
		
	}
	
	private void btnFavourites_Click() {
		SaveFavouriteFragment dlg = new SaveFavouriteFragment();
		dlg.setPoi(this.poiMarker.getPOI());
		// Opened as a second dialog while this one stays open beneath it.
		dlg.show(getFragmentManager(), "dlg2");
	}

	private void btnSetPickup_Click() {
		// dismiss() only commits a removal that runs later, so getActivity() still returns the
		// host on the next line.
		dismiss();
		((TaxiPro)getActivity()).onSetPOI(this.poiMarker.getPOI());
	}
}
