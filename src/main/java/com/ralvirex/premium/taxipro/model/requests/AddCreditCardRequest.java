package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.DefaultCreditCardResponse;

/**
 * Adds a credit card with the AddCreditCard method. The reply is read into a
 * DefaultCreditCardResponse.
 */
public class AddCreditCardRequest extends BaseRequest {

    protected String creditCardType;
    protected String creditCardNumber;
    protected String firstName;
    protected String lastName;
    protected int expiryMonth;
    protected int expiryYear;
    protected String cvv2;
    protected String address1;
    protected String city;
    protected String postCode;
    protected String country;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new DefaultCreditCardResponse();
    }

    @Override
    public String getRequestMethod() {
        return "AddCreditCard";
    }

    public void setCreditCardType(String creditCardType) {
        this.creditCardType = creditCardType;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
