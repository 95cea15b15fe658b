/*
 * Lists past bookings with pickup and dropoff, alternating two row layouts by position, and lets
 * the user swap a booking's pickup and dropoff. A tap on either swap button slides the two address
 * labels past each other and spins the swap button. When the spin ends, the addresses are
 * exchanged on the booking object itself and the list is redrawn.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;

import java.util.List;

public class PreviousBookingsAdapter extends ArrayAdapter<BookingDescription> {

	public PreviousBookingsAdapter(Context context, int resource, List<BookingDescription> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		final BookingDescription booking = this.getItem(position);
		final int viewType = getItemViewType(position);
		
		// Even positions (type 0) use the alt layout and odd positions the plain one; a recycled
		// view already matches its type.
		if (v == null) {
			if (viewType == 0)
				v = View.inflate(getContext(), R.layout.list_item_previous_booking_alt, null);
			else
				v = View.inflate(getContext(), R.layout.list_item_previous_booking, null);
		}
		
		((TextView)v.findViewById(R.id.lblPickup)).setText(booking.getPickup().getUIDisplay());
		// Without a usable dropoff there is nothing to swap, so both swap buttons are made
		// invisible while still keeping their space.
		if (booking.getDropoff() != null && !booking.getDropoff().getAddressText().equals("")) {
			((TextView)v.findViewById(R.id.lblDropoff)).setText(booking.getDropoff().getUIDisplay());
			v.findViewById(R.id.btnSwap).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnSwapFake).setVisibility(View.VISIBLE);
		} else {
			((TextView)v.findViewById(R.id.lblDropoff)).setText(getContext().getString(R.string.as_directed));
			v.findViewById(R.id.btnSwap).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.btnSwapFake).setVisibility(View.INVISIBLE);
		}
		
		// The row view is captured so that the click handler animates this row's labels, not just
		// the tapped button.
		final View swapView = v;
		v.findViewById(R.id.btnSwap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				swapItems(swapView, position);
			}
		});

		v.findViewById(R.id.btnSwapFake).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				swapItems(swapView, position);
			}
		});
		
		return v;
	}
	
	@Override
	public int getItemViewType(int position) {
		// For example, position 3 gives type 1 and position 4 gives type 0.
		return position % 2;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	private void swapItems(View v, final int position) {
		Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.spin_180);
		Animation shiftDown = AnimationUtils.loadAnimation(getContext(), R.anim.shift_down);
		Animation shiftUp = AnimationUtils.loadAnimation(getContext(), R.anim.shift_up);
		
		shiftDown.setFillEnabled(true);
		shiftUp.setFillEnabled(true);
		
		rotate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			// The swap happens only when the spin ends, with the booking fetched again by position
			// at that moment. notifyDataSetChanged then rebinds the rows so the exchanged
			// addresses appear.
			public void onAnimationEnd(Animation animation) {
				BookingDescription item = getItem(position);
				Address dropoff = item.getDropoff();
				Address pickup = item.getPickup();
				item.setDropoff(pickup);
				item.setPickup(dropoff);
				notifyDataSetChanged();			
			}
		});
		
		v.findViewById(R.id.lblPickup).startAnimation(shiftDown);
		v.findViewById(R.id.lblDropoff).startAnimation(shiftUp);
		
		v.findViewById(R.id.btnSwap).startAnimation(rotate);
	}
}
