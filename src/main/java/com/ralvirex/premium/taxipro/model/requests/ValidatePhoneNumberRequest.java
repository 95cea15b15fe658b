/*
 * Holds the number and code for the ValidatePhoneNumber method; its reply is read into
 * ValidatePhoneNumberResponse, whose IsValidPhoneNumber flag says whether the server accepted the
 * number.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ValidatePhoneNumberResponse;

/**
 * Asks the server to send validationCode to phoneNumber with the ValidatePhoneNumber method.
 */
public class ValidatePhoneNumberRequest extends BaseRequest {

    protected String phoneNumber;
    protected String validationCode;

    /**
     * Left empty because both protected fields are already written as "phoneNumber" and
     * "validationCode" by the base class's walk over non-private fields.
     */
    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new ValidatePhoneNumberResponse();
    }

    @Override
    public String getRequestMethod() {
        return "ValidatePhoneNumber";
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

}
