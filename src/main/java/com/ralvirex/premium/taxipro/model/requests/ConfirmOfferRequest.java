/*
 * Request that confirms an offer by id under the ConfirmOffer method. It carries card id, CV2,
 * full name, phone and pre-authorisation price values set through its accessors, and supplies a
 * ConfirmOfferResponse for the reply.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ConfirmOfferResponse;

public class ConfirmOfferRequest extends BaseRequest {

    /**
     * Boxed Integer, so it stays null when no card id is set, whereas the primitive offerId
     * defaults to 0.
     */
    protected Integer creditCardId;
    protected String cv2;
    protected String fullName;
    protected int offerId;
    protected String phoneNo;
    /**
     * Held as text; this class does no numeric parsing or formatting of it.
     */
    protected String preAuthPrice;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new ConfirmOfferResponse();
    }

    @Override
    public String getRequestMethod() {
        return "ConfirmOffer";
    }

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public Integer getCreditCardId() {
        return creditCardId;
    }

    public void setCreditCardId(Integer creditCardId) {
        this.creditCardId = creditCardId;
    }

    /**
     * The phone accessors read and write the phoneNo field.
     */
    public String getPhone() {
        return phoneNo;
    }

    public void setPhone(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPreAuthPrice() {
        return preAuthPrice;
    }

    public void setPreAuthPrice(String preAuthPrice) {
        this.preAuthPrice = preAuthPrice;
    }

    public String getCv2() {
        return cv2;
    }

    public void setCv2(String cv2) {
        this.cv2 = cv2;
    }

}
