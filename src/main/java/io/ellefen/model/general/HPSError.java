/*
 * Holds a failure's text; GeoAPI_REST fills it with the HTTP status and URL, or with the
 * exception's toString.
 */
package io.ellefen.model.general;

public class HPSError {
    private final String message;

    public HPSError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
