/*
 * Holds one programme as Gson reads it from JSON, plus two flags that live only in memory. Gson
 * fills the annotated fields through the no-arg constructor. The two longer constructors build
 * programmes in code, the longer one chaining into the shorter and wrapping a single rating
 * number. isCurrent compares start and stop with ServerTimeHelper's clock in seconds, and getCover
 * and getThumbnail pick photo URLs by type from photos.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One programme of a channel. start, stop and valid are epoch seconds; valid is the end of its
 * catch-up availability.
 */
public class EPG {

    /**
     * Same unit as ServerTimeHelper.getCurrentTimeInSeconds, which isCurrent compares it with.
     */
    @SerializedName("start")
    private long start;

    @SerializedName("stop")
    private long stop;

    /**
     * Stays 0 when the JSON lacks it or when either code constructor is used, since neither sets
     * it.
     */
    @SerializedName("valid")
    private long valid;

    /**
     * Field names with underscores match the JSON keys, and the getters keep the same spelling.
     */
    @SerializedName("chan_id")
    private String chan_id;

    @SerializedName("chan_name")
    private String chan_name;

    @SerializedName("title")
    private String title;

    @SerializedName("major_category")
    private String major_category;

    /**
     * A primitive int, so a missing key reads as 0, not null.
     */
    @SerializedName("majorId")
    private int majorId;

    @SerializedName("vendorsubtitle")
    private String vendorsubtitle;

    @SerializedName("categories")
    private List<String> categories;

    @SerializedName("numeration")
    private EpgNumeration numeration;

    @SerializedName("ageRestriction")
    private String ageRestriction;

    @SerializedName("actors")
    private List<String> actors;

    @SerializedName("country")
    private List<String> country;

    @SerializedName("year")
    private String year;

    @SerializedName("originalTitle")
    private String originalTitle;

    @SerializedName("shortSummary")
    private String shortSummary;

    @SerializedName("shortText")
    private String shortText;

    /**
     * Null when the JSON has no rating; the long constructor always sets one.
     */
    @SerializedName("rating")
    private Rating rating;

    /**
     * Searched in order by getPhotoUrl, and the first entry whose type matches wins.
     */
    @SerializedName("photos")
    private List<Photo> photos;

    /**
     * Filler entries made by the guide, not sent by the server.
     */
    private transient boolean generated;

    /**
     * Set from the local reminder table, not sent by the server.
     */
    public transient boolean hasReminder;

    /**
     * Used by Gson. The transient generated and hasReminder are skipped by Gson, so they start
     * false and are set only in code.
     */
    public EPG() {
    }

    /**
     * Builds a programme in code; valid, majorId, shortText, rating and photos stay at 0 or null.
     */
    public EPG(long stop, String major_category, String title, long start, String chan_name,
               String chan_id, String vendorsubtitle, List<String> categories) {
        this.stop = stop;
        this.major_category = major_category;
        this.title = title;
        this.start = start;
        this.chan_name = chan_name;
        this.chan_id = chan_id;
        this.vendorsubtitle = vendorsubtitle;
        this.categories = categories;
    }

    /**
     * The last argument becomes rating.overall.
     */
    public EPG(long stop, String major_category, String title, long start, String chan_name,
               String chan_id, String vendorsubtitle, List<String> categories,
               EpgNumeration numeration, String ageRestriction, List<String> actors,
               List<String> country, String year, String originalTitle, String shortSummary,
               Double overallRating) {
        // Chained so the first eight fields are set in one place.
        this(stop, major_category, title, start, chan_name, chan_id, vendorsubtitle, categories);
        this.numeration = numeration;
        this.ageRestriction = ageRestriction;
        this.actors = actors;
        this.country = country;
        this.year = year;
        this.originalTitle = originalTitle;
        this.shortSummary = shortSummary;
        // A Rating is made even when overallRating is null, so getRating is non-null right after
        // this constructor; the other four Rating arguments stay null.
        this.rating = new Rating(overallRating, null, null, null, null);
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStop() {
        return stop;
    }

    public void setStop(long stop) {
        this.stop = stop;
    }

    public long getValid() {
        return valid;
    }

    public void setValid(long valid) {
        this.valid = valid;
    }

    public String getChan_id() {
        return chan_id;
    }

    public void setChan_id(String chan_id) {
        this.chan_id = chan_id;
    }

    public String getChan_name() {
        return chan_name;
    }

    public void setChan_name(String chan_name) {
        this.chan_name = chan_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMajor_category() {
        return major_category;
    }

    public void setMajor_category(String major_category) {
        this.major_category = major_category;
    }

    public int getMajorId() {
        return majorId;
    }

    public void setMajorId(int majorId) {
        this.majorId = majorId;
    }

    public String getVendorsubtitle() {
        return vendorsubtitle;
    }

    public void setVendorsubtitle(String vendorsubtitle) {
        this.vendorsubtitle = vendorsubtitle;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public EpgNumeration getNumeration() {
        return numeration;
    }

    public void setNumeration(EpgNumeration numeration) {
        this.numeration = numeration;
    }

    public String getAgeRestriction() {
        return ageRestriction;
    }

    public void setAgeRestriction(String ageRestriction) {
        this.ageRestriction = ageRestriction;
    }

    public List<String> getActors() {
        return actors;
    }

    public void setActors(List<String> actors) {
        this.actors = actors;
    }

    public List<String> getCountry() {
        return country;
    }

    public void setCountry(List<String> country) {
        this.country = country;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public String getShortSummary() {
        return shortSummary;
    }

    public void setShortSummary(String shortSummary) {
        this.shortSummary = shortSummary;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    /**
     * Reads the public field hasReminder, which callers may also set directly.
     */
    public boolean isHasReminder() {
        return hasReminder;
    }

    /**
     * True while the server clock is inside [start, stop).
     */
    public boolean isCurrent() {
        // Example: with start 100 and stop 200, now 100 is current and now 200 is not, since stop
        // is exclusive; a stop not after start never counts.
        long now = ServerTimeHelper.INSTANCE.getCurrentTimeInSeconds();
        return start <= now && now < stop;
    }

    /**
     * getCover and getThumbnail share getPhotoUrl and differ only in the type string.
     */
    public String getCover() {
        return getPhotoUrl("cover");
    }

    public String getThumbnail() {
        return getPhotoUrl("thumbnail");
    }

    private String getPhotoUrl(String type) {
        // No photos list gives null, as does a list with no entry of the type.
        if (photos == null) {
            return null;
        }
        for (Photo photo : photos) {
            // Null entries are skipped, and calling equals on type handles a null photo type.
            if (photo != null && type.equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }
}
