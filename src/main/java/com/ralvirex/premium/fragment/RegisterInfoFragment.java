/*
 * Collects account details and registers them for the phone number supplied through setTelephone.
 * Submit checks the fields in a fixed order, stops at the first failure with a toast, and
 * otherwise sends one register request through the app communicator. A successful reply goes to
 * TaxiProApp.afterLogin and the dialog closes; a failed one shows the server's message or a
 * generic error.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.Validation;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.requests.RegisterRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.RegisterResponse;

public class RegisterInfoFragment extends DialogFragment implements OnClickListener {
    private View rootView;
    /**
     * Not read from the layout; only setTelephone fills it, and if it is never called, null goes
     * to setPhone.
     */
    private String telephone;
    private ProgressDialog progress;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_register_info, null);
        rootView.findViewById(R.id.lblViewPrivacyPolicy).setOnClickListener(this);
        rootView.findViewById(R.id.btnSubmitRegister).setOnClickListener(this);
        return rootView;
    }

	@Override
	public void onClick(View v) {
		// Ids other than the two wired in onCreateView fall through with no action.
		switch(v.getId()) {
			case R.id.lblViewPrivacyPolicy:
				showPrivacyPolicyDialog();
				break;
				
			case R.id.btnSubmitRegister:
				btnSubmit_Click(v);
				break;
		}
		
	}
	
	private void showPrivacyPolicyDialog() {
		PrivacyPolicyFragment dlg = new PrivacyPolicyFragment();
		// Shown as a separate dialog on top, so this form and its typed values stay in place
		// underneath.
		dlg.show(getFragmentManager(), "dialog2");
	}
	
	//Submit the registration details
	private void btnSubmit_Click(View v) {
		
		String password = ((TextView)rootView.findViewById(R.id.txtPassword)).getText().toString();
		String confirmPassword = ((TextView)rootView.findViewById(R.id.txtConfirmPassword)).getText().toString();
		String email = ((TextView)rootView.findViewById(R.id.txtEmail)).getText().toString();
        String fname = ((TextView)rootView.findViewById(R.id.txtFirstName)).getText().toString();
        String sname = ((TextView)rootView.findViewById(R.id.txtLastName)).getText().toString();
		// Built before validation but used only after both parts are known to be non-empty, with a
		// single space between them.
		String fullName = fname + " " + sname;
		
		// Checks run in the order name, email, password, match, privacy box. Only the first
		// failing check is reported, so a user with several errors sees them one at a time. Spaces
		// count as content, so a name of " " passes.
		if (sname.length() == 0 || fname.length() == 0) {
    		Toast.makeText(getActivity(), R.string.error_invalid_name, Toast.LENGTH_LONG).show();
		}
		else if (!Validation.isValidEmailAddress(email)) {
    		Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_LONG).show();
		}
		else if (password.length() ==0) {
    		Toast.makeText(getActivity(), R.string.error_invalid_password, Toast.LENGTH_LONG).show();
		}
		else if (!password.equals(confirmPassword)) {
    		Toast.makeText(getActivity(), R.string.error_invalid_password_match, Toast.LENGTH_LONG).show();
		}
		else if (!((CheckBox)rootView.findViewById(R.id.chkPrivacy)).isChecked()) {
    		Toast.makeText(getActivity(), R.string.error_invalid_agreement, Toast.LENGTH_LONG).show();
		}
		else { //all details ok
            // Not cancelable, so the user can't leave while the request is pending; the callback
            // is the only place it closes.
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
            progress.show();

            RegisterRequest register = new RegisterRequest();
            register.setEmail(email);
            register.setFullName(fullName);
            register.setPhone(telephone);
            // The password goes out in two forms: hashed through Extensions.getMD5String and as
            // typed.
            register.setPassword(Extensions.getMD5String(password));
            register.setClearPassword(password);
            register.setVersion(TaxiProApp.getAppVersionName());
            TaxiProApp.getCommunicator().makeRequest(register, onRegisterResult);
            
		}
	}
 
    private Action<BaseResponse> onRegisterResult = new Action<BaseResponse>() {
		@Override
		public void run(BaseResponse value) {

			// Closed first for every outcome, including a null reply, which otherwise shows
			// nothing.
			progress.dismiss();
			
			if (value != null && value.isSuccess()) {
				// The cast relies on the communicator handing back a RegisterResponse for a
				// RegisterRequest.
				RegisterResponse response = (RegisterResponse)value;
				//fire login callback so that we do the automatic after-login actions
                TaxiProApp.afterLogin(response.getLogin());
                RegisterInfoFragment.this.dismiss();
			}
			else if (value != null) {
				// Falls back to R.string.error_server when the reply has no message or the message
				// has no details.
				if (value.getMessage() != null && value.getMessage().getDetails() != null) {
					Toast.makeText(RegisterInfoFragment.this.getActivity(), value.getMessage().getDetails(), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(RegisterInfoFragment.this.getActivity(), R.string.error_server, Toast.LENGTH_LONG).show();
				}
				
			}
		}
    };

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
