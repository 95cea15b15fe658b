/*
 * Login dialog that cannot be closed by touching outside it. Login checks the email and a
 * non-empty password, shows progress, and calls TaxiProApp.handleLogin. The dialog closes only
 * once the session holds a profile. Register passes the typed email to the host's
 * CustomDialogButtonClickHandler and closes. Forgotten password checks the email and sends a
 * ForgotPasswordRequest.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.Events;
import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.Validation;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.requests.ForgotPasswordRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;

public class LoginFragment extends DialogFragment implements View.OnClickListener
{
    View rootView;

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

       getDialog().setCanceledOnTouchOutside(false);
       getDialog().setTitle (R.string.login);
       
       rootView = inflater.inflate(R.layout.fragment_login, null);
       
       rootView.findViewById (R.id.btnLogin).setOnClickListener (this);
       rootView.findViewById (R.id.btnRegister).setOnClickListener (this);
       rootView.findViewById (R.id.btnForgottenPassword).setOnClickListener (this);
       // The switch in onClick has no case for the checkbox, so its clicks do nothing; its state
       // is read only when login is pressed.
       rootView.findViewById (R.id.chkAutoLogin).setOnClickListener (this);
       
       return rootView;
    }

	@Override
	public void onClick (View v)
	{
		// Any other view id falls through and nothing happens.
		switch (v.getId())
		{
			case R.id.btnLogin:
				btnLogin_Click(v);
				break;
			case R.id.btnRegister:
				btnRegister_Click (v);
				break;
			case R.id.btnForgottenPassword:
				btnForgottenPassword_Click (v);
				break;
		}
	}

	private void btnLogin_Click (View v)
	{
		String username = ((TextView) rootView.findViewById (R.id.txtEmail)).getText().toString();
		String password = ((TextView) rootView.findViewById (R.id.txtPassword)).getText().toString();
		boolean autoLogin = ((CheckBox) rootView.findViewById (R.id.chkAutoLogin)).isChecked(); 
		
		// The email is checked first, so an empty password is reported only once the email is
		// valid; one toast shows per press.
		if (!Validation.isValidEmailAddress (username)){
			Toast.makeText (getActivity(), R.string.error_invalid_email, Toast.LENGTH_LONG).show();
			return;
		}else if (password.equals ("")){
			Toast.makeText (getActivity(), R.string.error_invalid_password, Toast.LENGTH_LONG).show();
			return;
		}
		
		final ProgressDialog progress = new ProgressDialog (getActivity());
		progress.show();
		
		TaxiProApp.handleLogin (username, password, autoLogin, new Runnable(){
			@Override
			public void run ()
			{
				progress.dismiss();
				// The callback always removes the progress. If there is no session or profile, for
				// example after a refused login, the dialog stays open for another try.
				if (TaxiProApp.getSession() != null && TaxiProApp.getSession().PROFILE != null)				
					dismiss();				
			}			
		});
		
		
	}

	private void btnRegister_Click (View v)
	{
		// The email is passed as typed, even if empty or invalid. The dialog closes whether or not
		// the host handles the click.
		if (getActivity() instanceof Events.CustomDialogButtonClickHandler)
		{
			String email = ((TextView) rootView.findViewById (R.id.txtEmail)).getText().toString();
			((Events.CustomDialogButtonClickHandler) getActivity()).onCustomDialogButtonClick (v, email);
		}
		dismiss();
	}

	private void btnForgottenPassword_Click (View v)
	{
		// The whole reset, not just a host call, depends on the host implementing the handler;
		// otherwise the button does nothing.
		if (getActivity() instanceof Events.CustomDialogButtonClickHandler)
		{
			String email = ((TextView) rootView.findViewById (R.id.txtEmail)).getText().toString();
			if(!Validation.isValidEmailAddress (email)){
				Toast.makeText (getActivity(), R.string.error_invalid_email, Toast.LENGTH_LONG).show();
			}else{
				final ProgressDialog dlg = new ProgressDialog(getActivity());
				// Not cancelable, so the user waits for the reply.
				dlg.setCancelable( false );
				dlg.show();
				ForgotPasswordRequest request = new ForgotPasswordRequest();
				request.setEmail(email);
				
				TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>()
					{
						@Override
						public void run( BaseResponse value )
						{
							dlg.dismiss();
							// A null or failed reply only removes the progress; no message is
							// shown.
							if(value != null && value.isSuccess() ){
								Toast.makeText(getActivity(), R.string.forgot_password_email_sent, Toast.LENGTH_LONG).show();
							}
						}
					});

			}
			
		}
	}
}
