/*
 * Gson-mapped model of one subcategory, with the fields filled from the JSON keys named in
 * SerializedName; the no-argument constructor and setters let Gson or a caller build it.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * A subcategory of a programme category; minorCategory is its name.
 */
public class Subcategory {

    /**
     * A key missing from the JSON leaves id and position at 0 and minorCategory null.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("minorCategory")
    private String minorCategory;

    @SerializedName("position")
    private int position;

    public Subcategory() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMinorCategory() {
        return minorCategory;
    }

    public void setMinorCategory(String minorCategory) {
        this.minorCategory = minorCategory;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
