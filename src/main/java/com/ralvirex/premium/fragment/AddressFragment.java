/*
 * Fragment that shows an address as a bold first line followed by its other comma-separated parts,
 * one per line, next to a pickup or dropoff marker image.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.Address;

public class AddressFragment extends Fragment {

  private Address address;
  View rootView = null;
  /**
   * Defaults to pickup; set it to false before the view is created to show the dropoff marker.
   */
  private boolean pickup = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_address, null);
    SpannableStringBuilder strBuilder = new SpannableStringBuilder();

    // A null address or empty address text shows the as_directed string in bold instead.
    if (address != null && !address.getAddressText().equals("")) {

      String[] addressLines = address.getAddressText().split(",");

      // Trace: "Main Road, Town" becomes "Main Road\nTown". Only the later parts are trimmed, so
      // the bold span from 0 to 9 (the first part's length) covers exactly the first line.
      strBuilder.append(addressLines[0]);
      for (int i = 1; i < addressLines.length; i++) {
        strBuilder.append("\n");
        strBuilder.append(addressLines[i].trim());
      }
      // first address line in bold
      strBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, addressLines[0].length(),
          Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    } else {
      strBuilder.append(getString(R.string.as_directed));
      strBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.as_directed).length(),
          Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    ((TextView) rootView.findViewById(R.id.lblAddress)).setText(strBuilder);

    if (!pickup) {
      ((ImageView) rootView.findViewById(R.id.imgMarker)).setImageResource(R.drawable.marker_dropoff);
    }

    return rootView;
  }

  public Address getAddress() {
    return address;
  }

  public void setAddress(Address address) {
    this.address = address;
  }

  public boolean isPickup() {
    return pickup;
  }

  public void setPickup(boolean pickup) {
    this.pickup = pickup;
  }
}
