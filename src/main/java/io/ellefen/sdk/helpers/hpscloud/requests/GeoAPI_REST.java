/*
 * Each getAddress call builds its URL at once and then does the whole exchange on a new thread. A
 * status other than 200 goes to onError with that code and the URL, a 200 body is parsed by Gson
 * into GeoAPIAddress for onSuccess, and any exception goes to onError. ENDPOINT is a mutable
 * static read at every call, which the tests point at a local server.
 */
package io.ellefen.sdk.helpers.hpscloud.requests;

import android.location.Location;

import com.google.gson.Gson;

import io.ellefen.model.general.HPSCallback;
import io.ellefen.model.general.HPSError;
import io.ellefen.model.geo.GeoAPIAddress;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reverse geocoding over REST: GET ENDPOINT?latlng=LAT,LNG, answered in JSON. The callback runs
 * on a worker thread once the request completes.
 */
public class GeoAPI_REST {
    public static String ENDPOINT = "http://127.0.0.1:8089/geocode/json";

    public void getAddress(final Location location, final HPSCallback<GeoAPIAddress> callback) {
        // Double concatenation does not depend on locale, so 37.4 and -122.1 give
        // latlng=37.4,-122.1; a value under 0.001 in size comes out in exponent form, as in
        // 1.0E-4.
        final String url = ENDPOINT + "?latlng=" + location.getLatitude() + "," + location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GeoAPIAddress address;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            callback.onError(new HPSError("HTTP " + code + " from " + url));
                            return;
                        }
                        try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                            // An empty body makes Gson return null, which then reaches onSuccess;
                            // malformed JSON throws and ends in onError.
                            address = new Gson().fromJson(body, GeoAPIAddress.class);
                        }
                    } finally {
                        // Runs on every path, including the early return for a bad status and a
                        // parse failure.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    callback.onError(new HPSError(e.toString()));
                    return;
                }
                // Kept outside the try, so an exception thrown by onSuccess is not caught and
                // reported a second time through onError.
                callback.onSuccess(address);
            }
        }).start();
    }
}
