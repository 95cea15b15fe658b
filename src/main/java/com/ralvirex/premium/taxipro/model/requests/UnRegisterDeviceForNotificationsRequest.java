/*
 * Holds the device token to send under the UnRegisterDeviceForNotifications method name, and reads
 * the reply as a LoginResponse.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

/**
 * Stops push notifications for the device with the UnRegisterDeviceForNotifications method.
 */
public class UnRegisterDeviceForNotificationsRequest extends BaseRequest {

    /**
     * Kept non-private so the base class's walk over instance fields writes it into the JSON; a
     * private field would be left out.
     */
    protected String deviceToken;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new LoginResponse();
    }

    @Override
    public String getRequestMethod() {
        return "UnRegisterDeviceForNotifications";
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

}
