/*
 * Dialog that collects payment card details through text fields and spinners whose last entry is a
 * hint label. On Save it validates the details and hands them to the hosting activity, if that
 * activity implements OnSaveCreditCardListener. onCreateView fills the card type, month, year and
 * optional country spinners, and hides the address fields when the config does not ask for an
 * address. onSaveClick reads every field back and maps the hint positions to values that fail
 * validation. It passes the country's code from CREDIT_CARD_COUNTRIES along with the source taken
 * from the arguments.
 */
package com.ralvirex.premium.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvirex.premium.Events;
import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.view.HintArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class AddCreditCardFragment extends DialogFragment implements View.OnClickListener {

  /**
   * Values for source, read from the SOURCE argument and passed back unchanged to
   * onSaveCreditCard. SOURCE_VIEW_CREDIT_CARD applies when there are no arguments; arguments
   * without the key give 0.
   */
  public static final int SOURCE_VIEW_CREDIT_CARD = 1;
  public static final int SOURCE_BOOKING = 2;
  public static final String ADD_CREDIT_CARD_SOURCE = "SOURCE";
  private View rootView = null;
  private int source = SOURCE_VIEW_CREDIT_CARD;
  private int existingCreditCardId;

  public interface OnSaveCreditCardListener {
    public void onSaveCreditCard(String cardType, String cardNo, String firstName, String lastName, int expiryMonth,
        int expiryYear, String cv2, String address1, String city, String postcode, String countryCode, int source);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_add_credit_card_details, null);
    rootView.findViewById(R.id.btnSave).setOnClickListener(this);

    if (getArguments() != null) {
      this.source = getArguments().getInt(ADD_CREDIT_CARD_SOURCE);
    }

    // Copies the configured card names, so appending the hint label leaves the config list
    // unchanged.
    ArrayList<String> internalTypes = new ArrayList<String>(TaxiProApp.getConfig().CREDIT_CARDS);
    internalTypes.add(getString(R.string.card_type));

    HintArrayAdapter<String> cardTypeAdapter = new HintArrayAdapter<String>(getActivity(),
        android.R.layout.simple_spinner_item, internalTypes);

    cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ((Spinner) rootView.findViewById(R.id.ddlCardType)).setAdapter(cardTypeAdapter);
    ((Spinner) rootView.findViewById(R.id.ddlCardType)).setSelection(cardTypeAdapter.getCount());

    String[] months = new String[13];
    Calendar date = Calendar.getInstance();
    // A fixed day of 1 keeps each MONTH change from rolling into the next month, so the loop
    // yields twelve distinct full month names in the device locale.
    date.set(2000, 1, 1);
    for (int i = 0; i < 12; i++) {
      date.set(Calendar.MONTH, i);
      months[i] = DateFormat.format("MMMM", date).toString();
    }
    // Index 12 is the hint. onSaveClick uses position + 1 as the month, so choosing the hint gives
    // 13 and fails the month > 12 check.
    months[12] = getString(R.string.month);
    HintArrayAdapter<String> monthsAdapter = new HintArrayAdapter<String>(getActivity(),
        android.R.layout.simple_spinner_item, months);

    monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ((Spinner) rootView.findViewById(R.id.ddlExpiryMonth)).setAdapter(monthsAdapter);
    ((Spinner) rootView.findViewById(R.id.ddlExpiryMonth)).setSelection(monthsAdapter.getCount());

    // Positions 0 to 4 hold the current year and the next four; position 5 holds the hint.
    String[] years = new String[6];
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    for (int i = 0; i < 5; i++) {
      years[i] = String.valueOf(currentYear + i);
    }
    years[5] = getString(R.string.year);

    HintArrayAdapter<String> yearsAdapter = new HintArrayAdapter<String>(getActivity(),
        android.R.layout.simple_spinner_item, years);

    yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ((Spinner) rootView.findViewById(R.id.ddlExpiryYear)).setAdapter(yearsAdapter);
    ((Spinner) rootView.findViewById(R.id.ddlExpiryYear)).setSelection(yearsAdapter.getCount());

    rootView.findViewById(R.id.lblCV2Info).setOnClickListener(this);

    // When the config asks for an address, the country spinner lists the configured country names
    // plus a hint. Otherwise the address line, the city and the llAddressCountry row are hidden.
    if (TaxiProApp.getConfig().CREDIT_CARD_ASK_ADDRESS) {
      String[] countries = TaxiProApp.getConfig().getCreditCardCountryNames();
      String[] countryList = new String[countries.length + 1];
      for (int i = 0; i < countries.length; i++) {
        countryList[i] = countries[i];
      }
      countryList[countryList.length - 1] = getString(R.string.country);
      HintArrayAdapter<String> countriesAdapter = new HintArrayAdapter<String>(getActivity(),
          android.R.layout.simple_spinner_item, countryList);

      countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      ((Spinner) rootView.findViewById(R.id.ddlCountry)).setAdapter(countriesAdapter);
      ((Spinner) rootView.findViewById(R.id.ddlCountry)).setSelection(countriesAdapter.getCount());
    } else {
      rootView.findViewById(R.id.txtAddress1).setVisibility(View.GONE);
      rootView.findViewById(R.id.txtCity).setVisibility(View.GONE);
      rootView.findViewById(R.id.llAddressCountry).setVisibility(View.GONE);
    }
    return rootView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btnSave:
      onSaveClick();
      break;
    case R.id.lblCV2Info:
      TaxiPro.showAlert(getString(R.string.cv2_invalid));
      break;
    }
  }

  public void onSaveClick() {

    // card type
    String cardType = "";
    // A card type is taken only if the selected position is below the length of the card_type_list
    // array resource; otherwise it stays empty and validation rejects it.
    if (((Spinner) rootView.findViewById(R.id.ddlCardType)).getSelectedItemPosition() < getResources().getStringArray(
        R.array.card_type_list).length) {
      cardType = (String) ((Spinner) rootView.findViewById(R.id.ddlCardType)).getSelectedItem();
    }

    // credit card number
    String cardNo = ((TextView) rootView.findViewById(R.id.txtCardNo)).getText().toString();

    // cvv2
    String cv2 = ((TextView) rootView.findViewById(R.id.txtCVV2)).getText().toString();

    // expiry month
    int month = ((Spinner) rootView.findViewById(R.id.ddlExpiryMonth)).getSelectedItemPosition() + 1;
    // expiry year
    int year = -1;
    // Selecting the hint at position 5 leaves year at -1, which fails the year < 0 check.
    if (((Spinner) rootView.findViewById(R.id.ddlExpiryYear)).getSelectedItemPosition() < 5) {
      year = Integer.valueOf((String) ((Spinner) rootView.findViewById(R.id.ddlExpiryYear)).getSelectedItem());
    }

    // name principal on the card
    String firstName = ((TextView) rootView.findViewById(R.id.txtFirstName)).getText().toString();
    String lastName = ((TextView) rootView.findViewById(R.id.txtLastName)).getText().toString();

    // country
    String countryName = (String) ((Spinner) rootView.findViewById(R.id.ddlCountry)).getSelectedItem();
    // The address fields are read even when hidden; they are checked only when
    // CREDIT_CARD_ASK_ADDRESS is set.
    String address1 = ((TextView) rootView.findViewById(R.id.txtAddress1)).getText().toString();
    String city = ((TextView) rootView.findViewById(R.id.txtCity)).getText().toString();
    String postcode = ((TextView) rootView.findViewById(R.id.txtPostcode)).getText().toString();

    // Rejects an empty card type or name, a card number under 12 characters, a CV2 under 3
    // characters, and the month or year hint. When an address is asked for, it also rejects a
    // country missing from CREDIT_CARD_COUNTRIES and an empty address or city. Postcode is never
    // checked.
    if (cardType.equals("") || cardNo.length() < 12 || firstName.equals("") || lastName.equals("") || cv2.length() < 3
        || month > 12 || year < 0
        || (TaxiProApp.getConfig().CREDIT_CARD_ASK_ADDRESS && (!TaxiProApp.getConfig().CREDIT_CARD_COUNTRIES
            .containsKey(countryName) || address1.equals("") || city.equals("")))) {
      TaxiPro.showAlert(getString(R.string.all_fields_are_mandatory));
    } else {
      // Valid details go only to an activity implementing OnSaveCreditCardListener. The country
      // name is mapped to its CREDIT_CARD_COUNTRIES value, or to an empty string when no name is
      // selected. The dialog is not dismissed here.
      if (getActivity() instanceof OnSaveCreditCardListener) {

        ((OnSaveCreditCardListener) getActivity()).onSaveCreditCard(cardType, cardNo, firstName, lastName, month,
            year, cv2, address1, city, postcode, (countryName != null && !countryName.equals("")) ? TaxiProApp
                .getConfig().CREDIT_CARD_COUNTRIES.get(countryName) : "", source);

      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Lets a DialogListener activity react to the cancel before the default handling runs.
    if (getActivity() instanceof Events.DialogListener) {
      ((Events.DialogListener) getActivity()).onDialogCancel(this);
    }
    super.onCancel(dialog);
  }

  public int getExistingCreditCardId() {
    return existingCreditCardId;
  }

  public void setExistingCreditCardId(int existingCreditCardId) {
    this.existingCreditCardId = existingCreditCardId;
  }

  public int getSource() {
    return source;
  }

  public void setSource(int source) {
    this.source = source;
  }
}
