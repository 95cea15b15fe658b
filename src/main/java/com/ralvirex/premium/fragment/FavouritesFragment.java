/*
 * Lists the session's saved favourites and recents for a location. Tapping a row passes its
 * address to the host activity, and swiping a row away deletes it on the server. A swipe marks the
 * row in the adapter; when the adapter reports the deletion, the entry is removed locally and a
 * favourite or recent delete request is sent. After the reply the favourites are fetched again and
 * the shared list is rebuilt in place.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.requests.BaseRequest;
import com.ralvirex.premium.taxipro.model.requests.DeleteFavouriteRequest;
import com.ralvirex.premium.taxipro.model.requests.DeleteRecentRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.view.QuickBookAdapter;
import com.ralvirex.premium.view.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class FavouritesFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View rootView;
    private double latitude;
    private double longitude;

    /**
     * The adapter is backed by this same list instance, so bindList refills it in place and the
     * adapter only needs notifyDataSetChanged.
     */
    private final List<Object> list = new ArrayList<Object>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_pick, null);

        // Without a LATITUDE argument both coordinates stay 0.0. LONGITUDE is read only when
        // LATITUDE is present.
        if (getArguments().containsKey("LATITUDE")) {
         	this.latitude = getArguments().getDouble("LATITUDE");
        	this.longitude = getArguments().getDouble("LONGITUDE");
        }

		final ListView lv = (ListView) rootView.findViewById(R.id.lstPickList);

		bindList();

		final QuickBookAdapter adapter = new QuickBookAdapter(getActivity(), R.layout.list_item_quick_pick_navigation, R.layout.list_item_quick_pick_navigation, list);
		adapter.setShowFavourite(true);
		adapter.setLatitude(this.latitude);
		adapter.setLongitude(this.longitude);
		adapter.setOnRowDeletedListener(new QuickBookAdapter.OnRowDeletedListener(){
			@Override
			public void onRowDeleted(int pos){
				final PointOfInterest poi = (PointOfInterest) list.get(pos);

				list.remove(pos);

				// A positive favourite id leads to a favourite delete. Otherwise the row is
				// treated as a recent and deleted by its point-of-interest id: favourite id 0 with
				// point id 42 sends a recent delete for 42.
				if (Integer.valueOf(poi.getFavouriteId()) > 0) deleteFavourite(Integer.valueOf(poi.getFavouriteId()));
				else deleteRecent(Integer.valueOf(poi.getPointOfInterestId()));
			}
		});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		SwipeDismissListViewTouchListener swipe = new SwipeDismissListViewTouchListener(lv,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Only the first swiped position is passed on. canDismiss blocks further
						// swipes while the adapter still holds a deleted row, that is, while
						// getDeletedRow() is not -1.
						adapter.setDeletedRow(reverseSortedPositions[0]);
						adapter.notifyDataSetChanged();
					}
					@Override
					public boolean canDismiss(int position){
						return adapter.getDeletedRow() == -1;
					}
				});
		lv.setOnTouchListener(swipe);
		lv.setOnScrollListener(swipe.makeScrollListener());

		return rootView;
    }

	private void bindList() {
		list.clear();
		list.addAll(TaxiProApp.getSession().getAllFavouritesByLocation(latitude, longitude));
	}

    private void deleteFavourite(int favouriteId) {
		DeleteFavouriteRequest delete = new DeleteFavouriteRequest();
		delete.setFavouriteId(favouriteId);

		performDelete(delete);
    }

	private void deleteRecent(int recentId) {
		DeleteRecentRequest delete = new DeleteRecentRequest();
		delete.setRecentId(recentId);

		performDelete(delete);
	}

	private void performDelete(BaseRequest request) {
		final ProgressDialog dlg = new ProgressDialog(getActivity());
		dlg.show();

		// The refresh runs on any reply, including a failed or null one, so the list is rebuilt
		// from the reloaded session data. The progress dialog is dismissed after getFavourites is
		// called, not from inside its Runnable.
		TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
			@Override
			public void run(BaseResponse value) {
				TaxiProApp.getFavourites(new Runnable() {
					@Override
					public void run() {
						bindList();
						((QuickBookAdapter) ((ListView) rootView.findViewById(R.id.lstPickList)).getAdapter()).notifyDataSetChanged();
					}
				});

				dlg.dismiss();
			}
		});
	}

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
        // The tapped item is cast to Address. Nothing happens when the activity does not implement
        // QuickPickActionHandler.
        if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler) {
        	((QuickPickFragment.QuickPickActionHandler) getActivity()).onAddressSelected((Address) listView.getAdapter().getItem(position));
        }
    }

    @Override
    public void onResume() {
        // The activity must be a TaxiPro for this title cast.
        super.onResume();
        ((TaxiPro) getActivity()).setPopupTitle(getString(R.string.recents_favourites));
    }
}
