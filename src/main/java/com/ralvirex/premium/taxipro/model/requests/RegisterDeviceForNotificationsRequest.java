package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.RegisterResponse;

/**
 * Registers the device's push registration id for the signed-in user with the
 * RegisterDeviceForNotifications method.
 */
public class RegisterDeviceForNotificationsRequest extends BaseRequest {

    protected String registrationId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new RegisterResponse();
    }

    @Override
    public String getRequestMethod() {
        return "RegisterDeviceForNotifications";
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

}
