/*
 * Shows a dialog that asks for either a three-digit card CV2 or the account password, depending on
 * the configured credit card security check, and reports the outcome through one callback.
 * setOnComplete must be called before the dialog is shown, because the accept path and the cancel
 * path both invoke the callback. In CV2 mode the callback receives the typed digits. In password
 * mode it receives "SUCCESS" once TaxiProApp.checkPassword accepts the input, and cancelling sends
 * "FAIL".
 */
package com.ralvirex.premium.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.Config;
import com.ralvirex.premium.taxipro.model.entities.Action;

public class AuthorisationFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Receives the CV2 digits, "SUCCESS" or "FAIL". It fires on accepted input or on cancel, and
     * is never called for a rejected entry.
     */
    private Action<String> onComplete;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_validate_user, null);
        rootView.findViewById(R.id.btnAuthorise).setOnClickListener(this);

        // CV2 mode reuses the password field: it swaps the visible label, changes the hint and
        // limits input to digits, at most three characters.
        if (TaxiProApp.getConfig().CREDIT_CARD_SECURITY_CHECK == Config.CreditCardSecurityCheck.CV2) {
            rootView.findViewById(R.id.lblCV2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lblAuthorisation).setVisibility(View.GONE);

            ((EditText) rootView.findViewById(R.id.txtPassword)).setHint(R.string.cvv2_hint);
            ((EditText) rootView.findViewById(R.id.txtPassword)).setInputType(InputType.TYPE_CLASS_NUMBER);
            ((EditText) rootView.findViewById(R.id.txtPassword)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        }

        // The dialog stays cancellable so that backing out reaches onCancel and the callback still
        // reports "FAIL".
        this.setCancelable(true);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String password = ((TextView) rootView.findViewById(R.id.txtPassword)).getText().toString();
        // Empty input shows a message and keeps the dialog open without calling the callback.
        if (password.equals("")) {
            Toast.makeText(getActivity(), R.string.all_fields_are_mandatory, Toast.LENGTH_LONG).show();
            return;
        }

        if (TaxiProApp.getConfig().CREDIT_CARD_SECURITY_CHECK == Config.CreditCardSecurityCheck.CV2) {
            // CV2 must be exactly three digits
            if (password.length() <= 3 && password.length() >= 3) {
                onComplete.run(password);
            } else {
                Toast.makeText(getActivity(), R.string.cv2_invalid, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // The else branch is only reached when success is true, so the callback always
            // receives "SUCCESS" there. A wrong password only shows a message and leaves the
            // dialog open for another attempt.
            boolean success = TaxiProApp.checkPassword(password);
            if (!success) {
                Toast.makeText(getActivity(), R.string.error_invalid_password_match, Toast.LENGTH_LONG).show();
                return;
            } else
                onComplete.run(success ? "SUCCESS" : "FAIL");
        }

        // Only accepted input gets here, because every rejection returned early and left the
        // dialog up for correction.
        this.dismiss();
    }

    public void setOnComplete(Action<String> onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onComplete.run("FAIL");
    }
}
