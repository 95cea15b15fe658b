package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * Reads whether the server accepted the phone number and sent it the validation code.
 */
public class ValidatePhoneNumberResponse extends BaseResponse
{
    private boolean validPhoneNumber;

    protected void initialise ()
    {
        validPhoneNumber = false;
    }

    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        if (event.getName ().equals ("IsValidPhoneNumber"))
        {
            validPhoneNumber = Boolean.parseBoolean (event.getValue ());
        }
    }

    public boolean isValidPhoneNumber ()
    {
        return validPhoneNumber;
    }
}
