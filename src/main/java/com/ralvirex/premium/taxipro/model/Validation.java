package com.ralvirex.premium.taxipro.model;

import java.util.regex.Pattern;

public class Validation {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /**
     * A local part, "@" and a domain ending in a dot and at least two letters; surrounding spaces
     * make the address invalid.
     */
    public static boolean isValidEmailAddress(String email) {
        return EMAIL.matcher(email).matches();
    }
}
