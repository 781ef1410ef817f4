/*
 * A stand-in for the REST reverse-geocoding service that GeoAPI_REST asks, which can't be had
 * here. It serves GET ...?latlng=LAT,LNG on 127.0.0.1 and computes each answer, in that
 * service's JSON shape, from a small table of places.
 *
 * Run: java stubs/GeocodeServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers every request, on any path, with HTTP 200 and JSON that geocode builds from PLACES. It
 * reads only the latlng parameter and ignores others such as a key, whereas the real service
 * refuses a request that has no key.
 */
public class GeocodeServer {
    // country, region (null where the row has none), south, north, west, east
    private static final Object[][] PLACES = {
            {"US", "CA", 32.5, 42.0, -124.5, -114.1},
            {"US", "NY", 40.5, 45.0, -79.8, -71.8},
            {"DE", "BE", 52.3, 52.7, 13.0, 13.8},
            {"DE", "BY", 47.2, 50.6, 8.9, 13.9},
            {"MC", null, 43.72, 43.76, 7.40, 7.44},
    };

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GeocodeServer::answer);
        server.start();
        System.out.println("Geocoder stand-in on http://127.0.0.1:" + port + "/geocode/json");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String latlng = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("latlng=")) {
                latlng = URLDecoder.decode(param.substring(7), StandardCharsets.UTF_8);
            }
        }
        byte[] body = geocode(latlng).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String geocode(String latlng) {
        String invalid = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        String[] parts = latlng.split(",");
        if (parts.length != 2) {
            return invalid;
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            return invalid;
        }
        for (Object[] place : PLACES) {
            if (lat >= (double) place[2] && lat <= (double) place[3]
                    && lng >= (double) place[4] && lng <= (double) place[5]) {
                String components = component(place[0], "country");
                if (place[1] != null) {
                    components = component(place[1], "administrative_area_level_1") + "," + components;
                }
                return "{\"status\":\"OK\",\"results\":[{\"address_components\":[" + components + "]}]}";
            }
        }
        return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
    }

    private static String component(Object shortName, String type) {
        // Each component holds only short_name and types, while the real service's results also
        // give long_name and fields such as formatted_address.
        return "{\"short_name\":\"" + shortName + "\",\"types\":[\"" + type + "\",\"political\"]}";
    }
}
