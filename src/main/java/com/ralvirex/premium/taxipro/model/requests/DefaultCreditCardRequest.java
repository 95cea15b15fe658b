package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.DefaultCreditCardResponse;

/**
 * Asks for the user's default credit card with the GetDefaultCreditCard method. Only the common
 * fields are sent.
 */
public class DefaultCreditCardRequest extends BaseRequest {

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new DefaultCreditCardResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetDefaultCreditCard";
    }

}
