/*
 * A stored card as three plain fields: id, the number text and a valid flag, which is false until
 * setValid(true) and is never computed here.
 */
package com.ralvirex.premium.taxipro.model.entities;

public class CreditCard {

    private int id;
    private String number;
    private boolean valid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
