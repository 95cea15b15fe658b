/*
 * Lists first-level points of interest with their localised name and an icon. The icon is looked
 * up by a drawable name derived from the POI's image file name, and row ids are the POIs' own ids.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Level1POI;

import java.util.List;

public class POILevel1Adapter extends ArrayAdapter<Level1POI> {

	public POILevel1Adapter(Context context, int resource, List<Level1POI> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) v = View.inflate(getContext(), R.layout.list_item_quick_pick_poi, null);
		
		String name = getItem(position).getLocalisedName();
		
		((TextView)v.findViewById(android.R.id.title)).setText(name);
		
		// Set the image of the POI, derived from its image name
		
		String image = getItem(position).getImageName().replaceAll("[0-9]+-", "").replace('-', '_').replace(".png", "");
		
		// The image name loses every run of digits followed by a hyphen, its remaining hyphens
		// become underscores and .png is removed. For example, 12-fast-food.png becomes fast_food,
		// which is then looked up as a drawable.
		int imgResource = TaxiProApp.getResourceByName("drawable", image);
		
		// 0 means no such drawable; the icon and its padding are cleared, as in a new row.
		if (imgResource != 0) {
			((ImageView)v.findViewById(android.R.id.icon)).setImageResource(imgResource);
			// This is 4 dp in pixels; for example, a density of 2.0 gives 8 px, and the cast drops
			// any fraction.
			int padding = (int)(4 * getContext().getResources().getDisplayMetrics().density);
			v.findViewById(android.R.id.icon).setPadding(padding, padding, padding, padding);
		} else {
			((ImageView)v.findViewById(android.R.id.icon)).setImageDrawable(null);
			v.findViewById(android.R.id.icon).setPadding(0, 0, 0, 0);
		}
		
		return v;
	}
	
	public long getItemId(int position) {
		return this.getItem(position).getId();
	}
}
