/*
 * Renders each Address in a list as an icon plus two text lines, the first line and the address
 * body. When setUsePOIIcons(true) has been called, a PointOfInterest item shows its own details
 * icon. Every other item shows the unknown drawable, as does a point of interest whose icon
 * resource is 0.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;

import java.util.List;

/**
 * An adapter to display Address objects.
 */
public class BusinessAdapter extends ArrayAdapter <Address> {
	
	/**
	 * Off by default, so every row shows the unknown icon until setUsePOIIcons(true) is called.
	 */
	private boolean _usePOIIcons = false;
	
	public BusinessAdapter(Context context, int resource, int textViewResourceId, List<Address> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// convertView is not reused; a new list_item_address view is inflated on every call.
		v = View.inflate(getContext(), R.layout.list_item_address, null);			

		Address addr = this.getItem(position);
		
		ImageView image = ((ImageView)v.findViewById(R.id.icon)); 
		
		String line1 = addr.getFirstLine();
		
		if (this.getItem(position) instanceof PointOfInterest && _usePOIIcons) {
			PointOfInterest poi = (PointOfInterest)addr;
			
			int resId = poi.getDetailsIconResource();
			
			// A resource id of 0 means the point of interest has no icon, so it gets the same
			// fallback as a plain address.
			if (resId == 0) { 
				resId = R.drawable.unknown;
			}
			
			image.setImageResource(resId);
		} else {
			image.setImageResource(R.drawable.unknown);
		}
		
		((TextView)v.findViewById(R.id.txtAddressLine1)).setText(line1);
		((TextView)v.findViewById(R.id.txtAddressLine2)).setText(addr.getAddressBody());
		
		return v;
	}
	
	public boolean usePOIIcons() { return _usePOIIcons; }
	public void setUsePOIIcons(boolean usePOIIcons) { _usePOIIcons = usePOIIcons; }
}
