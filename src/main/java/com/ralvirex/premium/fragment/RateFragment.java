/*
 * Dialog that lets the user rate a booking from one to five stars with written feedback and sends
 * it to the server. The star buttons only update the rating field and their images; the rate
 * button checks the input, sends a RateJourneyRequest under a non-cancellable progress dialog, and
 * closes the dialog on success or shows a toast otherwise. setBookingId must be called before the
 * request is sent, since the id goes into it as set.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.requests.RateJourneyRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;

public class RateFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Zero means no star chosen yet, which blocks sending.
	 */
	private int rating = 0;
	private int bookingId;
	
	View rootView; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rate, null);
		rootView.findViewById(R.id.btn1Star).setOnClickListener(this);
		rootView.findViewById(R.id.btn2Star).setOnClickListener(this);
		rootView.findViewById(R.id.btn3Star).setOnClickListener(this);
		rootView.findViewById(R.id.btn4Star).setOnClickListener(this);
		rootView.findViewById(R.id.btn5Star).setOnClickListener(this);
		rootView.findViewById(R.id.btnRate).setOnClickListener(this);		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1Star :
			setRating(1);
			break;
		case R.id.btn2Star :
			setRating(2);
			break;
		case R.id.btn3Star :
			setRating(3);
			break;
		case R.id.btn4Star :
			setRating(4);
			break;
		case R.id.btn5Star :
			setRating(5);
			break;
		case R.id.btnRate :
			btnRate_Click();
			break;
		default :
			break;			 
		} 
		
	}

	private void btnRate_Click() {
        String feedback = ((TextView)rootView.findViewById(R.id.txtFeedback)).getText().toString();
        // Both a star and feedback are required; only an exactly empty field is refused, so
        // feedback of spaces passes.
        if (rating != 0 && !feedback.equals("")) {
            TaxiPro.hideKeyboard();

            final RateJourneyRequest request = new RateJourneyRequest();
            request.setRating(getRatingString());
            // Example: rating 1 with feedback Late becomes Late - Rating: 1 Star, while rating 4
            // gives Late - Rating: 4 Stars.
            feedback += " - Rating: " + String.valueOf(rating) + (rating == 1 ? " Star" : " Stars"); //add number of stars to feedback
            request.setFeedback(feedback);
            request.setBookingId(bookingId);

            final ProgressDialog dlg = new ProgressDialog(getActivity());
            // Not cancellable, so the user waits for the reply, which dismisses it in every
            // branch.
            dlg.setCancelable(false);
            
            dlg.show();
            
            TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
				
				@Override
				public void run(BaseResponse value) {
					dlg.dismiss();
					if (value != null && value.isSuccess()) {
						dismiss();
					} else if (value != null && value.getMessage() != null && !value.getMessage().getDetails().equals("")) {
						Toast.makeText(getActivity(), value.getMessage().getDetails(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
					}
				}
			});
        } else {            
            Toast.makeText(getActivity(), R.string.rate_journey_fields_mandatory, Toast.LENGTH_LONG).show();
        }		
	}
	 
	/**
	 * Maps the rating to the name sent in the request; it returns an empty string for any value
	 * outside 1 to 5, which btnRate_Click never passes since it requires a nonzero rating and
	 * setRating only receives 1 to 5.
	 */
	private String getRatingString() {
		String res = "";
		switch (rating) {
		case 1 :
			res = "OneStar";
			break;
		case 2 :
			res = "TwoStar";
			break;
		case 3 :
			res = "ThreeStar";
			break;
		case 4 :
			res = "FourStar";
			break;
		case 5 :
			res = "FiveStar";
			break;
		}
		return res;
	}
	/**
	 * Turns all five stars off first so that lowering the rating, say from 4 to 2, clears stars 3
	 * and 4 before the fall-through lights 1 and 2.
	 */
	private void setRating(int noStars) {
		((ImageButton) rootView.findViewById(R.id.btn5Star)).setImageResource(R.drawable.rating_off);
		((ImageButton) rootView.findViewById(R.id.btn4Star)).setImageResource(R.drawable.rating_off);
		((ImageButton) rootView.findViewById(R.id.btn3Star)).setImageResource(R.drawable.rating_off);
		((ImageButton) rootView.findViewById(R.id.btn2Star)).setImageResource(R.drawable.rating_off);
		((ImageButton) rootView.findViewById(R.id.btn1Star)).setImageResource(R.drawable.rating_off);
		
		rating = noStars;
		// fall through so that every star up to the chosen one is lit
		switch (noStars) {
		case 5 :
			((ImageButton) rootView.findViewById(R.id.btn5Star)).setImageResource(R.drawable.rating_on);
		case 4 :
			((ImageButton) rootView.findViewById(R.id.btn4Star)).setImageResource(R.drawable.rating_on);
		case 3 :
			((ImageButton) rootView.findViewById(R.id.btn3Star)).setImageResource(R.drawable.rating_on);
		case 2 :
			((ImageButton) rootView.findViewById(R.id.btn2Star)).setImageResource(R.drawable.rating_on);
		case 1 :
			((ImageButton) rootView.findViewById(R.id.btn1Star)).setImageResource(R.drawable.rating_on);
		}
	}

	public int getBookingId() {
		return bookingId;
	}

	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}
	
}
