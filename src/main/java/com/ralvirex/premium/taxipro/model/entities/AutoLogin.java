package com.ralvirex.premium.taxipro.model.entities;

/**
 * Stored credentials for signing in at start-up; the password is the MD5 hash that was sent to the server.
 */
public class AutoLogin {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
