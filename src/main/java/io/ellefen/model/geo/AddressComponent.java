/*
 * One named part of a geocoded address; Gson fills shortName from the short_name key and types
 * from the types array.
 */
package io.ellefen.model.geo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressComponent {
    @SerializedName("short_name")
    private String shortName;
    private List<String> types;

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}
