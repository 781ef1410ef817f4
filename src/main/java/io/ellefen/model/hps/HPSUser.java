/*
 * Gson builds it from user JSON, leaving omitted keys null. photos and distance stay null until
 * their setters run, which the tests show unzipPhotos and sortByDistance doing; FUser adds only a
 * static compare.
 */
package io.ellefen.model.hps;

import io.ellefen.sdk.helpers.hpscloud.firebase.f_users.FUser;

import java.util.List;

/**
 * A user as the app receives it; photos_ holds the photos as a JSON string.
 */
public class HPSUser extends FUser {
    private String userId;
    private String photos_;
    private List<HPSPhoto> photos;
    private UsersLocation location;
    /**
     * Metres to a reference point: the tests expect about 111,000 for one degree of latitude, and
     * null when sorting had no point.
     */
    private Integer distance;

    public String getUserId() {
        return userId;
    }

    public String getPhotos_() {
        return photos_;
    }

    public List<HPSPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<HPSPhoto> photos) {
        this.photos = photos;
    }

    public UsersLocation getLocation() {
        return location;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }
}
