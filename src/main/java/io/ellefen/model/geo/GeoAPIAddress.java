/*
 * Gson fills it from the response body; status is text such as OK or ZERO_RESULTS, and results may
 * be empty.
 */
package io.ellefen.model.geo;

import java.util.List;

/**
 * The reverse geocoder's JSON answer.
 */
public class GeoAPIAddress {
    private String status;
    private List<Result> results;

    public String getStatus() {
        return status;
    }

    public List<Result> getResults() {
        return results;
    }
}
