/*
 * One geocoding result, holding the address parts that Gson reads from its address_components
 * array.
 */
package io.ellefen.model.geo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Result {
    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }
}
