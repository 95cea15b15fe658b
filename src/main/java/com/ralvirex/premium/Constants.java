/*
 * String keys, each equal to its own constant name, for latitude, longitude and a point of
 * interest's id, name and title.
 */
package com.ralvirex.premium;

public class Constants {
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String POI_ID = "POI_ID";
    public static final String POI_NAME = "POI_NAME";
    public static final String POI_TITLE = "POI_TITLE";
}
