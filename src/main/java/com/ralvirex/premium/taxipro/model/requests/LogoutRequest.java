package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

/**
 * Signs out with the Logout method. Only the common fields, including the token, are sent.
 */
public class LogoutRequest extends BaseRequest {

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new LoginResponse();
    }

    @Override
    public String getRequestMethod() {
        return "Logout";
    }

}
