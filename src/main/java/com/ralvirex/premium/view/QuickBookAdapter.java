/*
 * Shows a mixed list in which entries that are Address render as point-of-interest rows with their
 * distance from a stored reference position, other entries render as QuickPickItem rows, and one
 * chosen row index can be replaced by a delete/undo row. The caller sets the latitude and
 * longitude, the icon flags and deletedRow, then lets the list redraw. A click on Delete or Undo
 * in that row clears deletedRow and refreshes the list, and Delete first reports the row index to
 * the registered listener.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;

import java.util.List;

public class QuickBookAdapter extends ArrayAdapter<Object> implements View.OnClickListener {

	private double latitude;
	private double longitude;
	private boolean showIcons = false;
    private boolean showFavourite = false;
    /**
     * A value of -1 means no row is showing the delete/undo layout.
     */
    private int deletedRow = -1;
    private OnRowDeletedListener onRowDeletedListener;

    public interface OnRowDeletedListener {
        public void onRowDeleted(int row);
    }

	public QuickBookAdapter(Context context, int resource, int textViewResourceId, List<Object> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public int getViewTypeCount() {
		// Three types let the list recycle a view only into a row of the same layout: 0 for point
		// of interest, 1 for quick pick, 2 for deleted.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
        // The deleted row is checked first, so a row marked for deletion gets the delete layout
        // whatever item it holds.
        return (position == deletedRow) ? 2 : (getItem(position) instanceof Address) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rootView = convertView;
		int type = getItemViewType(position);

		// A recycled view already has this type's layout, because the type count and
		// getItemViewType keep the pools apart, so only a fresh view needs inflating.
		if (rootView == null) {
			if (type == 0) {
			    rootView = View.inflate(getContext(), R.layout.list_item_quick_pick_favourite, null);
            } else if (type == 2) {
                rootView = View.inflate(getContext(), R.layout.list_item_deleted, null);
			} else {
                rootView = View.inflate(getContext(), R.layout.list_item_quick_pick_navigation, null);
			}
		}

		if (type == 0) {
            PointOfInterest poi = (PointOfInterest) getItem(position);
            ((TextView) rootView.findViewById(android.R.id.title)).setText(poi.getFirstLine());
            ((TextView) rootView.findViewById(android.R.id.summary)).setText(poi.getAddressBody());

			// distanceBetween writes metres into result[0], and dividing by 1000 turns them into
			// kilometres, so 2500 m is passed on as 2.5.
			float[] result = new float[1];
			Location.distanceBetween(latitude, longitude, poi.getLatitude(), poi.getLongitude(), result);
			((TextView) rootView.findViewById(R.id.lblDistance)).setText(Extensions.toDistance(result[0] / 1000));

			if (showIcons) {
                int resId = poi.getDetailsIconResource();
				// A resource id of 0 means the point has no icon of its own, so a generic drawable
				// is used.
				if (resId == 0) {
					resId = R.drawable.unknown;
				}
				((ImageView) rootView.findViewById(android.R.id.icon)).setImageResource(resId);
            } else if (showFavourite) {
                // A favourite id that is non-null and not "0" marks the point as saved, and that
                // choice sets which of the two icons is shown.
                int iconId = poi.getFavouriteId() != null && !poi.getFavouriteId().equals("0") ? R.drawable.ic_action_not_important : R.drawable.ic_action_storage;
                ((ImageView) rootView.findViewById(android.R.id.icon)).setImageResource(iconId);
            }
		} else if (type == 2) {
            // The adapter itself handles both buttons, and the listeners are set again each time
            // the row is bound.
            rootView.findViewById(R.id.btnDelete).setOnClickListener(this);
            rootView.findViewById(R.id.btnUndo).setOnClickListener(this);
		} else {
            QuickPickItem qpItem = (QuickPickItem) getItem(position);
            ((TextView) rootView.findViewById(android.R.id.title)).setText(qpItem.getTitle());
            ((TextView) rootView.findViewById(android.R.id.summary)).setText(qpItem.getSummary());
            ((ImageView) rootView.findViewById(android.R.id.icon)).setImageResource(qpItem.getIcon());
		}

		return rootView;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public long getItemId(int position) {
		// For the delete row the id is the row index itself.
		return getItemViewType(position) == 0 ? super.getItemId(position) : getItemViewType(position) == 2 ? deletedRow : ((QuickPickItem) getItem(position)).getId();
	}

	public boolean isShowIcons() {
		return this.showIcons;
	}

	public void setShowIcons(boolean showIcons) {
		this.showIcons = showIcons;
	}

    public boolean isShowFavourite() {
        return this.showFavourite;
    }

    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
                if (onRowDeletedListener != null) {
                    // The index is passed to the listener before it is reset to -1.
                    onRowDeletedListener.onRowDeleted(deletedRow);
                }
                deletedRow = -1;
                notifyDataSetChanged();
                break;
            case R.id.btnUndo:
                deletedRow = -1;
                notifyDataSetChanged();
                break;
        }
    }

    public int getDeletedRow() {
        return this.deletedRow;
    }

    public void setDeletedRow(int deletedRow) {
        this.deletedRow = deletedRow;
    }

    public void setOnRowDeletedListener(OnRowDeletedListener onRowDeletedListener) {
        this.onRowDeletedListener = onRowDeletedListener;
    }

    @Override
    public boolean isEmpty() {
        // getCount includes the row in delete state, so the list is not empty while that row is
        // pending.
        return getCount() == 0;
    }
}
