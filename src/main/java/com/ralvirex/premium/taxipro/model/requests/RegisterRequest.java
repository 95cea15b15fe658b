package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.RegisterResponse;

/**
 * Creates an account with the Register method. The reply signs the new user in.
 */
public class RegisterRequest extends BaseRequest {

    protected String email;
    protected String fullName;
    protected String phone;
    protected String password;
    protected String clearPassword;
    protected String version;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new RegisterResponse();
    }

    @Override
    public String getRequestMethod() {
        return "Register";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClearPassword(String clearPassword) {
        this.clearPassword = clearPassword;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
