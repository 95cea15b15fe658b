/*
 * Shows the top-level points-of-interest list from DAL. When a row is tapped, it forwards the
 * stored coordinates and that row's adapter id to the host activity.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.view.POILevel1Adapter;

public class Level1POIFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View rootView = null;
    private double latitude;
    private double longitude;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_pick, null);

        // Both coordinates default to 0.0 when no LATITUDE argument is given. LONGITUDE is read
        // only together with it.
        if (getArguments().containsKey("LATITUDE")) {
            this.latitude = getArguments().getDouble("LATITUDE");
            this.longitude = getArguments().getDouble("LONGITUDE");
        }

        POILevel1Adapter popl = new POILevel1Adapter(getActivity(), R.layout.list_item_quick_pick_poi, DAL.getLevel1POIs());
        ListView lv = (ListView) rootView.findViewById(R.id.lstPickList);
        lv.setAdapter(popl);
        lv.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The row id comes from POILevel1Adapter and is narrowed to int. Nothing happens unless
        // the activity implements QuickPickActionHandler.
        if (getActivity() instanceof QuickPickFragment.QuickPickActionHandler) {
            ((QuickPickFragment.QuickPickActionHandler) getActivity()).onPOILevel1Selected(this.latitude, this.longitude, (int) id);
        }
    }

    @Override
    public void onResume() {
        // Sets the popup title each time the fragment resumes, so the activity must be a TaxiPro.
        super.onResume();
        ((TaxiPro) getActivity()).setPopupTitle(getString(R.string.points_of_interest));
    }
}
