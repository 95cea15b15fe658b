/*
 * Dialog showing the session's latest bookings, with paging by a footer row. The list starts from
 * LATEST_BOOKINGS and gets a footer when it holds three or more. Tapping the footer marks it busy
 * and asks for the next page of three. The reply removes the footer, adds the new bookings,
 * re-sorts them, and adds a new footer only after a full page. View, track, cancel and rate clicks
 * from the adapter go to the host activity if it implements BookingActionListener.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.BookingComparator;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.requests.BookingListRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BookingListResponse;
import com.ralvirex.premium.view.MyBookingsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyBookingsFragment extends DialogFragment implements AdapterView.OnItemClickListener, MyBookingsAdapter.BookingActionListener
{
	private View rootView;
	/**
	 * Holds BookingDescription rows plus at most one FooterRow. The adapter and the paging
	 * callback share this list.
	 */
	private final List<Object> list = new ArrayList<Object>();
	/**
	 * Starts at 1, so the first footer tap asks for page 2.
	 */
	private int page = 1;
	
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.fragment_my_bookings, null );
		// Clearing keeps a re-created view from repeating the bookings.
		list.clear();
		
		if( TaxiProApp.getSession().LATEST_BOOKINGS != null )
			list.addAll( TaxiProApp.getSession().LATEST_BOOKINGS );

		// 3 matches the page size: with 2 bookings no footer is added and paging never starts.
		if (list.size () >= 3)
			list.add( new MyBookingsAdapter.FooterRow() );
		
		MyBookingsAdapter adapter = new MyBookingsAdapter( getActivity(), R.layout.list_item_booking_detail, list );
		adapter.setBookingActionListener( this );
		final ListView bookingsList = (ListView) rootView.findViewById( R.id.lstMyBookings );
		bookingsList.setEmptyView( rootView.findViewById( R.id.lblNoResults ) );
		bookingsList.setOnItemClickListener( this );
		bookingsList.setAdapter( adapter );
		
		return rootView;
	}

	@Override
	public void onItemClick( final AdapterView<?> listView, View v, final int position, long id )
	{
		final Object item = listView.getAdapter().getItem( position );
		// The busy flag blocks a second request while one is pending. Taps on booking rows do
		// nothing here.
		if( item instanceof MyBookingsAdapter.FooterRow && !((MyBookingsAdapter.FooterRow) item).isProgress() )
		{
			((MyBookingsAdapter.FooterRow) item).setProgress( true );
			((MyBookingsAdapter) listView.getAdapter()).notifyDataSetChanged();
			
			BookingListRequest listReq = new BookingListRequest();
			// The page advances before the request is sent, whatever the reply turns out to be.
			page += 1;
			listReq.setPage( page );
			listReq.setPageSize( 3 );
			
			TaxiProApp.getCommunicator().makeRequest( listReq, new Action<BaseResponse>(){

				@Override
				public void run( BaseResponse value )
				{
					// The footer is removed at the position it had when tapped, even on failure.
					// Without a footer no further page can be asked for from this view.
					list.remove( position );
					if( value != null && value.isSuccess() )
					{
						final BookingListResponse response = (BookingListResponse) value;
						if (response.getBookings ().size () > 0)
						{
							list.addAll( response.getBookings () );
							// The footer is already gone, so the sort sees only bookings.
							Collections.sort( list, new BookingComparator() );
							
							// Only a full page of exactly 3 suggests more. A reply of 2 adds its
							// rows and ends paging.
							if (response.getBookings().size () == 3)
								list.add( new MyBookingsAdapter.FooterRow() );
						}
					}								
					((MyBookingsAdapter) listView.getAdapter()).notifyDataSetChanged();					
				}});
		}
	}

	@Override
	public void onViewClick( int position, BookingDescription booking )
	{
		// This and the other click forwards do nothing when the host is not a
		// BookingActionListener.
		if (getActivity() instanceof MyBookingsAdapter.BookingActionListener)
		{
			 ((MyBookingsAdapter.BookingActionListener) getActivity()).onViewClick( position, booking );
		}
	}

	@Override
	public void onTrackClick( int rowId, BookingDescription booking )
	{
		if (getActivity() instanceof MyBookingsAdapter.BookingActionListener)
		{
			 ((MyBookingsAdapter.BookingActionListener) getActivity()).onTrackClick( rowId, booking );
		}
	}

	@Override
	public void onCancelClick( int position, BookingDescription booking )
	{
		if (getActivity() instanceof MyBookingsAdapter.BookingActionListener)
		{
			 ((MyBookingsAdapter.BookingActionListener) getActivity()).onCancelClick( position, booking );
		}
	}

	/**
	 * For callers outside this class after a booking changes. It needs the view created in
	 * onCreateView.
	 */
	public void refreshList( )
	{
		final MyBookingsAdapter adapter = (MyBookingsAdapter) ((ListView) rootView.findViewById( R.id.lstMyBookings )).getAdapter();
		adapter.notifyDataSetInvalidated();
	}

	@Override
    public void onRateClick( int position, BookingDescription booking )
    {
        if (getActivity() instanceof MyBookingsAdapter.BookingActionListener)
        {
             ((MyBookingsAdapter.BookingActionListener) getActivity()).onRateClick( position, booking );
        }
        
    }
}
