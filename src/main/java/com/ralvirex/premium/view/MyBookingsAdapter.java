/*
 * Shows a mixed list of bookings and footer rows. getItemViewType sorts items into three kinds:
 * BookingDescription rows (0), a show-more footer (1) and a progress footer (2). getView inflates
 * the matching layout only when no recycled view is passed in, relying on the list to hand back a
 * view of the same type. Booking rows get addresses, cost, status, date, a four-step status strip
 * and status-dependent action buttons, with taps passed to the BookingActionListener. Footer rows
 * are returned as inflated, with no data bound.
 */
package com.ralvirex.premium.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MyBookingsAdapter extends ArrayAdapter<Object> {
	
	private int expandedRow = -1;
	
	/**
	 * Stays null until setBookingActionListener is called; while it is null, button taps do
	 * nothing.
	 */
	private BookingActionListener bookingActionListener = null;
	
	public MyBookingsAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
	}
	
	/**
	 * Marker item placed in the list; its progress flag chooses the progress layout instead of the
	 * show-more layout.
	 */
	public static class FooterRow {
		private boolean progress = false;
		
		public boolean isProgress() {
			return progress;
		}
		
		public void setProgress(boolean value) {
			this.progress = value;
		}
	}
	
	public static interface BookingActionListener {
		void onCancelClick(int position, BookingDescription description);
		void onRateClick(int position, BookingDescription description);
		void onViewClick(int position, BookingDescription description);
		void onTrackClick(int position, BookingDescription description);
	}
	
	/**
	 * Any item that is not a FooterRow counts as a booking (type 0), and getView then casts it to
	 * BookingDescription.
	 */
	public int getItemViewType(int position) {
		Object o = getItem(position);
		if (o instanceof FooterRow) {
			if (((FooterRow)o).isProgress()) return 2;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Matches the three values getItemViewType returns, 0 to 2, so the list keeps a separate
	 * recycle pool for each type.
	 */
	public int getViewTypeCount() {
		return 3;
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rootView = convertView;
		
		int viewType = getItemViewType(position);
		
		// A recycled convertView already has the layout for this type, so only a null one is
		// inflated.
		if (rootView == null) {
			if (viewType == 0) {
				rootView = View.inflate(getContext(), R.layout.list_item_booking_detail, null);
			} else if (viewType == 1) {
				rootView = View.inflate(getContext(), R.layout.list_item_show_more, null);
			} else {
				rootView = View.inflate(getContext(), R.layout.list_item_progress, null);
			}
		}
		
		if (viewType == 0) {
			final BookingDescription item = (BookingDescription)this.getItem(position);
			
			((TextView)rootView.findViewById(R.id.lblPickup)).setText(item.getPickup().getUIDisplay());
			// A missing dropoff, or one with empty address text, shows the as-directed string
			// instead.
			if (item.getDropoff() != null && !item.getDropoff().getAddressText().equals("")) {
				((TextView)rootView.findViewById(R.id.lblDropoff)).setText(item.getDropoff().getUIDisplay());
			} else {
				((TextView)rootView.findViewById(R.id.lblDropoff)).setText(getContext().getString(R.string.as_directed));
			}
			
			// costingMethod is the trailing label of the cost text. For example, currency GBP with
			// a price of 12.5 prints GBP 12.50 followed by the label. A completed booking with a
			// confirmed price shows that price, otherwise the quoted price is shown.
			String costingMethod;
			
			// Completed bookings are labelled final whatever their pricing method; otherwise fixed
			// pricing is labelled fixed and every other method estimated.
			if (item.getStatus() == BookingDescription.BookingStatus.COMPLETED) {
				costingMethod = this.getContext().getString(R.string.final_brackets);
			} else if (item.getPricingMethod().equals("fixed")) {
				costingMethod = this.getContext().getString(R.string.fixed_brackets);
			} else {
				costingMethod = this.getContext().getString(R.string.estimated_brackets);
			}
			
			((TextView)rootView.findViewById(R.id.lblCost)).setText(String.format("%s %.2f %s", item.getCurrency(),
					item.getStatus() == BookingDescription.BookingStatus.COMPLETED && item.getConfirmedPrice() != null? 
							item.getConfirmedPrice() : item.getPrice(), costingMethod));
			
			((TextView)rootView.findViewById(R.id.lblStatusDescription)).setText(
					String.format("%s %s", this.getContext().getString(R.string.status), item.getStatusLabel().toLowerCase(Locale.UK)));
		
			// The status label above is lowercased with a fixed UK locale, so its casing does not
			// vary with the device. This pattern gives a two-digit day, a short month name in the
			// default locale, a four-digit year and 24-hour time.
			SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm");
			
			((TextView)rootView.findViewById(R.id.lblBookingDate)).setText(fmt.format(item.getBookingDate().getTime()));
			
			((TextView)rootView.findViewById(R.id.lblConfirmed)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon_disabled, 0, 0);
			((TextView)rootView.findViewById(R.id.lblDispatched)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon_disabled, 0, 0);
			((TextView)rootView.findViewById(R.id.lblOnBoard)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon_disabled, 0, 0);
			((TextView)rootView.findViewById(R.id.lblComplete)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon_disabled, 0, 0);
		
			// All four step icons were first reset to disabled because a recycled row may still
			// show the previous booking's step; this switch enables only the step matching the
			// status. Every case also sets all four buttons, so no visibility carries over from a
			// recycled row.
			switch (item.getStatus()) {
				// Confirmed bookings offer view and cancel.
				case CONFIRMED:
					((TextView)rootView.findViewById(R.id.lblConfirmed)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon, 0, 0);
					rootView.findViewById(R.id.btnTrack).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnView).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnRate).setVisibility(View.GONE);
					break;
				// Dispatched and on-board bookings offer only tracking.
				case DISPATCHED:
					((TextView)rootView.findViewById(R.id.lblDispatched)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon, 0, 0);
					rootView.findViewById(R.id.btnTrack).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnView).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnRate).setVisibility(View.GONE);
					break;
				case PASSENGERONBOARD:
					((TextView)rootView.findViewById(R.id.lblOnBoard)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon, 0, 0);
					rootView.findViewById(R.id.btnTrack).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnView).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnRate).setVisibility(View.GONE);
					break;
				// Completed bookings offer view and rate.
				case COMPLETED:
					((TextView)rootView.findViewById(R.id.lblComplete)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxiicon, 0, 0);
					rootView.findViewById(R.id.btnTrack).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnView).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnRate).setVisibility(View.VISIBLE);
					break;
				// Any other status shows only the view button, and no step icon is enabled.
				default:
					rootView.findViewById(R.id.btnTrack).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnView).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.btnCancel).setVisibility(View.GONE);
					rootView.findViewById(R.id.btnRate).setVisibility(View.GONE);
					break;
			}
			
			// One listener serves all four buttons and dispatches on the clicked view's id.
			// Position and item are captured per binding, while bookingActionListener is read at
			// click time, so a listener set later still receives taps.
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (bookingActionListener != null) {
						switch (v.getId()) {
							case R.id.btnCancel:
								bookingActionListener.onCancelClick(position, item);
								break;
							case R.id.btnRate:
								bookingActionListener.onRateClick(position, item);
								break;
							case R.id.btnTrack:
								bookingActionListener.onTrackClick(position, item);
								break;
							case R.id.btnView:
								bookingActionListener.onViewClick(position, item);
								break;
						}
					}
				}
			};
			
			// Listeners are reassigned on every bind so that recycled buttons report this row's
			// position and booking.
			rootView.findViewById(R.id.btnTrack).setOnClickListener(clickListener);
			rootView.findViewById(R.id.btnView).setOnClickListener(clickListener);
			rootView.findViewById(R.id.btnCancel).setOnClickListener(clickListener);
			rootView.findViewById(R.id.btnRate).setOnClickListener(clickListener);
		}
		
		return rootView;
	}
	
	public int getExpandedRow() { return expandedRow; }

	public void setBookingActionListener(BookingActionListener bookingActionListener) {
		this.bookingActionListener = bookingActionListener;
	}
	
}
