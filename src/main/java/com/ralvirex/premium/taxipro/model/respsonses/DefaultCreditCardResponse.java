/*
 * Collects the default card's id, number and validity from parse events into one CreditCard,
 * matching keys in any array.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.CreditCard;
import com.ralvirex.premium.taxipro.model.entities.JSON;

/**
 * Parses the user's default credit card. Without card keys the card keeps id 0 and is not valid.
 */
public class DefaultCreditCardResponse extends BaseResponse
{
    private CreditCard creditCard;

    protected void initialise ()
    {
        creditCard = new CreditCard ();
    }

    public void addListItem ()
    {
    }

    @Override
    public void parse (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue ();
        if (name.equals ("CreditCardId"))
        {
            // Throws NumberFormatException on null or non-integer text.
            creditCard.setId (Integer.parseInt (value));
        }
        else if (name.equals ("CreditCardNo"))
        {
            creditCard.setNumber (value);
        }
        else if (name.equals ("IsValid"))
        {
            // parseBoolean gives true only for "true" in any letter case; null or any other text
            // gives false.
            creditCard.setValid (Boolean.parseBoolean (value));
        }
    }

    public CreditCard getCreditCard ()
    {
        return creditCard;
    }
}
