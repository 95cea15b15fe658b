package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

/**
 * Signs in with the Login method. The password is the MD5 hash, never the clear text.
 */
public class LoginRequest extends BaseRequest {

    protected String username;
    protected String password;
    protected String version;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new LoginResponse();
    }

    @Override
    public String getRequestMethod() {
        return "Login";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
