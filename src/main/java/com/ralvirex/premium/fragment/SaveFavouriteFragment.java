/*
 * Lets the user name a place and save it as a favourite. setPoi must run before the view is
 * created, because onCreateView reads the place to prefill the name field. Saving sends the place
 * and the name through the app communicator. On success the dialog closes, the place takes the
 * returned favourite id, and it joins the session's FAVOURITES list unless an entry with that id
 * is already there.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.requests.SaveFavouriteRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SaveFavouriteResponse;

public class SaveFavouriteFragment extends DialogFragment implements OnClickListener {

	private PointOfInterest poi;
	private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_favourite_name, null);
        ((TextView)rootView.findViewById(R.id.txtFavouriteName)).setText(poi.getHouseNumberOrBusinessName());
        rootView.findViewById(R.id.btnSaveFavourite).setOnClickListener(this);
        return rootView;
    }

	
	@Override
	public void onClick(View v) {
		// Only btnSaveFavourite is wired, so every click here is a save.
		final ProgressDialog dlg = new ProgressDialog(getActivity());
		SaveFavouriteRequest request = new SaveFavouriteRequest();
		request.setAddress(this.poi);
		request.setFavouriteName(((TextView)rootView.findViewById(R.id.txtFavouriteName)).getText().toString());
		dlg.show();
		TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
			@Override
			public void run(BaseResponse value) {
				dlg.dismiss();
				if (value != null && value.isSuccess()) {
					SaveFavouriteFragment.this.dismiss();
					// The id arrives as a number and is stored as a string, so the lookup below
					// compares strings: id 17 becomes "17".
					SaveFavouriteFragment.this.poi.setFavouriteId(String.valueOf(((SaveFavouriteResponse)value).getFavouriteId()));
					boolean exists = false;
					
					// If doesn't already exist, add to drawer list
					for (PointOfInterest p : TaxiProApp.getSession().FAVOURITES) {
						// Matching by id keeps a repeated save from listing the place twice. Each
						// stored favourite needs a non-null id, because equals is called on it.
						if (p.getFavouriteId().equals(SaveFavouriteFragment.this.poi.getFavouriteId()))
							{ exists = true; break; }
					}
					if (!exists) {
						TaxiProApp.getSession().FAVOURITES.add(SaveFavouriteFragment.this.poi);
					}
				}
				else if (value != null && value.getMessage() != null) {
					Toast.makeText(getActivity(), value.getMessage().getDetails(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}


	public PointOfInterest getPoi() {
		return poi;
	}


	public void setPoi(PointOfInterest poi) {
		this.poi = poi;
	}
	
}
