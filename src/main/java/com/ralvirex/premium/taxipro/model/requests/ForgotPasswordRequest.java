package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

/**
 * Asks the server to e-mail a password reminder with the ForgotPassword method. Callers only check
 * success.
 */
public class ForgotPasswordRequest extends BaseRequest {

    protected String email;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new LoginResponse();
    }

    @Override
    public String getRequestMethod() {
        return "ForgotPassword";
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
