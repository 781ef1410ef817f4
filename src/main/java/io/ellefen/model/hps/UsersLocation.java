/*
 * Latitude and longitude in degrees; there are no setters, and Gson fills it from an object's lat
 * and lng keys.
 */
package io.ellefen.model.hps;

public class UsersLocation {
    private double lat;
    private double lng;

    public UsersLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
