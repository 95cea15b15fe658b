/*
 * Lists second-level points of interest in the same quick-pick row layout as the first level. The
 * icon comes from each POI's image resource id and the title from its localised name. Rows are
 * recycled, so the icon is set or cleared on every bind.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.Level2POI;

import java.util.List;

public class POILevel2Adapter extends ArrayAdapter<Level2POI> {

	public POILevel2Adapter(Context context, int resource, List<Level2POI> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Level2POI item = getItem(position);
		if (v == null) v = View.inflate(getContext(), R.layout.list_item_quick_pick_poi, null);

		// Only a positive value is treated as a drawable id.
		int iconResource = item.getImageResource();

		// Otherwise the icon is cleared, so a recycled row does not keep the last one.
		if (iconResource > 0) {
			((ImageView)v.findViewById(android.R.id.icon)).setImageResource(iconResource);
		} else {
			((ImageView)v.findViewById(android.R.id.icon)).setImageDrawable(null);
		}

		((TextView)v.findViewById(android.R.id.title)).setText(item.getLocalisedName());
		
		return v;
	}
}
