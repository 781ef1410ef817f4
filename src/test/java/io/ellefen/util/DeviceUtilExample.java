/*
 * Runs DeviceUtil with inputs given as system properties: geo, lat, lng, gender, target and users.
 * It first waits for the search index paths and prints them with the country code of the first.
 * Then it loads the users file, drops broken users, unzips photos and prints the users sorted by
 * distance from the same point.
 */
package io.ellefen.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.ellefen.model.hps.HPSUser;
import io.ellefen.model.hps.UsersLocation;
import io.ellefen.sdk.helpers.hpscloud.requests.GeoAPI_REST;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example of DeviceUtil as the app calls it, on Robolectric as the Android host. It asserts
 * nothing, and surefire's default test names leave it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilExample {
    @Test
    public void run() throws Exception {
        // Without -Dgeo the default ENDPOINT stays; it is set before any request so the lookup
        // below uses it.
        GeoAPI_REST.ENDPOINT = System.getProperty("geo", GeoAPI_REST.ENDPOINT);
        // lat and lng must be given, since Double.parseDouble throws NullPointerException for a
        // missing property.
        UsersLocation here = new UsersLocation(Double.parseDouble(System.getProperty("lat")),
                Double.parseDouble(System.getProperty("lng")));
        final CountDownLatch done = new CountDownLatch(1);
        DeviceUtil.getSearchIndexPath(here, System.getProperty("gender"), System.getProperty("target"),
                RuntimeEnvironment.getApplication(), paths -> {
                    System.out.println("search index paths: " + paths);
                    if (!paths.isEmpty()) {
                        System.out.println("country code: " + DeviceUtil.getCountryCode(paths.get(0)));
                    }
                    done.countDown();
                });
        // The await result is ignored, so after 30 seconds without a callback the run goes on to
        // the users anyway.
        done.await(30, TimeUnit.SECONDS);

        List<HPSUser> users;
        try (Reader in = new FileReader(System.getProperty("users"), StandardCharsets.UTF_8)) {
            users = new Gson().fromJson(in, new TypeToken<List<HPSUser>>() {
            }.getType());
        }
        // The tests show that a user without userId counts as broken and is dropped here.
        users = DeviceUtil.removeBroken(users);
        for (HPSUser user : users) {
            DeviceUtil.unzipPhotos(user);
        }
        // The print needs both earlier steps: photos stays null until unzipPhotos sets it, and
        // distance until sortByDistance does.
        for (HPSUser user : DeviceUtil.sortByDistance(users, here)) {
            System.out.println(user.getUserId() + ": " + user.getDistance() + " m, "
                    + user.getPhotos().size() + " photos");
        }
    }
}
