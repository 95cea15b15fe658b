package com.ralvirex.premium.taxipro.model.entities;

import com.ralvirex.premium.taxipro.model.ModelLibrary;

import java.util.Locale;

/**
 * A top-level point-of-interest category, read from the bundled POI database.
 */
public class Level1POI {

    private int id;
    private String name;
    private int sortOrder;
    private String description;
    private String imageName;

    public Level1POI(int id, String name, int sortOrder, String description, String imageName) {
        this.id = id;
        this.name = name;
        this.sortOrder = sortOrder;
        this.description = description;
        this.imageName = imageName;
    }

    /**
     * Looks the name up as a string resource, lowercased with each run of other characters turned
     * into an underscore, so "Car Parks" looks for "car_parks". Without such a string the name is
     * returned as it is.
     */
    static String localise(String name) {
        String resName = name.toLowerCase(Locale.UK).replaceAll("[^a-z0-9]+", "_");
        int resId = ModelLibrary.getResourceByName("string", resName);
        return resId != 0 ? ModelLibrary.getInstance().getString(resId) : name;
    }

    public String getLocalisedName() {
        return localise(name);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public String getImageName() {
        return imageName;
    }
}
