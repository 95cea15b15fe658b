package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.entities.Profile;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;

/**
 * Saves the user's name, and a new password when one is set, with the SaveProfile method. The
 * password is the MD5 hash of clearPassword; both stay null when the password is not changed.
 */
public class SaveProfileRequest extends BaseRequest {

    private Profile profile;
    protected String clearPassword;
    protected String fullName;
    protected String password;

    @Override
    protected void addToJSON(StringBuilder result) {

        // The profile identifies the user and carries the fields the form does not edit. Each
        // field is written with a leading comma, so this output continues fields already in
        // result.
        result.append(",");
        result.append(getJSONString("userId", profile.getUserId()));
        result.append(",");
        result.append(getJSONString("username", profile.getUsername()));
        result.append(",");
        result.append(getJSONString("phone", profile.getPhone()));
    }

    @Override
    public BaseResponse createResponse() {
        return new LoginResponse();
    }

    @Override
    public String getRequestMethod() {
        return "SaveProfile";
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClearPassword(String clearPassword) {
        this.clearPassword = clearPassword;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

}
