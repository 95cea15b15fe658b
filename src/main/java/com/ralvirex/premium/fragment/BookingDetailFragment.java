/*
 * Shows one booking's pickup time, status, price and payment type, plus optional route and car or
 * driver sections. It picks a tracking layout or a plain view layout from the booking status. The
 * booking must be set before the view is created. setCar and setRoute may arrive later and refresh
 * their sections in place, because both helpers check rootView first. For a dispatched booking the
 * distance and duration fields show the car's figures; for other statuses they show the route's.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.premium.R;
import com.ralvirex.premium.TaxiProApp;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingRoute;
import com.ralvirex.premium.taxipro.model.entities.CarDetails;

import java.util.Locale;

public class BookingDetailFragment extends Fragment {

    private View rootView = null;
    private BookingDescription booking = null;
    private CarDetails car = null;
    private BookingRoute route = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A non-null booking that is not DISPATCHED gets the track layout. A dispatched booking,
        // or no booking at all, gets the view layout.
        if (booking != null && booking.getStatus() != BookingDescription.BookingStatus.DISPATCHED)
            rootView = inflater.inflate(R.layout.fragment_booking_detail_track, null);
        else
            rootView = inflater.inflate(R.layout.fragment_booking_detail_view, null);

        // The status label is looked up by a string resource name made from the lower-cased
        // status. The price is the confirmed price only for a COMPLETED booking that has one, and
        // the quoted price otherwise. Payment reads as card whenever a non-empty card number is
        // stored.
        if (booking != null) {
            String pickupDate = DateFormat.getMediumDateFormat(getActivity()).format(booking.getPickupTime().getTime());
            String pickupTime = DateFormat.getTimeFormat(getActivity()).format(booking.getPickupTime().getTime());

            ((TextView) rootView.findViewById(R.id.lblPickupDate))
                    .setText(String.format("%s %s", pickupDate, pickupTime));
            ((TextView) rootView.findViewById(R.id.lblStatus)).setText(TaxiProApp
                    .getStringByName(String.valueOf(booking.getStatus()).toLowerCase(Locale.UK)));
            ((TextView) rootView.findViewById(R.id.lblPrice)).setText(String.format("%s %.2f", booking.getCurrency(),
                    booking.getStatus() == BookingDescription.BookingStatus.COMPLETED && booking.getConfirmedPrice() != null ? booking
                            .getConfirmedPrice() : booking.getPrice()));

            ((TextView) rootView.findViewById(R.id.lblPayment))
                    .setText(booking.getCreditCardNo() != null && booking.getCreditCardNo().length() != 0 ? getString(R.string.pay_credit_card)
                            : getString(R.string.pay_cash));

            // The route is optional at this point; if it is set later, setRoute fills in the same
            // fields.
            if (route != null)
                setRouteInfo();

            setCarInfo();
        } else {
            // With no booking the booking section is hidden and the car section is left as the
            // layout defines it.
            rootView.findViewById(R.id.frBooking).setVisibility(View.GONE);
        }

        return rootView;
    }

    private void setRouteInfo() {
        // The route distance is divided by 1000 before formatting, so 2500 becomes 2.5.
        if (rootView != null && route != null) {
            ((TextView) rootView.findViewById(R.id.lblDistance)).setText(Extensions.toDistance(route.getDistance() / 1000f));
            ((TextView) rootView.findViewById(R.id.lblDuration)).setText(route.getDurationText());
        }
    }

    private void setCarInfo() {
        // Car details appear only when a driver name is present. Otherwise the vehicle frame is
        // hidden, which also covers a car that arrives before a driver is assigned.
        if (rootView != null && car != null && car.getDriverFullName() != null && !car.getDriverFullName().equals("")) {
            ((TextView) rootView.findViewById(R.id.lblDriverName)).setText(car.getDriverFullName());
            ((TextView) rootView.findViewById(R.id.lblReg)).setText(car.getVehicleRegistrationNumber());
            ((TextView) rootView.findViewById(R.id.lblModel)).setText(car.getVehicleModel());
            ((TextView) rootView.findViewById(R.id.lblColour)).setText(car.getVehicleColour());
            ((ImageView) rootView.findViewById(R.id.imgDriver)).setImageBitmap(car.getImage());

            // For a dispatched booking the car's distance and ETA overwrite any route figures
            // already shown in the same two fields.
            if (booking.getStatus() == BookingDescription.BookingStatus.DISPATCHED) {
                // The ETA is split into whole hours and leftover minutes, dropping the seconds.
                // For example, 4000 seconds gives 1 hour and 6 minutes (4000 − 3600 = 400, and 400
                // / 60 = 6). 500 seconds gives 0 hours and 8 minutes, which is shown without the
                // hours part.
                int hours = car.getEtaSeconds() / 3600;
                int minutes = (car.getEtaSeconds() - (hours * 3600)) / 60;

                String etaTime;
                if (hours > 0)
                    etaTime = String.format(Locale.UK, "%d %s %d %s", hours, getString(R.string.hours), minutes,
                            getString(R.string.minutes));
                else
                    etaTime = String.format(Locale.UK, "%d %s", minutes, getString(R.string.minutes));

                ((TextView) rootView.findViewById(R.id.lblDistance)).setText(Extensions.toDistance(car.getDistance()));
                ((TextView) rootView.findViewById(R.id.lblDuration)).setText(etaTime);
            }
        } else if (rootView != null) {
            rootView.findViewById(R.id.frVehicle).setVisibility(View.GONE);
        }
    }

    public BookingDescription getBooking() {
        return booking;
    }

    public void setBooking(BookingDescription value) {
        booking = value;
    }

    public CarDetails getCar() {
        return car;
    }

    /**
     * Before onCreateView this only stores the car, which onCreateView then applies. Afterwards it
     * refreshes the car section at once.
     */
    public void setCar(CarDetails value) {
        car = value;
        setCarInfo();
    }

    public BookingRoute getRoute() {
        return route;
    }

    public void setRoute(BookingRoute value) {
        route = value;

        // Route figures are applied only to non-dispatched bookings, because dispatched ones use
        // these fields for the car's ETA. The booking must already be set when this runs.
        if (route != null && booking.getStatus() != BookingDescription.BookingStatus.DISPATCHED) {
            setRouteInfo();
        }
    }
}
