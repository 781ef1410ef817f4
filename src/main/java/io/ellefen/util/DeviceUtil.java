/*
 * Static helpers for an Android client. They cover device identity, connectivity checks, SHA-1 hex
 * hashing, reverse geocoding, building "country/region/gender/target" index paths, and list
 * utilities for users, plus random points near a centre. Index paths flow from getGeoTags to
 * getAddress, which asks the REST geocoder first and falls back to the platform Geocoder. The
 * first resolved country/region pair is stored in the shared static cachedAddress, and every later
 * geo-tag or index-path call reuses it.
 */
package io.ellefen.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.ellefen.model.general.HPSCallback;
import io.ellefen.model.general.HPSError;
import io.ellefen.model.geo.AddressComponent;
import io.ellefen.model.geo.GeoAPIAddress;
import io.ellefen.model.geo.Result;
import io.ellefen.model.hps.HPSPhoto;
import io.ellefen.model.hps.HPSUser;
import io.ellefen.model.hps.UsersLocation;
import io.ellefen.sdk.helpers.hpscloud.firebase.f_users.FUser;
import io.ellefen.sdk.helpers.hpscloud.requests.GeoAPI_REST;
import io.ellefen.util.logging.logging.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import rx.functions.Action1;

public class DeviceUtil {
    public static String TAG = "DeviceUtil";

    /**
     * When true, getDeviceId appends debug_user_suffix to the id, so the same device reports a
     * different id.
     */
    public static boolean DEBUG = false;
    private static String debug_user_suffix = "ewq1301";
    /**
     * Holds {country, region} from the first completed getGeoTags lookup. While it is non-null,
     * getGeoTags returns it whatever location is passed in.
     */
    public static String[] cachedAddress;

