/*
 * Profile dialog filled from the session profile. Save requires a full name. When the
 * change-password section is open, the MD5 of the typed current password must match the stored
 * one, the new password must be non-empty and the confirmation must match. The SaveProfileRequest
 * carries the name, the profile, and the new password both hashed and plain. On success the
 * session profile takes the returned names and new hash, any stored auto-login is updated, and the
 * dialog closes; on failure it stays open and shows an alert.
 */
package com.ralvirex.premium.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.AutoLogin;
import com.ralvirex.premium.taxipro.model.entities.Profile;
import com.ralvirex.premium.taxipro.model.requests.SaveProfileRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

public class MyProfileFragment extends DialogFragment implements View.OnClickListener
{
	View rootView;
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Session and PROFILE must be set before this dialog is created.
		rootView = inflater.inflate (R.layout.fragment_my_profile, null);		
		((TextView) rootView.findViewById (R.id.txtName)).setText (TaxiProApp.getSession().PROFILE.getFullName ());
		((TextView) rootView.findViewById (R.id.txtTelephone)).setText (TaxiProApp.getSession().PROFILE.getPhone ());
		((TextView) rootView.findViewById (R.id.txtEmail)).setText (TaxiProApp.getSession().PROFILE.getUsername ());
		
		rootView.findViewById (R.id.btnSave).setOnClickListener (this);
		rootView.findViewById (R.id.btnChangePassword).setOnClickListener (this);
		return rootView;
	}


	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
			case R.id.btnSave:
				btnSave_Click();
				break;
				
			case R.id.btnChangePassword:
				// This section stays hidden until the button is pressed. btnSave_Click checks its
				// visibility to decide whether password fields are validated and sent.
				rootView.findViewById (R.id.llChangePassword).setVisibility (View.VISIBLE);
				rootView.findViewById (R.id.btnChangePassword).setVisibility (View.GONE);
				break;
		}		
	}


	private void btnSave_Click ()
	{
		final String fullName = ((TextView) rootView.findViewById (R.id.txtName)).getText().toString();
		final String currentPassword = ((TextView) rootView.findViewById (R.id.txtPassword)).getText().toString();
		final String newPassword = ((TextView) rootView.findViewById (R.id.txtNewPassword)).getText().toString();
		final String confirmPassword = ((TextView) rootView.findViewById (R.id.txtConfirmPassword)).getText().toString();
		
		// Both hashes are computed even when the section is hidden. encryptedNewPassword is the
		// value later kept in the session and the auto-login record.
		final String encryptedPassword = Extensions.getMD5String (currentPassword);
		final String encryptedNewPassword = Extensions.getMD5String (newPassword);

		// Only the full name is checked. Phone and email are shown but not read back.
		if (fullName.equals ("")){
			TaxiPro.showAlert (getString(R.string.all_fields_are_mandatory));
		}else{
			SaveProfileRequest request = new SaveProfileRequest();
			final Profile profile = TaxiProApp.getSession().PROFILE;

			//changing password
			if (rootView.findViewById (R.id.llChangePassword).getVisibility() == View.VISIBLE)
			{
				// The stored profile password must be in the same MD5 form as getMD5String, or
				// this never matches.
				if (currentPassword.equals ("") || !encryptedPassword.equals (profile.getPassword ())){
					TaxiPro.showAlert (getString(R.string.error_incorrect_password));
					return;
				}else if (newPassword.equals (""))
				{
					TaxiPro.showAlert (getString(R.string.error_invalid_password));
					return;
				}else if (!newPassword.equals (confirmPassword))
				{
					TaxiPro.showAlert (getString(R.string.error_invalid_password_match));
					return;
				}else{
					//push the request parameters
					request.setPassword (encryptedNewPassword);
					// The request carries the new password both hashed and as typed.
					request.setClearPassword(newPassword);
				}
			}
			
			request.setFullName (fullName);
			request.setProfile(profile);
		
			final ProgressDialog dlg = new ProgressDialog( getActivity() );
			dlg.setCancelable( false );
			dlg.show();
			
			TaxiProApp.getCommunicator().makeRequest( request, new Action<BaseResponse>()
			{						
				@Override
				public void run( BaseResponse value )
				{						
					// Read before the reply is checked; a null result means there is nothing to
					// update.
					final AutoLogin autoLogin = DAL.autologinGet();
					// A successful reply must be a LoginResponse for the cast below to hold.
					if (value.isSuccess ())
					{
						// the session keeps what was saved: the form and the next password check read it
						final Profile saved = ((LoginResponse) value).getLogin ().getProfile ();
						profile.setFirstName (saved.getFirstName ());
						profile.setLastName (saved.getLastName ());
						// The hash is stored only when a new password was typed.
						if (!newPassword.equals (""))
							profile.setPassword (encryptedNewPassword);
					}
					if (autoLogin != null && value.isSuccess ())
					{
						// Needs a stored auto-login record, a successful reply and a typed new
						// password.
						if (!newPassword.equals ("")){
							//update the stored password
							DAL.autologinUpdate(encryptedNewPassword);
						}						
					}
					
					// The progress closes before the dialog closes or the alert appears.
					dlg.dismiss();
					// A refused save keeps the dialog open and shows why.
					if (value.isSuccess ())
						dismiss();
					else
						TaxiPro.showAlert (value.getMessage () != null ? value.getMessage ().getDetails () : getString (R.string.error_server));
				}
			});
		}
		

	}		

}
