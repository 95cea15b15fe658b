/*
 * Holds the signed-in user's details and permissions as plain fields with getters and setters;
 * getFullName is the only derived value. No setter validates its input or changes any other field.
 */
package com.ralvirex.premium.taxipro.model.entities;

/**
 * The signed-in user. username is the e-mail address used to sign in; password holds the MD5 hash
 * of the password.
 */
public class Profile {

    /**
     * 0 until setUserId is called.
     */
    private int userId;
    private String username;
    /**
     * Kept apart from username: setting newUserName leaves username as it was.
     */
    private String newUserName;
    /**
     * Holds whatever the setter is given; no hashing is done here.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String phone;
    private String addressText;
    private String city;
    private String zipCode;
    private String country;
    /**
     * Roles are one string that is not split or parsed here; the permission flags below are set
     * separately, not derived from it.
     */
    private String roles;
    /**
     * All four flags default to false, so a fresh Profile reports that the user can neither book
     * nor pay either way until they are set.
     */
    private boolean admin;
    private boolean book;
    private boolean payCash;
    private boolean payCreditCard;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNewUserName() {
        return newUserName;
    }

    public void setNewUserName(String newUserName) {
        this.newUserName = newUserName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean canBook() {
        return book;
    }

    public void setBook(boolean book) {
        this.book = book;
    }

    public boolean canPayCash() {
        return payCash;
    }

    public void setPayCash(boolean payCash) {
        this.payCash = payCash;
    }

    public boolean canPayCreditCard() {
        return payCreditCard;
    }

    public void setPayCreditCard(boolean payCreditCard) {
        this.payCreditCard = payCreditCard;
    }

    /**
     * Joins the two names with one space; Java turns a null part into the text "null", so with
     * lastName unset the result ends in " null", and with both names empty it is a single space.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }
}
