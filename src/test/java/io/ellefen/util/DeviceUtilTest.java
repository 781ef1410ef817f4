/*
 * Tests DeviceUtil on Robolectric, with a local HttpServer answering the geocoding requests, so no
 * network is needed. Before each test the server starts on a free port, ENDPOINT is pointed at it
 * and cachedAddress is cleared. status and answer set the server's reply, and requests counts the
 * calls it served. await turns callback methods into plain return values.
 */
package io.ellefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.ellefen.model.hps.HPSUser;
import io.ellefen.model.hps.UsersLocation;
import io.ellefen.sdk.helpers.hpscloud.requests.GeoAPI_REST;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    /**
     * Lists the region before the country, yet getAddress is expected to return country first: US,
     * then CA.
     */
    private static final String BOTH = "{\"status\":\"OK\",\"results\":[{\"address_components\":["
            + "{\"short_name\":\"CA\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
            + "{\"short_name\":\"US\",\"types\":[\"country\",\"political\"]}]}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsersLocation here = new UsersLocation(37.4, -122.1);
    /**
     * Lets tests prove that a lookup came from the cache or never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads status and answer while test code changes
     * them between calls.
     */
    private volatile int status = 200;
    private volatile String answer = BOTH;
    private HttpServer server;

    @Before
    public void startGeocoder() throws Exception {
        // Port 0 lets the system pick a free port, read back below for ENDPOINT; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is given in UTF-8 bytes, not chars, so a body with non-ASCII text is
            // declared correctly.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // ENDPOINT is static, so without this reset a test would call the previous test's stopped
        // server.
        GeoAPI_REST.ENDPOINT = "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json";
        // Without this, an address cached by an earlier test would answer, and requests and answer
        // would have no effect.
        DeviceUtil.cachedAddress = null;
    }

    @After
    public void stopGeocoder() {
        server.stop(0);
    }

    /**
     * Fails the test if the callback does not fire within ten seconds; the latch and
     * AtomicReference carry the value over from the callback's thread, and a null value comes back
     * as null.
     */
    private static <T> T await(Consumer<Action1<T>> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(value -> {
            result.set(value);
            done.countDown();
        });
        assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private String[] address() throws InterruptedException {
        Location location = new Location("");
        location.setLatitude(here.getLat());
        location.setLongitude(here.getLng());
        return await(cb -> DeviceUtil.getAddress(context, location, cb));
    }

    private static HPSUser user(String json) {
        return new Gson().fromJson(json, HPSUser.class);
    }

    @Test
    public void deviceIdCarriesDebugSuffixOnlyInDebug() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", DeviceUtil.getDeviceId(context));
        // DEBUG is static, so finally resets it to keep later tests from seeing the suffix.
        DeviceUtil.DEBUG = true;
        try {
            assertEquals("a1b2ewq1301", DeviceUtil.getDeviceId(context));
        } finally {
            DeviceUtil.DEBUG = false;
        }
    }

    @Test
    public void onlineFollowsActiveNetwork() {
        assertTrue(DeviceUtil.isOnline(context));
        // Clearing the active network through the Robolectric shadow must turn isOnline false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(false, DeviceUtil.isOnline(context));
    }

    @Test
    public void sha1IsLowercaseHexOfLatin1Bytes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DeviceUtil.SHA1("abc"));
        // é is one byte, 0xE9, in Latin-1 but two bytes in UTF-8, so this case tells the encodings
        // apart.
        assertEquals("1599e9fa41ec68c80230491902786bee889f5bcb", DeviceUtil.SHA1("\u00e9"));
    }

    @Test
    public void addressReadsGeocoderAnswer() throws Exception {
        assertEquals(Arrays.asList("US", "CA"), Arrays.asList(address()));
        answer = "{\"status\":\"OK\",\"results\":[{\"address_components\":["
                + "{\"short_name\":\"FR\",\"types\":[\"country\"]}]}]}";
        // With no region component, the country fills both slots.
        assertEquals(Arrays.asList("FR", "FR"), Arrays.asList(address()));
        answer = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        // An empty results list is expected to give the string 0 in both slots, not null.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(address()));
    }

    @Test
    public void failedRequestFallsBackToPlatformGeocoder() throws Exception {
        status = 500;
        assertEquals(Arrays.asList(null, null), Arrays.asList(address()));
        server.stop(0);
        // The stopped server refuses the connection, so requests stays at 1 from the 500 call.
        assertEquals(Arrays.asList(null, null), Arrays.asList(address()));
        assertEquals(1, requests.get());
    }

    @Test
    public void geoTagsAreCachedAndNowhereWithoutCountry() throws Exception {
        // A failed lookup gives no country, and both tags are expected to be nowhere.
        status = 500;
        String[] tags = await(cb -> DeviceUtil.getGeoTags(here, context, cb));
        assertEquals(Arrays.asList("nowhere", "nowhere"), Arrays.asList(tags));
        status = 200;
        // A different point, now with a working server, must return the very same array without a
        // request, so even nowhere tags are cached.
        assertSame(tags, DeviceUtilTest.<String[]>await(cb -> DeviceUtil.getGeoTags(new UsersLocation(1, 2), context, cb)));
        assertEquals(1, requests.get());
    }

    @Test
    public void indexPaths() throws Exception {
        // Genders are lowercased and appended: Male and FEMALE give US/CA/male/female.
        String path = await(cb -> DeviceUtil.getIndexPath(here, "Male", "FEMALE", context, cb));
        assertEquals("US/CA/male/female", path);
        assertNull(DeviceUtilTest.<String>await(cb -> DeviceUtil.getIndexPath(here, null, "female", context, cb)));
        // The array form keeps country and region as given, Us and Ca, and lowercases only the
        // genders.
        assertEquals("Us/Ca/male/fluent", DeviceUtil.getIndexPath(new String[]{"Us", "Ca"}, "MALE", "Fluent"));
        assertEquals("US/CA/female/male", DeviceUtil.getMenStraightFusersIndexPath("US/CA/male/male"));
        assertEquals("US", DeviceUtil.getCountryCode(path));
    }

    private List<String> searchPaths(String myGender, String gender) throws InterruptedException {
        return await(cb -> DeviceUtil.getSearchIndexPath(here, myGender, gender, context, cb));
    }

    @Test
    public void searchPathsForEachGenderPair() throws Exception {
        // The path puts the sought gender first: male seeking female searches female/male.
        assertEquals(Collections.singletonList("US/CA/female/male"), searchPaths("male", "female"));
        // Setting the cache directly makes every later lookup use DE and BE, whatever the
        // location.
        DeviceUtil.cachedAddress = new String[]{"DE", "BE"};
        assertEquals(Arrays.asList("DE/BE/male/male", "DE/BE/male/fluent"), searchPaths("male", "male"));
        assertEquals(Arrays.asList("DE/BE/fluent/fluent", "DE/BE/male/fluent", "DE/BE/female/fluent"),
                searchPaths("fluent", "fluent"));
        assertEquals(Arrays.asList("DE/BE/fluent/male", "DE/BE/fluent/fluent", "DE/BE/male/male"),
                searchPaths("male", "fluent"));
        assertEquals(Arrays.asList("DE/BE/fluent/fluent", "DE/BE/fluent/female", "DE/BE/female/female"),
                searchPaths("female", "fluent"));
        assertEquals(Collections.singletonList("DE/BE/male/other"), searchPaths("other", "male"));
        // A null gender or location still calls back, with an empty list, not null.
        assertEquals(Collections.emptyList(), searchPaths(null, "male"));
        assertEquals(Collections.emptyList(),
                DeviceUtilTest.<List<String>>await(cb -> DeviceUtil.getSearchIndexPath(null, "male", "male", context, cb)));
    }

    @Test
    public void userLists() {
        // photos_ holds a JSON array as a string, so its quotes are escaped twice, for Java and
        // for the outer JSON.
        HPSUser withPhotos = user("{\"userId\":\"u1\",\"photos_\":\"[{\\\"url\\\":\\\"a.jpg\\\"},{}]\"}");
        HPSUser noPhotos = user("{\"userId\":\"u2\",\"photos_\":\"\"}");
        // Has no userId, so removeBroken is expected to drop it.
        HPSUser broken = user("{\"photos_\":\"[]\"}");
        assertSame(withPhotos, DeviceUtil.unzipPhotos(withPhotos));
        assertEquals(2, withPhotos.getPhotos().size());
        assertEquals(0, DeviceUtil.unzipPhotos(noPhotos).getPhotos().size());
        List<HPSUser> all = Arrays.asList(withPhotos, broken, noPhotos);
        assertEquals(Arrays.asList("u1", "u2"), DeviceUtil.extractIds(DeviceUtil.removeBroken(all)));
        // Arrays.asList is fixed-size, so removeBroken must build a new list, and all keeps its
        // three users.
        assertEquals(3, all.size());
    }

    @Test
    public void usersSortedNearestFirst() {
        // far is 1 degree of latitude north, about 111 km; mid is 0.1 degree, about 11 km; near is
        // 0.0001 degree of longitude west, about 8.9 m at this latitude, expected as 8.
        List<HPSUser> users = new ArrayList<>(Arrays.asList(
                user("{\"userId\":\"far\",\"location\":{\"lat\":38.4,\"lng\":-122.1}}"),
                user("{\"userId\":\"near\",\"location\":{\"lat\":37.4,\"lng\":-122.1001}}"),
                user("{\"userId\":\"mid\",\"location\":{\"lat\":37.5,\"lng\":-122.1}}")));
        assertSame(users, DeviceUtil.sortByDistance(users, null));
        assertNull(users.get(0).getDistance());
        // Sorts in place: the next line reads the same list object.
        DeviceUtil.sortByDistance(users, here);
        assertEquals(Arrays.asList("near", "mid", "far"), DeviceUtil.extractIds(users));
        assertEquals(8, users.get(0).getDistance().intValue());
        assertTrue(Math.abs(users.get(2).getDistance() - 111_000) < 1_000);
    }

    @Test
    public void randomLocationsSpreadEvenlyOverTheDisk() {
        Location center = new Location("");
        center.setLatitude(48.0);
        center.setLongitude(2.0);
        int inner = 0;
        // The inner count is binomial with mean 1000 and standard deviation about 27, so the 850
        // to 1150 band is about 5.5 deviations each way.
        for (int i = 0; i < 4000; i++) {
            // Arguments are longitude, latitude, then radius in metres, matching the center set
            // above.
            float d = DeviceUtil.getRandomLocation(2.0, 48.0, 10_000).distanceTo(center);
            assertTrue(d < 10_050);
            if (d < 5_000) inner++;
        }
        // A quarter of a disk's area lies within half its radius.
        assertTrue("inner " + inner, inner > 850 && inner < 1150);
        UsersLocation near = DeviceUtil.getRandomUsersLocation(2.0, 48.0, 3);
        Location got = new Location("");
        got.setLatitude(near.getLat());
        got.setLongitude(near.getLng());
        assertTrue(got.distanceTo(center) < 3_020);
    }

    @Test
    public void shuffleKeepsEntriesInNewOrder() {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < 12; i++) map.put("k" + (char) ('a' + i), "v" + i);
        // Twelve keys leave a 1 in 12! (479,001,600) chance that a shuffle keeps the TreeMap
        // order.
        Map<String, String> shuffled = DeviceUtil.shuffle(map);
        // Map equality ignores order, so this checks that no entry is lost or changed; the next
        // line checks order.
        assertEquals(map, shuffled);
        assertNotEquals(new ArrayList<>(map.keySet()), new ArrayList<>(shuffled.keySet()));
    }
}
