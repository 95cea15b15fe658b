/*
 * Models a point of interest as an Address with extra display data: a category code, title, text,
 * icon file names, ETA values and favourite and list bookkeeping. An instance is built empty or
 * copied from an existing Address, and plain setters then fill the extra fields. The icon-resource
 * getters turn stored image file names into drawable resource ids through ModelLibrary. The
 * overridden getFirstLine and getAddressBody let a title take precedence over the inherited
 * address text.
 */
package com.ralvirex.premium.taxipro.model.entities;

import com.ralvirex.premium.taxipro.model.ModelLibrary;

import java.util.Locale;

public class PointOfInterest extends Address {

    /**
     * Category codes, each a string beginning with POI_; match on the string value, because some
     * values differ from the constant name, for example HOTEL is POI_HOTELS and SPORTS_CENTER is
     * POI_SPORTCENTRE.
     */
    public static final String AIRPORT = "POI_AIRPORT";
    public static final String ARTS = "POI_ARTS";
    public static final String BANKS = "POI_BANKS";
    public static final String BUS = "POI_BUS";
    public static final String CINEMA = "POI_CINEMA";
    public static final String COFFEE = "POI_COFFEE";
    public static final String CONCERT = "POI_CONCERT";
    public static final String DENTIST = "POI_DENTIST";
    public static final String FAVOURITE = "POI_FAVOURITES";
    public static final String FERRY = "POI_FERRY";
    public static final String FOOD_ALL = "POI_FOOD_ALL";
    public static final String FOOD_CHINESE = "POI_FOOD_CHINESE";
    public static final String FOOD_FASTFOOD = "POI_FOOD_FASTFOOD";
    public static final String FOOD_FRENCH = "POI_FOOD_FRENCH";
    public static final String FOOD_GREEK = "POI_FOOD_GREEK";
    public static final String FOOD_INDIAN = "POI_FOOD_INDIAN";
    public static final String FOOD_ITALIAN = "POI_FOOD_ITALIAN";
    public static final String FOOD_JAPANESE = "POI_FOOD_JAPANESE";
    public static final String FOOD_MEXICAN = "POI_FOOD_MEXICAN";
    public static final String FOOD_OTHER = "POI_FOOD_OTHER";
    public static final String FOOD_PUB = "POI_FOOD_PUB";
    public static final String FOOD_TAPAS = "POI_FOOD_TAPAS";
    public static final String FOOD_THAI = "POI_FOOD_THAI";
    public static final String GOVERNMENT_OFFICE = "POI_GOVERNMENTOFFICE";
    public static final String HISTORICAL_BUILDING = "POI_HISTORICALBUILDING";
    public static final String HOSPITAL = "POI_HOSPITAL";
    public static final String HOTEL = "POI_HOTELS";
    public static final String MEDICAL_OTHER = "POI_MEDICAL_OTHER";
    public static final String MEDICAL_SURGERY = "POI_MEDICAL_SURGERY";
    public static final String MUSEUM = "POI_MUSEUM";
    public static final String NIGHTLIFE = "POI_NIGHTLIFE";
    public static final String PARKS = "POI_PARKS";
    public static final String POSTOFFICE = "POI_POSTOFFICE";
    public static final String RAILWAY_STATION = "POI_RAILWAY";
    public static final String RECENT = "POI_RECENT";
    public static final String RECENT_DESTINATIONS = "POI_RECENT_DESTINATIONS";
    public static final String RECENT_PICKUPS = "POI_RECENT_PICKUPS";
    public static final String RECREATIONAL_PARKS = "POI_RECREATIONALPARK";
    public static final String SCHOOL = "POI_SCHOOL";
    public static final String SCHOOLS = "POI_SCHOOLS";
    public static final String SHOP = "POI_SHOPS";
    public static final String SOCIAL = "POI_SOCIAL";
    public static final String SPORTS_CENTER = "POI_SPORTCENTRE";
    public static final String STADIUM = "POI_STADIUM";
    public static final String TAXI = "POI_TAXIS";
    public static final String THEATRE = "POI_THEATRE";
    public static final String UNDERGROUND = "POI_UNDERGROUND";
    public static final String WORSHIP = "POI_WORSHIP";
    private String actionType;
    private String annotationViewBackground;
    private int averageEta;
    private String detailsIcon;
    private int etaSeconds;
    private String favouriteId;
    private boolean houseNumberRequired;
    private int index;
    private String listIcon;
    private String mapIcon;
    private String pointOfInterestId;
    private String text;
    /**
     * When title is non-null, getFirstLine and getAddressBody below switch to title-based output.
     */
    private String title;
    private String type;

