/*
 * Verifies a phone number in two steps. The send section checks the typed number, makes a
 * four-digit code and sends the number and the code through the app communicator; when the server
 * replies that the number is valid, the view swaps to the code section. Confirm compares the typed
 * code with the held one and, on a match, asks the TaxiPro host activity to open the registration
 * details dialog for that number. The code and its creation time are static, so every instance of
 * this dialog shares them, and resend reuses them.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.requests.ValidatePhoneNumberRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ValidatePhoneNumberResponse;

import java.security.SecureRandom;
import java.util.Calendar;

public class RegisterFragment extends DialogFragment implements OnClickListener {
    private View rootView;
    private String telNo = "";
    /**
     * Time the current code was made, and null until the first send. It is static together with
     * code, so a new instance of this dialog sees the same pair.
     */
    private static Calendar codeBase = null;
    private static String code = null;
    private static final SecureRandom random = new SecureRandom();
    private ProgressDialog progress;
    /**
     * 600,000 ms, compared against the age of codeBase.
     */
    private final static int ten_minutes = 10 * 60 * 1000;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_register, null); 
        rootView.findViewById(R.id.btnSend).setOnClickListener(this);
        rootView.findViewById(R.id.btnConfirm).setOnClickListener(this);
        rootView.findViewById(R.id.btnResend).setOnClickListener(this);
        
        return rootView;
    }

	@Override
	public void onClick(View v) {
		TaxiPro.hideKeyboard();
		
		// The number is re-read on every click, so a confirm or a resend uses whatever the field
		// holds now, not the number that was first sent.
		telNo = ((TextView)rootView.findViewById(R.id.txtTelephone)).getText().toString();
		
		switch(v.getId()) {
			case R.id.btnConfirm:
                String enteredCode = ((TextView)rootView.findViewById(R.id.txtCode)).getText().toString();
				// code is null before any send and equals(null) is false, so confirm does nothing
				// until a code exists; a wrong code also fails without any message.
				if (enteredCode.equals(code)) {
	                ((TaxiPro)getActivity()).showRegisterInfoDialog(telNo);
				}
				break;
			
			case R.id.btnSend:
                if (isValidPhoneNumber(telNo)) {
                    generateCode();
                    sendValidationRequest();
                } else {
	                Toast.makeText(getActivity(), R.string.error_invalid_phone_number, Toast.LENGTH_LONG).show();
                }
				break;
				
			case R.id.btnResend:
                // Resend skips generateCode, so it sends whatever code is held now, even after the
                // ten-minute window.
                sendValidationRequest();
				break;
			default:
                break;				
		}
		
	}
	
	private void sendValidationRequest() {
        ValidatePhoneNumberRequest register = new ValidatePhoneNumberRequest();
        register.setPhoneNumber(telNo);
        register.setValidationCode(code);
        
        progress = new ProgressDialog(getActivity());
        // The callback dismisses this field, so it must be assigned before makeRequest; a second
        // send replaces the reference.
        progress.setCancelable(false);
        progress.show();
        TaxiProApp.getCommunicator().makeRequest(register, onValidationCodeSent);
	}

	private void generateCode() {
		// If codeBase is null, or 10 minutes has passed since set, set base date to current time and pick a new 4-digit code
		Calendar now = Calendar.getInstance();
        // A send made 9 minutes after the base keeps the code, and one made 600,001 ms after it
        // replaces both code and base. Exactly 600,000 ms still keeps it, because the test is
        // strict.
        if (codeBase == null || (now.getTimeInMillis() - codeBase.getTimeInMillis()) > ten_minutes) {
            codeBase = now;
            // Adding 10000 and then dropping the first digit pads the code to four digits: nextInt
            // returning 42 gives 10042, then "0042", so the range is "0000" to "9999".
            code = String.valueOf(10000 + random.nextInt(10000)).substring(1);
        }
	}
	
	private boolean isValidPhoneNumber(String phoneNumber) {
        //remove any whitespace, brackets, -, + or # signs
		String noSpacesPhoneNumber = phoneNumber.replaceAll("[\\s()+#-]", "");
		return noSpacesPhoneNumber.matches("\\d{10,}");
	}
	
    private Action<BaseResponse> onValidationCodeSent = new Action<BaseResponse>() {
		@Override
		public void run(BaseResponse response) {
			progress.dismiss();
			// On a null or failed reply, or a number the server rejects, only the progress dialog
			// closes; the send section stays and no message is shown.
			if (response != null && response.isSuccess()) {
				ValidatePhoneNumberResponse validatePhoneResponse = (ValidatePhoneNumberResponse)response;
				if (validatePhoneResponse.isValidPhoneNumber()) {
					showEnterCodeSection();
				}
			}
		}    	
    };
    
	private void showEnterCodeSection() {
	    rootView.findViewById(R.id.llSendCode).setVisibility(View.GONE);
	    rootView.findViewById(R.id.llEnterCode).setVisibility(View.VISIBLE);
	}	
}
