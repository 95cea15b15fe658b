package com.ralvirex.premium.taxipro.model.entities;

/**
 * A push registration id and the app version code it was registered for.
 */
public class PushNotificationId {

    private String registrationId;
    private int version;

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
