/*
 * Reads a login reply into a Login object, which initialise creates on the first event. parse
 * matches names anywhere in the reply. It copies user-profile fields onto the object from
 * login.getProfile(), while Token goes on the Login itself. No list is read, so addListItem does
 * nothing.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.JSON;
import com.ralvirex.premium.taxipro.model.entities.Login;

public class LoginResponse extends BaseResponse
{
    private Login login;

    public void addListItem ()
    {
    }

    protected void initialise ()
    {
        login = new Login ();
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        if (name.equals ("AddressText"))
        {
            // The array name is not checked, so a name repeated in nested objects overwrites the
            // earlier value.
            login.getProfile ().setAddressText (value);
        }
        else if (name.equals ("CanBook"))
        {
            // Boolean.parseBoolean gives true only for true, in any letter case; YES, 1 and null
            // give false, unlike the YES flags in the offer responses.
            login.getProfile ().setBook (Boolean.parseBoolean (value));
        }
        else if (name.equals ("CanPayCash"))
        {
            login.getProfile ().setPayCash (Boolean.parseBoolean (value));
        }
        else if (name.equals ("CanPayCreditCard"))
        {
            login.getProfile ().setPayCreditCard (Boolean.parseBoolean (value));
        }
        else if (name.equals ("City"))
        {
            login.getProfile ().setCity (value);
        }
        else if (name.equals ("Country"))
        {
            login.getProfile ().setCountry (value);
        }
        else if (name.equals ("FirstName"))
        {
            login.getProfile ().setFirstName (value);
        }
        else if (name.equals ("LastName"))
        {
            login.getProfile ().setLastName (value);
        }
        else if (name.equals ("IsAdmin"))
        {
            login.getProfile ().setAdmin (Boolean.parseBoolean (value));
        }
        else if (name.equals ("NewUserName"))
        {
            login.getProfile ().setNewUserName (value);
        }
        else if (name.equals ("Password"))
        {
            login.getProfile ().setPassword (value);
        }
        else if (name.equals ("Roles"))
        {
            login.getProfile ().setRoles (value);
        }
        else if (name.equals ("Telephone"))
        {
            login.getProfile ().setPhone (value);
        }
        else if (name.equals ("UserId"))
        {
            // UserId must be numeric; parseInt throws NumberFormatException on null or other text.
            login.getProfile ().setUserId (Integer.parseInt (value));
        }
        else if (name.equals ("UserName"))
        {
            login.getProfile ().setUsername (value);
        }
        else if (name.equals ("ZipCode"))
        {
            login.getProfile ().setZipCode (value);
        }
        else if (name.equals ("Token"))
        {
            // The token is stored on the Login, not on the profile.
            login.setToken (value);
        }
    }

    public Login getLogin ()
    {
        return login;
    }

    public void setLogin (Login login)
    {
        this.login = login;
    }
}
