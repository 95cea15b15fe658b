package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.DefaultCreditCardResponse;

/**
 * Deletes a credit card with the DeleteCreditCard method. Callers only check success.
 */
public class DeleteCreditCardRequest extends BaseRequest {

    protected int creditCardId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new DefaultCreditCardResponse();
    }

    @Override
    public String getRequestMethod() {
        return "DeleteCreditCard";
    }

    public void setCreditCardId(int creditCardId) {
        this.creditCardId = creditCardId;
    }

}
