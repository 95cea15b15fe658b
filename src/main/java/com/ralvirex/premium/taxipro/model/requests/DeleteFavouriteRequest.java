package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SaveFavouriteResponse;

/**
 * Deletes a favourite with the DeleteFavourite method. Callers only check success.
 */
public class DeleteFavouriteRequest extends BaseRequest {

    protected int favouriteId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new SaveFavouriteResponse();
    }

    @Override
    public String getRequestMethod() {
        return "DeleteFavourite";
    }

    public void setFavouriteId(int favouriteId) {
        this.favouriteId = favouriteId;
    }

}
