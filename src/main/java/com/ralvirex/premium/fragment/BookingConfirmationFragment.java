/*
 * Displays a finished booking as a dialog: a status message with the job number highlighted, then
 * the vendor name and phone on two lines. setBookingOffer must be called before the view is
 * created, because onCreateView reads the offer straight away. Closing dismisses the dialog and
 * casts the host to TaxiPro to show the booking list, so the dialog must be hosted by that
 * activity.
 */
package com.ralvirex.premium.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.taxipro.model.entities.BookingOffer;

public class BookingConfirmationFragment extends DialogFragment {

    BookingOffer bookingOffer;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_booking_confirmed, null);

        SpannableStringBuilder status = new SpannableStringBuilder();
        status.append(getActivity().getString(R.string.booking_completed_status_message));
        status.append(" ");
        // index marks where the job number starts, after the message and one space. For example, a
        // 20-character message gives index 21, and the span from 21 to 21 plus the job number
        // length turns only the number dark grey.
        int index = status.length();
        String jobNo = bookingOffer.getJobNumber();
        status.append(jobNo);
        status.setSpan(new ForegroundColorSpan(Color.rgb(64, 64, 64)), index, index + jobNo.length(), 0);
        ((TextView) rootView.findViewById(R.id.lblStatus)).setText(status, TextView.BufferType.SPANNABLE);

        ((TextView) rootView.findViewById(R.id.lblVendorName))
                .setText(String.format("%s\n%s", bookingOffer.getVendorName(), bookingOffer.getVendorPhone()));

        rootView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                ((TaxiPro) getActivity()).showMyBookings();
            }
        });

        return rootView;
    }

    public BookingOffer getBookingOffer() {
        return bookingOffer;
    }

    public void setBookingOffer(BookingOffer bookingOffer) {
        this.bookingOffer = bookingOffer;
    }
}
