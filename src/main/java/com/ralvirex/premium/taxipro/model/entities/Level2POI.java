package com.ralvirex.premium.taxipro.model.entities;

import com.ralvirex.premium.taxipro.model.ModelLibrary;

/**
 * A point-of-interest type within a Level1POI category, read from the bundled POI database.
 * serverPOIName is the type name the server knows it by.
 */
public class Level2POI {

    private int id;
    private int level1POIId;
    private String name;
    private String imageName;
    private int tag;
    private String serverPOIName;

    public Level2POI(int id, int level1POIId, String name, String imageName, int tag, String serverPOIName) {
        this.id = id;
        this.level1POIId = level1POIId;
        this.name = name;
        this.imageName = imageName;
        this.tag = tag;
        this.serverPOIName = serverPOIName;
    }

    public String getLocalisedName() {
        return Level1POI.localise(name);
    }

    /**
     * Maps the image name to a drawable the same way as the level 1 list: digit-and-hyphen runs
     * are dropped, other hyphens become underscores and ".png" is removed. 0 means no drawable.
     */
    public int getImageResource() {
        String image = imageName.replaceAll("[0-9]+-", "").replace('-', '_').replace(".png", "");
        return ModelLibrary.getResourceByName("drawable", image);
    }

    public int getId() {
        return id;
    }

    public int getLevel1POIId() {
        return level1POIId;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public int getTag() {
        return tag;
    }

    public String getServerPOIName() {
        return serverPOIName;
    }
}
