/*
 * Extends the car location parse so that one CarDetails object collects the tracked position and
 * the driver and vehicle data. initialise points carLocation at that same object, so the inherited
 * parse and this one both write into it.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralvirex.premium.taxipro.model.entities.CarDetails;
import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * Parses the car and driver of a booking: the CarLocationResponse keys plus the driver and vehicle
 * fields. DriverImage is a base64 encoded image; null or empty leaves no image.
 */
public class CarDetailsResponse extends CarLocationResponse
{
    private CarDetails carDetails;

    @Override
    protected void initialise ()
    {
        carDetails = new CarDetails ();
        // This override replaces the parent's initialise. Without this line carLocation would stay
        // null, and super.parse would fail on the first location key.
        carLocation = carDetails;
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        // The parent handles the location keys first. None of them match a key below, so each
        // event is applied at most once.
        super.parse (event);
        String name = event.getName ();
        String value = event.getValue ();
        if (name.equals ("DriverFullName"))
        {
            carDetails.setDriverFullName (value);
        }
        else if (name.equals ("VehicleMake"))
        {
            carDetails.setVehicleMake (value);
        }
        else if (name.equals ("VehicleModel"))
        {
            carDetails.setVehicleModel (value);
        }
        else if (name.equals ("VehicleColour"))
        {
            carDetails.setVehicleColour (value);
        }
        else if (name.equals ("VehicleRegistrationNumber"))
        {
            carDetails.setVehicleRegistrationNumber (value);
        }
        else if (name.equals ("LocationDateTime"))
        {
            // Uses the event's own date conversion rather than the raw text.
            carDetails.setLocationDateTime (event.getDateValue ());
        }
        else if (name.equals ("DriverImage") && value != null && !value.equals (""))
        {
            // Base64.decode throws IllegalArgumentException on malformed text. decodeByteArray
            // returns null when the bytes are not an image.
            byte[] data = Base64.decode (value, Base64.DEFAULT);
            carDetails.setImage (BitmapFactory.decodeByteArray (data, 0, data.length));
        }
    }

    public CarDetails getCarDetails ()
    {
        return carDetails;
    }
}