    public PointOfInterest() {
        super();
    }

    /**
     * Copies nine address properties from addr through the setters. Every field declared in this
     * class keeps its default (null, 0 or false), and a null addr throws NullPointerException on
     * the first getter call.
     */
    public PointOfInterest(Address addr) {
        setAddressId(addr.getAddressId());
        setAddressText(addr.getAddressText());
        setFullStreetName(addr.getFullStreetName());
        setHouseNumberOrBusinessName(addr.getHouseNumberOrBusinessName());
        setLatitude(addr.getLatitude());
        setLongitude(addr.getLongitude());
        setStreetName(addr.getStreetName());
        setStreetText(addr.getStreetText());
        setValidAddress(addr.isValidAddress());
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getAnnotationViewBackground() {
        return annotationViewBackground;
    }

    public void setAnnotationViewBackground(String annotationViewBackground) {
        this.annotationViewBackground = annotationViewBackground;
    }

    /**
     * No unit is given for averageEta, unlike etaSeconds; both stay 0 until set.
     */
    public int getAverageEta() {
        return averageEta;
    }

    public void setAverageEta(int averageEta) {
        this.averageEta = averageEta;
    }

    public String getDetailsIcon() {
        return detailsIcon;
    }

    /**
     * Stored as given; the conversion from file name to resource id happens only in the Resource
     * getters.
     */
    public void setDetailsIcon(String detailsIcon) {
        this.detailsIcon = detailsIcon;
    }

    /**
     * Derives a drawable resource name from detailsIcon by removing every .png, turning spaces
     * into underscores and lowercasing with UK rules so the result does not depend on the device
     * locale; for example Food Chinese.png becomes food_chinese. detailsIcon must be non-null, or
     * a NullPointerException is thrown.
     */
    public int getDetailsIconResource() {
        String imageResourceName = this.detailsIcon.replace(".png", "").replace(' ', '_').toLowerCase(Locale.UK);
        return ModelLibrary.getResourceByName("drawable", imageResourceName);
    }

    public int getEtaSeconds() {
        return etaSeconds;
    }

    public void setEtaSeconds(int etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    public String getFavouriteId() {
        return favouriteId;
    }

    public void setFavouriteId(String favouriteId) {
        this.favouriteId = favouriteId;
    }

    public boolean isHouseNumberRequired() {
        return houseNumberRequired;
    }

    public void setHouseNumberRequired(boolean houseNumberRequired) {
        this.houseNumberRequired = houseNumberRequired;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getListIcon() {
        return listIcon;
    }

    public void setListIcon(String listIcon) {
        this.listIcon = listIcon;
    }

    /**
     * Uses the same name derivation as getDetailsIconResource but reads listIcon, which must
     * likewise be non-null.
     */
    public int getListIconResource() {
        String imageResourceName = this.listIcon.replace(".png", "").replace(' ', '_').toLowerCase(Locale.UK);
        return ModelLibrary.getResourceByName("drawable", imageResourceName);
    }

    public String getMapIcon() {
        return mapIcon;
    }

    /**
     * Builds the name from detailsIcon with a pin_ prefix, so Food Chinese.png resolves to
     * pin_food_chinese. detailsIcon must be non-null.
     */
    public int getMapIconResource() {
        String imageResourceName = "pin_" + this.detailsIcon.replace(".png", "").replace(' ', '_').toLowerCase(Locale.UK);
        return ModelLibrary.getResourceByName("drawable", imageResourceName);
    }

    public void setMapIcon(String mapIcon) {
        this.mapIcon = mapIcon;
    }

    public String getPointOfInterestId() {
        return pointOfInterestId;
    }

    public void setPointOfInterestId(String pointOfInterestId) {
        this.pointOfInterestId = pointOfInterestId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the title when it is non-null and not empty; a null or empty title falls back to the
     * Address first line.
     */
    @Override
    public String getFirstLine() {
        if (title != null && !title.equals(""))
            return title;
        else
            return super.getFirstLine();
    }

    /**
     * Only a null title selects the Address implementation directly. Any non-null title, even an
     * empty one, calls getAddressBody(1) through normal dispatch, so a subclass override of that
     * overload would be used.
     */
    @Override
    public String getAddressBody() {
        if (title != null)
            return getAddressBody(1);
        else
            return super.getAddressBody(1);
    }

}
