/*
 * Mutable channel record. The Channel constructor copies the server fields, and the setters let
 * other code change them afterwards. Lock state lives in two flags that isLocked() combines, and
 * setLocked always clears the temporary one. channelNumber and isVisible are not taken from
 * Channel: channelNumber stays null and isVisible stays true until they are set. The three
 * changed-by-user flags start false and change only through their setters.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.Images;

/**
 * A channel as the menus, the guide and the player share it, built from the server's Channel.
 * channelNumber is the 1-based number among the visible channels in menu order; hidden channels
 * have none. isLocked() is false while the channel is temporarily unlocked with its PIN.
 */
public class ChannelItem {

    private String id;
    private String name;
    /**
     * Null until setChannelNumber is called; neither constructor fills it.
     */
    private Integer channelNumber;
    private Long category;
    private String tumblrUrl;
    private Integer position;
    private Integer age;
    private String audio;
    private String subtitles;
    private String resolution;
    private String maxResolution;
    private Images images;
    private Integer access;
    /**
     * A boxed Boolean: it starts true, but setIsVisible accepts null, so getIsVisible can return
     * null.
     */
    private Boolean isVisible = true;
    private boolean locked;
    /**
     * Meaningful only together with locked; see isLocked.
     */
    private boolean temporarilyUnlocked;
    private String lockedPin;
    private boolean videoIsChangedByUser;
    private boolean audioIsChangedByUser;
    private boolean areSubtitlesChangedByUser;

    public ChannelItem() {
    }

    /**
     * channel must not be null. Object fields such as images refer to the same objects the Channel
     * returned; they are not copies.
     */
    public ChannelItem(Channel channel) {
        id = channel.getId();
        name = channel.getName();
        category = channel.getCategory();
        tumblrUrl = channel.getTumblrUrl();
        position = channel.getPosition();
        age = channel.getAge();
        audio = channel.getAudio();
        subtitles = channel.getSubtitles();
        // The chosen resolution, or the channel's maximum when none was chosen.
        resolution = channel.getChannelResolution();
        // Kept apart from resolution, so a changed resolution does not lose the channel's maximum.
        maxResolution = channel.getMaxResolution();
        images = channel.getImages();
        access = channel.getAccess();
        locked = channel.isLocked();
        lockedPin = channel.getLockedPin();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(Integer channelNumber) {
        this.channelNumber = channelNumber;
    }

    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    public String getTumblrUrl() {
        return tumblrUrl;
    }

    public void setTumblrUrl(String tumblrUrl) {
        this.tumblrUrl = tumblrUrl;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getMaxResolution() {
        return maxResolution;
    }

    public void setMaxResolution(String maxResolution) {
        this.maxResolution = maxResolution;
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public Integer getAccess() {
        return access;
    }

    public void setAccess(Integer access) {
        this.access = access;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * False while the channel is temporarily unlocked, even if its lock setting is on.
     */
    public boolean isLocked() {
        // Worked cases: locked and not temporarily unlocked gives true; locked and temporarily
        // unlocked gives false; not locked gives false whatever the other flag holds.
        return locked && !temporarilyUnlocked;
    }

    /**
     * Sets the lock setting and ends a temporary unlock, so the new state shows at once.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        // Example: a locked channel is unlocked with its PIN, so isLocked() is false.
        // setLocked(true) then makes isLocked() true at once, because the temporary flag is
        // cleared.
        this.temporarilyUnlocked = false;
    }

    public boolean isTemporarilyUnlocked() {
        // Returns the raw flag, which can be true even when the lock setting is off.
        return temporarilyUnlocked;
    }

    public void setTemporarilyUnlocked(boolean temporarilyUnlocked) {
        // On a channel whose lock setting is off, this flag has no effect on isLocked(). It stays
        // set until the next setLocked.
        this.temporarilyUnlocked = temporarilyUnlocked;
    }

    public String getLockedPin() {
        return lockedPin;
    }

    public void setLockedPin(String lockedPin) {
        this.lockedPin = lockedPin;
    }

    /**
     * These flags are independent of the stored tracks: setAudio, setSubtitles and setResolution
     * do not change them.
     */
    public boolean getVideoIsChangedByUser() {
        return videoIsChangedByUser;
    }

    public void setVideoIsChangedByUser(boolean videoIsChangedByUser) {
        this.videoIsChangedByUser = videoIsChangedByUser;
    }

    public boolean getAudioIsChangedByUser() {
        return audioIsChangedByUser;
    }

    public void setAudioIsChangedByUser(boolean audioIsChangedByUser) {
        this.audioIsChangedByUser = audioIsChangedByUser;
    }

    public boolean getAreSubtitlesChangedByUser() {
        return areSubtitlesChangedByUser;
    }

    public void setAreSubtitlesChangedByUser(boolean areSubtitlesChangedByUser) {
        this.areSubtitlesChangedByUser = areSubtitlesChangedByUser;
    }
}
