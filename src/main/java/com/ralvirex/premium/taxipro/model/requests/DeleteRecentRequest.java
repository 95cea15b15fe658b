package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SaveFavouriteResponse;

/**
 * Deletes a recent address, by its point-of-interest id, with the DeleteRecent method. Callers
 * only check success.
 */
public class DeleteRecentRequest extends BaseRequest {

    protected int recentId;

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new SaveFavouriteResponse();
    }

    @Override
    public String getRequestMethod() {
        return "DeleteRecent";
    }

    public void setRecentId(int recentId) {
        this.recentId = recentId;
    }

}
