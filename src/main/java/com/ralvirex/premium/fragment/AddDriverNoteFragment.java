/*
 * Dialog with one text field for a note to the driver. A note set before the view exists is kept
 * and shown once the view is created, and pressing OK reports the current text to the listener and
 * closes the dialog.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvirex.premium.R;

public class AddDriverNoteFragment extends DialogFragment implements View.OnClickListener {

  /**
   * Holds the note until the view exists; after that, getDriverNote reads the text field instead.
   */
  private String driverNote = null;
  private AddDriverNoteClickListener addDriverNoteListener = null;
  private View rootView = null;

  public interface AddDriverNoteClickListener {
    public void onAddDriverNote(String note);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = View.inflate(getActivity(), R.layout.fragment_driver_note, null);
    rootView.findViewById(R.id.btnOK).setOnClickListener(this);

    if (driverNote != null) {
      ((EditText) rootView.findViewById(R.id.txtDriverNote)).setText(driverNote);
    }

    return rootView;
  }

  @Override
  public void onClick(View v) {
    // Only btnOK is wired to this handler. Without a listener the dialog just closes and the text
    // is dropped.
    if (addDriverNoteListener != null) {
      String value = getDriverNote();
      addDriverNoteListener.onAddDriverNote(value);
    }
    dismiss();
  }

  public String getDriverNote() {
    return rootView != null ? ((EditText) rootView.findViewById(R.id.txtDriverNote)).getText().toString() : driverNote;
  }

  /**
   * Updates the stored value and, if the view is already shown, the field, so the note appears
   * whether it is set before or after onCreateView.
   */
  public void setDriverNote(String driverNote) {
    this.driverNote = driverNote;
    if (rootView != null) {
      ((EditText) rootView.findViewById(R.id.txtDriverNote)).setText(driverNote);
    }
  }

  public void setAddDriverNoteListener(AddDriverNoteClickListener addDriverNoteListener) {
    this.addDriverNoteListener = addDriverNoteListener;
  }
}
