/*
 * Turns a latitude and longitude into the app's Address entity with the platform Geocoder, using
 * only the nearest result. It picks a house number or building name and strips it from the street
 * name and from the joined address lines. The address is marked valid only when such a number or
 * name was found. An empty result or an IOException gives an unsuccessful response carrying a
 * localized invalid-address message.
 */
package com.ralvirex.premium.taxipro.model;

import android.location.Address;
import android.location.Geocoder;

import com.ralvirex.premium.taxipro.model.entities.ResponseMessage;
import com.ralvirex.premium.taxipro.model.requests.NearestAddressRequest;
import com.ralvirex.premium.taxipro.model.respsonses.NearestAddressResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GoogleReverseGeocoder extends ReverseGeocoderBase {
    @Override
    protected void findAddress(NearestAddressRequest request, NearestAddressResponse response) {
        Geocoder geo = new Geocoder(ModelLibrary.getInstance().getApplicationContext(), Locale.getDefault());
        try {
            List<Address> addresses = geo.getFromLocation(request.getLatitude(), request.getLongitude(), 1);
            if (addresses.size() > 0) {
                Address nearest = addresses.get(0);
                com.ralvirex.premium.taxipro.model.entities.Address addr = new com.ralvirex.premium.taxipro.model.entities.Address();
                addr.setAddressId("-1");
                addr.setHouseNumberOrBusinessName((nearest.getPremises() != null && !nearest.getPremises().equals("")) ? nearest.getPremises() : nearest.getSubThoroughfare());
                // Fallback: take the first whitespace-separated token of the first line when it is
                // digits followed by at most one word character, so "12A High Street" gives "12A"
                // while "High Street" gives nothing.
                if (addr.getHouseNumberOrBusinessName() == null && nearest.getAddressLine(0) != null) {
                    String num = nearest.getAddressLine(0).split("\\s")[0];
                    Pattern regexp = Pattern.compile("^\\d+\\w?$");
                    if (regexp.matcher(num).find(0))
                        addr.setHouseNumberOrBusinessName(num);
                }
                String streetName = nearest.getThoroughfare();
                if (addr.getHouseNumberOrBusinessName() != null && streetName != null) {
                    // Removes every occurrence of the number text from the thoroughfare, then
                    // trims what is left.
                    addr.setStreetName(streetName.replace(addr.getHouseNumberOrBusinessName(), "").trim());
                } else {
                    addr.setStreetName(streetName);
                }
                addr.setLatitude(nearest.getLatitude());
                addr.setLongitude(nearest.getLongitude());
                addr.setValidAddress(addr.getHouseNumberOrBusinessName() != null && !addr.getHouseNumberOrBusinessName().equals(""));

                StringBuilder addressBody = new StringBuilder();
                // largest address line index in use, -1 when there are none
                final int ind = nearest.getMaxAddressLineIndex();
                String sep = "";
                // With no address lines the loop does not run, and the address text is empty.
                for (int i = 0; i <= ind; i++) {
                    addressBody.append(sep);
                    addressBody.append(nearest.getAddressLine(i));
                    sep = ", ";
                }
                addr.setAddressText(addressBody.toString());

                addr.setFullStreetName(addressBody.toString());
                if (addr.getHouseNumberOrBusinessName() != null && !addr.getHouseNumberOrBusinessName().equals("")) {
                    // Pattern.quote makes the number match literally, and only its first
                    // occurrence is removed, so "12A High Street, Town" becomes "High Street,
                    // Town".
                    addr.setStreetText(addr.getAddressText().replaceFirst(Pattern.quote(addr.getHouseNumberOrBusinessName()), "").trim());
                } else {
                    addr.setStreetText(addr.getAddressText());
                }

                response.setAddress(addr);
                response.setSuccess(true);
            } else {
                response.setSuccess(false);
                ResponseMessage msg = new ResponseMessage();
                msg.setSummary(ModelLibrary.getStringByName("error_invalid_address"));
                response.setMessage(msg);
            }
        } catch (IOException e) {
            response.setSuccess(false);
            ResponseMessage msg = new ResponseMessage();
            msg.setSummary(ModelLibrary.getStringByName("error_invalid_address"));
            // Only this exact message, ignoring case, sets the SERVICEUNAVAILABLE code; other I/O
            // errors carry only the summary.
            if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Service not available")) {
                msg.setCode(SERVICEUNAVAILABLE);
            }
            response.setMessage(msg);
        }
    }
}
