/*
 * Runs the booking dialog in two stages. The first is a form for pickup, drop-off, time, driver
 * note and payment choice; the second is an offer view with the price and a Book Now button.
 * Actions go to the hosting activity through BookingActionListener, and without such a host the
 * confirm buttons just dismiss. When onBookingContinue returns true, the form is locked behind a
 * progress view until setBookingOffer delivers the offer, which shows the price and any
 * pre-authorisation and enables Book Now. Pressing back while Book Now is visible, or calling
 * showCreateBooking, returns to the form.
 */
package com.ralvirex.premium.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiPro;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.entities.Booking;
import com.ralvirex.premium.taxipro.model.entities.BookingOffer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BookingFragment extends DialogFragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * Implemented by the hosting activity. The return value of onBookingContinue decides whether
     * the dialog switches to its waiting state.
     */
    public interface BookingActionListener {
        boolean onBookingContinue(Booking booking, BookingFragment fragment);

        void onBookingPickup(Booking booking);

        void onBookingDropoff(Booking booking);

        void onBookNow(BookingOffer offer, BookingFragment fragment, boolean cvv2Required, String cvv2);
    }

    private View rootView = null;
    private Booking booking;
    private BookingOffer bookingOffer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_booking, null);

        // The else belongs to the inner check, so only a logged-in session chooses the controls. A
        // profile that can pay by card sees cash and card buttons; any other profile sees a single
        // confirm button. With no login the layout defaults are kept.
        if (TaxiProApp.getSession().LOGIN != null)
            if (TaxiProApp.getSession().PROFILE.canPayCreditCard()) {
                rootView.findViewById(R.id.llPaymentOptions).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.llPaymentOptions).setVisibility(View.GONE);
                rootView.findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
            }


        if (booking != null) {
            ((TextView) rootView.findViewById(R.id.txtPickupAddress)).setText(booking.getPickup().getUIDisplay());

            if (booking.getDropoff() != null)
                ((TextView) rootView.findViewById(R.id.txtDropOffAddress)).setText(booking.getDropoff().getUIDisplay());

            // The pickup time label shows ASAP when the stored time is not in the future.
            setDateView(booking.getTimeStamp());
        }

        rootView.findViewById(R.id.btnConfirm).setOnClickListener(this);
        rootView.findViewById(R.id.btnPayCash).setOnClickListener(this);
        rootView.findViewById(R.id.btnPayCredit).setOnClickListener(this);
        rootView.findViewById(R.id.llPickupAddress).setOnClickListener(this);
        rootView.findViewById(R.id.llDropoffAddress).setOnClickListener(this);
        rootView.findViewById(R.id.llPickupTime).setOnClickListener(this);
        rootView.findViewById(R.id.llDriverNote).setOnClickListener(this);
        rootView.findViewById(R.id.btnBookNow).setOnClickListener(this);
        // The root view takes focus so that its key listener receives back presses, which onKey
        // uses to leave the offer stage.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        rootView.findViewById(R.id.lblPreAuthPrice).setOnClickListener(this);
        rootView.findViewById(R.id.btnDismiss).setOnClickListener(this);

        return rootView;
    }

    /**
     * Returns null when the activity does not implement the listener, so every caller checks the
     * result before use.
     */
    private BookingActionListener getBookingActionListener() {
        return (getActivity() instanceof BookingActionListener) ? (BookingActionListener) getActivity() : null;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public BookingOffer getBookingOffer() {
        return bookingOffer;
    }

    /**
     * showBookingOffer reads views from rootView, so this must be called after onCreateView.
     */
    public void setBookingOffer(BookingOffer value) {
        bookingOffer = value;
        showBookingOffer();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.llPickupAddress:
                llPickup_Click();
                break;
            case R.id.llDropoffAddress:
                llDropoff_Click();
                break;
            case R.id.llPickupTime:
                llPickupDate_Click();
                break;
            case R.id.llDriverNote:
                llDriverNote_Click();
                break;
            case R.id.lblPreAuthPrice:
                preAuthPriceClick();
                break;
            // Paying cash and the single confirm button share one handler, and both set cash
            // payment.
            case R.id.btnPayCash:
            case R.id.btnConfirm:
                btnConfirm_Click();
                break;
            case R.id.btnPayCredit:
                btnPayCredit_Click();
                break;
            case R.id.btnBookNow:
                btnBookNow_Click();
                break;
            case R.id.btnDismiss:
                btnDismissClick();
                break;
        }
    }

    /**
     * Reverses preAuthPriceClick: the description fades from opaque to transparent while its
     * height shrinks from the target to zero over 500 ms. Fill-after keeps the final faded,
     * collapsed state.
     */
    private void btnDismissClick() {
        final View preAuthDescription = rootView.findViewById(R.id.llPreAuthDescription);

        preAuthDescription.setVisibility(View.VISIBLE);
        preAuthDescription.measure(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // The target is half the dialog's current height, independent of the measured content; for
        // example, an 800 px root gives 400.
        final int targetHeight = rootView.getHeight() / 2;

        preAuthDescription.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_up_50_percent));
        AnimationSet fadeUp = new AnimationSet(true);
        fadeUp.setFillAfter(true);
        fadeUp.setFillEnabled(true);
        fadeUp.setDuration(500);

        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(500);

        Animation expand = new Animation() {
            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At interpolatedTime 0.25 with a 400 px target, the height is round(0.75 × 400) =
                // 300.
                preAuthDescription.getLayoutParams().height = Math.round((1 - interpolatedTime) * targetHeight);
                preAuthDescription.requestLayout();
            }
        };
        expand.setDuration(500);

        fadeUp.addAnimation(fade);
        fadeUp.addAnimation(expand);
        preAuthDescription.startAnimation(fadeUp);
    }

    private void preAuthPriceClick() {
        final View preAuthDescription = rootView.findViewById(R.id.llPreAuthDescription);

        preAuthDescription.setVisibility(View.VISIBLE);
        // The height starts at 1 px so the panel is laid out collapsed before it grows.
        preAuthDescription.getLayoutParams().height = 1;
        preAuthDescription.requestLayout();
        preAuthDescription.measure(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        final int targetHeight = rootView.getHeight() / 2;

        preAuthDescription.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_up_50_percent));
        AnimationSet fadeUp = new AnimationSet(true);
        fadeUp.setFillAfter(true);
        fadeUp.setFillEnabled(true);
        fadeUp.setDuration(500);

        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(500);

        Animation expand = new Animation() {
            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows in step with the interpolated time; for example, halfway through a
                // 400 px target the height is 200.
                preAuthDescription.getLayoutParams().height = Math.round(targetHeight * interpolatedTime);
                preAuthDescription.requestLayout();
            }
        };
        expand.setDuration(500);

        fadeUp.addAnimation(fade);
        fadeUp.addAnimation(expand);
        preAuthDescription.startAnimation(fadeUp);
    }

    /**
     * Marks the booking as cash and asks the listener to continue. Only a true reply locks the
     * form into the waiting state; otherwise it stays editable.
     */
    protected void btnConfirm_Click() {
        booking.setPayment(Booking.PaymentType.Cash);
        if (getBookingActionListener() != null) {
            if (getBookingActionListener().onBookingContinue(booking, this))
                showProgress();
        } else
            dismiss();
    }

    protected void btnPayCredit_Click() {
        // Card payment needs a destination. Without one an alert is shown, and acknowledging it
        // opens drop-off selection, which also dismisses this dialog.
        if (booking.getDropoff() == null) {
            TaxiPro.showAlert(getString(R.string.destination_required), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    llDropoff_Click();
                }
            });
        } else {
            // Account is the payment type recorded when the user picks card payment.
            booking.setPayment(Booking.PaymentType.Account);

            if (getBookingActionListener() != null) {
                if (getBookingActionListener().onBookingContinue(booking, this))
                    showProgress();
            } else
                dismiss();
        }
    }

    protected void btnBookNow_Click() {
        // Book Now hands over the current offer with no CVV2 requirement and an empty CVV2 string.
        if (getBookingActionListener() != null)
            getBookingActionListener().onBookNow(bookingOffer, this, false, "");
    }

    protected void llPickup_Click() {
        if (getBookingActionListener() != null)
            getBookingActionListener().onBookingPickup(booking);

        // The dialog is dismissed whether or not a listener exists, so address selection continues
        // outside this dialog.
        dismiss();
    }

    protected void llDropoff_Click() {
        if (getBookingActionListener() != null)
            getBookingActionListener().onBookingDropoff(booking);

        dismiss();
    }

    protected void llPickupDate_Click() {
        DateTimePickerFragment datePicker = new DateTimePickerFragment();
        datePicker.setOnDateSelectedListener(new DateTimePickerFragment.DateSelectedListener() {
            @Override
            public void onDateSelected(Calendar date) {
                // The picked time is written to the booking, and the label is refreshed at once.
                booking.setTimeStamp(date);
                setDateView(date);
            }
        });

        datePicker.show(getActivity().getSupportFragmentManager(), "datepicker");
    }

    @SuppressLint("SimpleDateFormat")
    protected void setDateView(Calendar date) {
        // Any time at or before now reads as ASAP. A later time shows the day, the abbreviated
        // month and the 24-hour time.
        if (date.compareTo(Calendar.getInstance()) <= 0)
            ((TextView) rootView.findViewById(R.id.txtPickupTime)).setText(getActivity().getResources().getString(
                    R.string.asap));
        else {
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMM 'at' HH:mm");
            ((TextView) rootView.findViewById(R.id.txtPickupTime)).setText(fmt.format(date.getTime()));
        }
    }

    protected void llDriverNote_Click() {
        AddDriverNoteFragment addDriverNote = new AddDriverNoteFragment();
        addDriverNote.setDriverNote(booking.getNote());
        addDriverNote.setAddDriverNoteListener(new AddDriverNoteFragment.AddDriverNoteClickListener() {
            @Override
            public void onAddDriverNote(String note) {
                // The note is written straight onto the booking; nothing else in this dialog
                // changes.
                booking.setNote(note);
            }
        });
        addDriverNote.show(getFragmentManager(), "adddrivernote");
    }

    /**
     * Waiting state: hides the note and payment controls and removes clicks from the address and
     * time rows so the booking can't change mid-request. Book Now is shown but stays disabled
     * until an offer arrives.
     */
    private void showProgress() {
        rootView.findViewById(R.id.llDriverNote).setVisibility(View.GONE);
        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llPickupAddress).setOnClickListener(null);
        rootView.findViewById(R.id.llDropoffAddress).setOnClickListener(null);
        rootView.findViewById(R.id.llPickupTime).setOnClickListener(null);
        rootView.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
        rootView.findViewById(R.id.llPaymentOptions).setVisibility(View.GONE);
        rootView.findViewById(R.id.btnBookNow).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btnBookNow).setEnabled(false);
    }

    /**
     * Restores the editable form: it reattaches the row clicks removed by showProgress and hides
     * every offer element. The payment choice is offered only when the profile can pay by card and
     * the drop-off has non-empty address text, since card payment requires a destination.
     */
    public void showCreateBooking() {
        rootView.findViewById(R.id.llDriverNote).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.llPickupAddress).setOnClickListener(this);
        rootView.findViewById(R.id.llDropoffAddress).setOnClickListener(this);
        rootView.findViewById(R.id.llPickupTime).setOnClickListener(this);
        if (!TaxiProApp.getSession().PROFILE.canPayCreditCard() || booking.getDropoff() == null || booking.getDropoff().getAddressText() == null || booking.getDropoff().getAddressText().equals("")) {
            rootView.findViewById(R.id.llPaymentOptions).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.llPaymentOptions).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.btnBookNow).setVisibility(View.GONE);
        rootView.findViewById(R.id.btnBookNow).setEnabled(false);
        rootView.findViewById(R.id.llNoPax).setVisibility(View.GONE);
        rootView.findViewById(R.id.llPrice).setVisibility(View.GONE);
        rootView.findViewById(R.id.lblPreAuthPrice).setVisibility(View.GONE);
        rootView.findViewById(R.id.llPreAuthDescription).setVisibility(View.GONE);
    }

    private void showBookingOffer() {
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.btnBookNow).setEnabled(true);
        rootView.findViewById(R.id.llNoPax).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llPrice).setVisibility(View.VISIBLE);

        // A positive price is shown with the currency to two decimals and a fixed or estimated tag
        // taken from the pricing method. A price of zero or below shows payment at the end of the
        // journey and hides the tag.
        if (bookingOffer.getPrice() > 0) {
            ((TextView) rootView.findViewById(R.id.txtPrice)).setText(String.format("%s %.2f",
                    bookingOffer.getCurrency(), bookingOffer.getPrice()));
            rootView.findViewById(R.id.txtPriceType).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txtPriceType)).setText(bookingOffer.getPricingMethod().equals("fixed") ? getString(R.string.fixed_brackets)
                    : getString(R.string.estimated_brackets));

            // Pre-authorisation details appear only when the booking holds a card id other than 0
            // and the offer's pre-auth price is non-empty. The description panel then starts
            // expanded.
            if (booking.getCreditCardId() != 0 && !bookingOffer.getPreAuthPrice().equals("")) {
                TextView txtPreAuthDetails = ((TextView) rootView.findViewById(R.id.lblPreAuthPrice));
                txtPreAuthDetails.setText(String.format(getString(R.string.pre_auth_message,
                        bookingOffer.getCurrency(), bookingOffer.getPreAuthPrice())));
                txtPreAuthDetails.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.llPreAuthDescription).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.lblEstimatedAmount)).setText(String.format("%s %.2f",
                        bookingOffer.getCurrency(), bookingOffer.getPrice()));
                ((TextView) rootView.findViewById(R.id.lblPreAuthAmount)).setText(String.format("%s %s",
                        bookingOffer.getCurrency(), bookingOffer.getPreAuthPrice()));
            }
        } else {
            ((TextView) rootView.findViewById(R.id.txtPrice)).setText(R.string.pay_at_end_of_journey);
            rootView.findViewById(R.id.txtPriceType).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;

        // Back from the offer view returns to the booking form
        if (keyCode == KeyEvent.KEYCODE_BACK && rootView.findViewById(R.id.btnBookNow).getVisibility() == View.VISIBLE) {
            showCreateBooking();
            handled = true;
        }

        // Returning true consumes back and keeps the dialog open at the form. In the form stage
        // back is left to default handling.
        return handled;
    }
}
