package com.ralvirex.premium.taxipro.model.entities;

/**
 * A signed-in session: the token sent with each request and the user profile. The profile exists
 * from construction, so a response can fill it straight away.
 */
public class Login {

    private String token;
    private Profile profile = new Profile();

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
