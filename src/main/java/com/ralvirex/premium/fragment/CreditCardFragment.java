/*
 * Manages the user's stored payment card in a dialog. On creation it requests the default card,
 * and when the reply arrives it shows the card number and switches the buttons between an add
 * state and a replace/delete state. Deleting asks for confirmation and sends a delete request
 * behind a non-cancelable progress dialog; on success it returns the view to the add state. Adding
 * and replacing are both handed to the host activity through AddCreditCardListener, and
 * creditCardId, with 0 meaning no card, is the state shared by the load, delete and add paths.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.CreditCard;
import com.ralvirex.premium.taxipro.model.requests.DefaultCreditCardRequest;
import com.ralvirex.premium.taxipro.model.requests.DeleteCreditCardRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.DefaultCreditCardResponse;

public class CreditCardFragment extends DialogFragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Set from a valid loaded card and reset to 0 after a successful delete. It is passed to the
	 * delete request and to onClickAddCard.
	 */
	private int creditCardId = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_credit_card, null);

        DefaultCreditCardRequest creditCard = new DefaultCreditCardRequest();
        TaxiProApp.getCommunicator().makeRequest(creditCard, response);

        rootView.findViewById(R.id.btnAddCard).setOnClickListener(this);
        rootView.findViewById(R.id.btnReplaceCC).setOnClickListener(this);
        rootView.findViewById(R.id.btnDeleteCC).setOnClickListener(this);

        return rootView;
    }

    /**
     * Callback for the default-card request, which hides the progress indicator on any reply, null
     * included. A successful reply is cast to DefaultCreditCardResponse. A valid card shows its
     * number and swaps Add for Delete and Replace. A missing or invalid card, or a failed or null
     * reply, shows the no-card text and enables Add.
     */
    private Action<BaseResponse> response = new Action<BaseResponse>() {
    	
    	@Override
    	public void run(BaseResponse value) {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);

    		if (value != null && value.isSuccess()) {
    			CreditCard card = ((DefaultCreditCardResponse) value).getCreditCard();
    		
	            if (card != null && card.isValid()) {
	                ((TextView) rootView.findViewById(R.id.lblCreditCardNo)).setText(card.getNumber());
	                
	                creditCardId = card.getId();
	                
	                rootView.findViewById(R.id.btnAddCard).setVisibility(View.GONE);
	                rootView.findViewById(R.id.btnDeleteCC).setVisibility(View.VISIBLE);
	                rootView.findViewById(R.id.btnReplaceCC).setVisibility(View.VISIBLE);
	            }
	            else {
	            	((TextView) rootView.findViewById(R.id.lblCreditCardNo)).setText(R.string.no_credit_card);
	    		    rootView.findViewById(R.id.btnAddCard).setEnabled(true);
	            }
    		}
    		else {
    			((TextView) rootView.findViewById(R.id.lblCreditCardNo)).setText(R.string.no_credit_card);
    		    rootView.findViewById(R.id.btnAddCard).setEnabled(true);
    		}
    	}
    };
    
    /**
     * On a failed or null reply only the progress dialog closes, so the label and buttons stay as
     * they were. When replace is true, addCC runs after creditCardId has been reset, so the
     * listener receives 0.
     */
    private void deleteCC(final boolean replace) {
        DeleteCreditCardRequest delete = new DeleteCreditCardRequest();
        delete.setCreditCardId(creditCardId);

        final ProgressDialog dlg = new ProgressDialog(getActivity());
        dlg.setCancelable(false);
        dlg.show();
        
        TaxiProApp.getCommunicator().makeRequest(delete, new Action<BaseResponse>() {
			@Override
			public void run(BaseResponse value) {
				dlg.dismiss();
				
				if (value != null && value.isSuccess()) {
				    rootView.findViewById(R.id.btnAddCard).setVisibility(View.VISIBLE);
				    rootView.findViewById(R.id.btnDeleteCC).setVisibility(View.GONE);
				    rootView.findViewById(R.id.btnReplaceCC).setVisibility(View.GONE);
				    rootView.findViewById(R.id.btnAddCard).setEnabled(true);
				    
				    creditCardId = 0;	
                    ((TextView) rootView.findViewById(R.id.lblCreditCardNo)).setText(R.string.no_credit_card);
                    
				    if (replace) {
					   addCC();
				    }
				}
			}
		});
    }

    /**
     * Does nothing when the activity does not implement AddCreditCardListener.
     */
    private void addCC() {
        if (getActivity() instanceof AddCreditCardListener) {
        	 ((AddCreditCardListener) getActivity()).onClickAddCard(creditCardId);
        }
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAddCard:
				addCC();
				break;
				
			// Replace sends no delete first, so the listener gets the loaded card's id rather than
			// the 0 it gets when no card is loaded.
			case R.id.btnReplaceCC:
				addCC();
				break;
				
			case R.id.btnDeleteCC:
				TaxiPro.showConfirm(getString(R.string.warning_delete_credit_card), getString(R.string.yes), getString(R.string.no), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the Yes button deletes; No just closes the confirmation and
							// sends no request.
							deleteCC(false);
						}
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				
				break;
		}
	}
	
	public interface AddCreditCardListener {
        public void onClickAddCard(int creditCardId);
	}

}
