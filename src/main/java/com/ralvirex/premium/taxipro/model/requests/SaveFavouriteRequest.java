/*
 * Request for the SaveFavourite method that holds an Address plus a favourite id and name. It
 * writes the address details into the request JSON through addToJSON and supplies a
 * SaveFavouriteResponse for the reply.
 */
package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SaveFavouriteResponse;

public class SaveFavouriteRequest extends BaseRequest {

    private Address address;
    protected int favouriteId;
    protected String favouriteName;

    /**
     * With a null address nothing is appended. Otherwise eight fields are added, each preceded by
     * a comma, so the appended text always starts with a comma and follows whatever the builder
     * already holds.
     */
    @Override
    protected void addToJSON(StringBuilder result) {

        if (address != null) {
            result.append(",");
            // The address key carries the getDisplay text, which is separate from the addressText
            // field sent below.
            result.append(getJSONString("address", address.getDisplay()));
            result.append(",");
            result.append(getJSONString("latitude", address.getLatitude()));
            result.append(",");
            result.append(getJSONString("longitude", address.getLongitude()));

            result.append(",");
            // The address id is sent under the key geographyAddressId, not addressId.
            result.append(getJSONString("geographyAddressId", address.getAddressId()));
            result.append(",");
            result.append(getJSONString("houseNumberOrBusinessName", address.getHouseNumberOrBusinessName()));
            result.append(",");
            result.append(getJSONString("addressText", address.getAddressText()));
            result.append(",");
            result.append(getJSONString("streetText", address.getStreetText()));
            result.append(",");
            result.append(getJSONString("streetName", address.getStreetName()));
        }

    }

    @Override
    public BaseResponse createResponse() {
        return new SaveFavouriteResponse();
    }

    @Override
    public String getRequestMethod() {
        return "SaveFavourite";
    }

    public int getFavouriteId() {
        return favouriteId;
    }

    public void setFavouriteId(int favouriteId) {
        this.favouriteId = favouriteId;
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public void setFavouriteName(String favouriteName) {
        this.favouriteName = favouriteName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

}