    /**
     * Returns the platform ANDROID_ID string, plus the debug suffix when DEBUG is set.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + (DEBUG ? debug_user_suffix : "");
    }

    /**
     * Returns false when there is no active network (null NetworkInfo). It counts a connection
     * that is still being set up as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so n bytes give 2n
     * characters. For example, byte 0xA3 gives "a3".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The unsigned shift and the 0x0F mask keep the nibble in 0..15 even for negative
            // bytes. The do-while then runs exactly twice, as two_halfs goes from 0 to 1.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9)
                        ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                // After the high nibble is written, the low nibble is loaded for the second pass.
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Encodes the text as ISO-8859-1 bytes, hashes them with SHA-1, and returns the 20-byte digest
     * as 40 lowercase hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Fallback reverse geocoding through the platform Geocoder, asking for at most one result. It
     * returns {countryCode, region}, where region is the admin area, else the locality, else the
     * country code. With no results, or on IOException, both entries stay null.
     */
    public static String[] getAddress_(Context context, Location userLocation) {
        String[] adress = new String[2];
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = gcd.getFromLocation(userLocation.getLatitude(),
                    userLocation.getLongitude(), 1);
            if (addresses.size() > 0) {
                adress[0] = addresses.get(0).getCountryCode();
                String area = addresses.get(0).getAdminArea();
                String locality = addresses.get(0).getLocality();
                if (area != null) adress[1] = area;
                else if (locality != null) adress[1] = locality;
                if (adress[1] == null) adress[1] = adress[0];
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return adress;
    }

    /**
     * Asks GeoAPI_REST for the address and hands {country, region} to the callback. A null parse
     * result or a REST error falls back to the blocking Geocoder lookup, which runs on whatever
     * thread delivers the reply.
     */
    public static void getAddress(final Context context, final Location userLocation, final Action1<String[]> callback) {
        new GeoAPI_REST().getAddress(userLocation, new HPSCallback<GeoAPIAddress>() {
            @Override
            public void onSuccess(GeoAPIAddress responseEntity) {
                String[] address = parseGeoResult(responseEntity);
                if (address != null) {
                    callback.call(address);
                } else {
                    callback.call(getAddress_(context, userLocation));

                }
            }

            @Override
            public void onError(HPSError error) {
                Log.e(TAG, "getAddress: " + error.getMessage() );
                callback.call(getAddress_(context, userLocation));
            }
        });
    }

    /**
     * Scans each result's address components. A component tagged country fills slot 0 and one
     * tagged administrative_area_level_1 fills slot 1, with short names, and a later match
     * overwrites an earlier one. Both slots carry over between results, so slot 0 from one result
     * can pair with slot 1 from a later one. For example, an OK status with components
     * "US"/country and "CA"/area gives {"US","CA"}.
     */
    private static String[] parseGeoResult(GeoAPIAddress responseEntity) {
        String[] address = new String[2];
        if ("OK".equalsIgnoreCase(responseEntity.getStatus())) {
            List<Result> results = responseEntity.getResults();
            for (Result r : results) {
                List<AddressComponent> addressComponents = r.getAddressComponents();
                for (AddressComponent component : addressComponents) {
                    List<String> types = component.getTypes();
                    for (String type : types) {
                        if ("administrative_area_level_1".equalsIgnoreCase(type)) {
                            address[1] = component.getShortName();
                        }
                        if ("country".equalsIgnoreCase(type)) {
                            address[0] = component.getShortName();
                        }
                    }
                }
                // Stops at the first result after which both slots are filled; later results are
                // not read.
                if (address[1] != null && address[0] != null) {
                    return address;
                }
            }
            // With only a country found, the region copies it, so {"FR", null} becomes
            // {"FR","FR"}.
            if (address[0] != null && address[1] == null) {
                address[1] = address[0];
                return address;
            }
            // Any other outcome gives {"0","0"}, including a region found without a country.
            address[1] = "0";
            address[0] = "0";
            return address;
        } else {
            address[1] = "0";
            address[0] = "0";
            return address;
        }
    }

    /**
     * Resolves {country, region} for a location, once. When nothing is cached, the callback runs
     * from inside the geocoder reply. When a value is cached, it runs at once on the calling
     * thread.
     */
    public static void getGeoTags(UsersLocation location, final Context context, final Action1<String[]> callback) {
        if (cachedAddress == null) {
            Location lo = new Location("");
            lo.setLongitude(location.getLng());
            lo.setLatitude(location.getLat());
            getAddress(context, lo, new Action1<String[]>() {
                @Override
                public void call(String[] address) {
                    // A missing or empty country sets both slots to "nowhere", so the path built
                    // from them never holds null here.
                    if (address[0] == null || address[0].isEmpty()) {
                        address[1] = "nowhere";
                        address[0] = "nowhere";
                    }
                    // An empty region copies the country, for example {"DE", ""} becomes
                    // {"DE","DE"}.
                    if (address[1] == null || address[1].isEmpty()) {
                        address[1] = address[0];
                    }
                    // The normalised array itself is stored and shared, so a caller that changes
                    // it changes the cache too.
                    cachedAddress = address;
                    callback.call(cachedAddress);
                }

            });
        } else {
            callback.call(cachedAddress);
        }
    }

    /**
     * Answers null immediately if location, gender or target is null. Otherwise it resolves geo
     * tags and passes on the built path.
     */
    public static void getIndexPath(UsersLocation location, final String gender,
                                    final String target, final Context context, final Action1<String> callback){
        if (location == null || target == null || gender == null) {
            callback.call(null);
            return;
        }
        getGeoTags(location, context, new Action1<String[]>() {
            @Override
            public void call(final String[] address) {
                callback.call(getIndexPath(address, gender, target));
            }
        });
    }

    /**
     * Country and region keep their case, while gender and target are lowercased. For example,
     * {"US","CA"} with "MALE" and "FEMALE" gives "US/CA/male/female". Both slots must be present,
     * since the array is indexed directly.
     */
    public static String getIndexPath(String[] address, String gender, String target){
        String country = address[0];
        String region = address[1];
        return country + "/" + region + "/" + gender.toLowerCase() + "/" + target.toLowerCase();
    }

    /**
     * Maps the pair (own gender, wanted gender) to the index paths to search, with
     * case-insensitive matching. Null input answers an empty list at once; otherwise the list is
     * filled inside the geo-tag callback.
     */
    public static void getSearchIndexPath(final UsersLocation location, final String myGender,
                                    final String gender, final Context context, final Action1<List<String>> callback) {
        final List<String> pathList = new ArrayList<>();
        if (location == null || myGender == null || gender == null) {
            callback.call(pathList);
            return;
        }
        getGeoTags(location, context, new Action1<String[]>() {
            @Override
            public void call(final String[] address) {
                // Each branch names the (gender, target) segments to read. For example, MALE
                // seeking FEMALE with address {"US","CA"} yields only "US/CA/female/male", while
                // MALE seeking MALE yields "US/CA/male/male" and "US/CA/male/fluent".
                if("MALE".equalsIgnoreCase(myGender) && "FEMALE".equalsIgnoreCase(gender)){
                    String path1 = DeviceUtil.getIndexPath(address, "FEMALE", "MALE");
                    if(path1 != null) pathList.add(path1);
                } else if ("FEMALE".equalsIgnoreCase(myGender) && "MALE".equalsIgnoreCase(gender)) {
                    String path1 = DeviceUtil.getIndexPath(address, "MALE", "FEMALE");
                    if(path1 != null) pathList.add(path1);
                } else if ("MALE".equalsIgnoreCase(myGender) && "MALE".equalsIgnoreCase(gender)) {
                    String path1 = DeviceUtil.getIndexPath(address, "MALE", "MALE");
                    String path2 = DeviceUtil.getIndexPath(address, "MALE", "FLUENT");
                    if(path1 != null) pathList.add(path1);
                    if(path2 != null) pathList.add(path2);
                } else if ("FEMALE".equalsIgnoreCase(myGender) && "FEMALE".equalsIgnoreCase(gender)) {
                    String path1 = DeviceUtil.getIndexPath(address, "FEMALE", "FEMALE");
                    String path2 = DeviceUtil.getIndexPath(address, "FEMALE", "FLUENT");
                    if(path1 != null) pathList.add(path1);
                    if(path2 != null) pathList.add(path2);
                } else if ("FLUENT".equalsIgnoreCase(myGender) && "FLUENT".equalsIgnoreCase(gender)) {
                    String path1 = DeviceUtil.getIndexPath(address, "FLUENT", "FLUENT");
                    String path2 = DeviceUtil.getIndexPath(address, "MALE", "FLUENT");
                    String path3 = DeviceUtil.getIndexPath(address, "FEMALE", "FLUENT");
                    if(path1 != null) pathList.add(path1);
                    if(path2 != null) pathList.add(path2);
                    if(path3 != null) pathList.add(path3);
                }
                else if ("FLUENT".equalsIgnoreCase(myGender) && "FEMALE".equalsIgnoreCase(gender)) {
                    String path1 = DeviceUtil.getIndexPath(address, "FEMALE", "FLUENT");
                    if(path1 != null) pathList.add(path1);
                }
                else if("FLUENT".equalsIgnoreCase(myGender) && "MALE".equalsIgnoreCase(gender)){
                    String path1 = DeviceUtil.getIndexPath(address, "MALE", "FLUENT");
                    if(path1 != null) pathList.add(path1);
                } else if("MALE".equalsIgnoreCase(myGender) && "FLUENT".equalsIgnoreCase(gender)){
                    String path1 = DeviceUtil.getIndexPath(address, "FLUENT", "MALE");
                    String path2 = DeviceUtil.getIndexPath(address, "FLUENT", "FLUENT");
                    String path3 = DeviceUtil.getIndexPath(address, "MALE", "MALE");
                    if(path1 != null) pathList.add(path1);
                    if(path2 != null) pathList.add(path2);
                    if(path3 != null) pathList.add(path3);
                } else if("FEMALE".equalsIgnoreCase(myGender) && "FLUENT".equalsIgnoreCase(gender)){
                    String path1 = DeviceUtil.getIndexPath(address, "FLUENT", "FLUENT");
                    String path2 = DeviceUtil.getIndexPath(address, "FLUENT", "FEMALE");
                    String path3 = DeviceUtil.getIndexPath(address, "FEMALE", "FEMALE");
                    if(path1 != null) pathList.add(path1);
                    if(path2 != null) pathList.add(path2);
                    if(path3 != null) pathList.add(path3);
                }
                else {
                    Log.e(TAG, "getIndexPath LOCATION: " + location );
                    Log.e(TAG, "getIndexPath targetGender: " + gender );
                    Log.e(TAG, "getIndexPath selfGender: " + myGender );
                    // For a pair not listed above, the wanted gender goes in the gender segment
                    // and the caller's own gender in the target segment, both lowercased.
                    String path1 = DeviceUtil.getIndexPath(address, gender.toLowerCase(), myGender.toLowerCase());
                    if(path1 != null) pathList.add(path1);
                }

                callback.call(pathList);
            }
        });
    }

    /**
     * Parses the JSON in getPhotos_ into a list of HPSPhoto with Gson and stores it through
     * setPhotos on the same object, which is also returned. A null or empty string stores an empty
     * list.
     */
    public static HPSUser unzipPhotos(HPSUser hpsUser) {
        List<HPSPhoto> photosList = new ArrayList<>();
        String photosJson = hpsUser.getPhotos_();
        if (photosJson != null && !photosJson.isEmpty()) {
            Type itemsListType = new TypeToken<List<HPSPhoto>>() {
            }.getType();
            photosList = new Gson().fromJson(photosJson, itemsListType);
        }
        hpsUser.setPhotos(photosList);
        return hpsUser;
    }

    /**
     * Returns a new list of the users whose id is not null, in the same order; the input list is
     * left as it is.
     */
    public static List<HPSUser> removeBroken(List<HPSUser> src) {
        List<HPSUser> result = new ArrayList<>();
        for (HPSUser u : src) {
            if (u.getUserId() != null) result.add(u);
        }
        return result;
    }

    /**
     * With a null location, it returns src unsorted and without distances. Otherwise it writes a
     * distance into each user and sorts src itself, so the caller's list is reordered.
     */
    public static List<HPSUser> sortByDistance(List<HPSUser> src, UsersLocation usersLocation) {
        Location currentLoc = new Location("");
        if (usersLocation != null) {
            currentLoc.setLatitude(usersLocation.getLat());
            currentLoc.setLongitude(usersLocation.getLng());

            // setDistance returns the same list object, not a copy.
            List<HPSUser> resultUsers = setDistance(src, currentLoc);

            // Orders users by their distance cut to whole metres, with the nearest first when the
            // compare helpers order ints in ascending order.
            Collections.sort(resultUsers, new Comparator<HPSUser>() {
                @Override
                public int compare(HPSUser x, HPSUser y) {
                    int startComparison = HPSUser.compare(x.getDistance().intValue(), y.getDistance().intValue());
                    return startComparison != 0 ? startComparison : FUser.compare(x.getDistance().intValue(), y.getDistance().intValue());
                }
            });
            return resultUsers;
        }
        return src;
    }

    /**
     * Stores each user's straight-line distance in metres to currentLoc, cut to an int, for
     * example 1234.9 m becomes 1234. Every user must have a non-null location.
     */
    public static List<HPSUser> setDistance(List<HPSUser> src, Location currentLoc) {
        for (HPSUser u : src) {
            Location userLocation = new Location("");
            userLocation.setLatitude(u.getLocation().getLat());
            userLocation.setLongitude(u.getLocation().getLng());
            u.setDistance((int) userLocation.distanceTo(currentLoc));
        }
        return src;
    }

    /**
     * Keeps the first two path segments and replaces the rest with "female/male". For example,
     * "US/CA/male/female" gives "US/CA/female/male". The path must have at least two segments.
     */
    public static String getMenStraightFusersIndexPath(String selfPath) {
        String[] address = selfPath.split("/");
        return address[0] + "/" + address[1] + "/" + "FEMALE".toLowerCase() + "/" + "MALE".toLowerCase();
    }

    /**
     * Returns the text before the first "/", or the whole string when there is none.
     */
    public static String getCountryCode(String selfPath) {
        return selfPath.split("/")[0];
    }

    /**
     * Collects the ids in list order, null ids included.
     */
    public static List<String> extractIds(List<HPSUser> users) {
        List<String> ids = new LinkedList<String>();
        for (HPSUser user : users) {
            ids.add(user.getUserId());
        }
        return ids;
    }

    /**
     * Copies the entries into a LinkedHashMap in shuffled key order, so only the iteration order
     * is random. The input map is not changed.
     */
    public static Map<String, String> shuffle(Map<String, String> map) {
        Map<String, String> shuffled = new LinkedHashMap<>();
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.shuffle(keys);
        for (String key : keys) {
            shuffled.put(key, map.get(key));
        }
        return shuffled;
    }

    /**
     * The radius is given in kilometres. For example, 5 becomes 5000 m before sampling.
     */
    public static UsersLocation getRandomUsersLocation(double centerLng, double centerLat, int radius) {
        Location location = getRandomLocation(centerLng, centerLat, radius * 1000); // km to meters
        Log.d(TAG, "Location location: " + location.getLatitude() + "," + location.getLongitude());
        return new UsersLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Picks a point spread evenly over a disc of the given radius in metres. Taking the square
     * root of u stops points from piling up near the centre.
     */
    public static Location getRandomLocation(double centerLng, double centerLat, int radius) {
        Random random = new Random();
        // Convert radius from meters to degrees
        double radiusInDegrees = radius / 111000f;

        double u = random.nextDouble();
        double v = random.nextDouble();
        // For radius 5000, the radius is 5000 / 111000 ≈ 0.045 degrees, so w falls in 0..0.045 and
        // t falls in 0..2π.
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances
        double new_x = x / Math.cos(Math.toRadians(centerLat));

        // Longitude gets the widened offset; at latitude 60, cos is 0.5, so x is doubled. Latitude
        // takes y unchanged.
        double foundLongitude = new_x + centerLng;
        double foundLatitude = y + centerLat;
        Location loc = new Location("");
        loc.setLatitude(foundLatitude);
        loc.setLongitude(foundLongitude);
        return loc;
    }
}
