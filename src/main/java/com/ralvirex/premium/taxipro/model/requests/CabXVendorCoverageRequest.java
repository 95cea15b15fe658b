package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CabXVendorCoverageResponse;

/**
 * Asks for the areas covered by the vendors with the GetCabXVendorCoverage method. Only the common
 * fields are sent.
 */
public class CabXVendorCoverageRequest extends BaseRequest {

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new CabXVendorCoverageResponse();
    }

    @Override
    public String getRequestMethod() {
        return "GetCabXVendorCoverage";
    }

}
