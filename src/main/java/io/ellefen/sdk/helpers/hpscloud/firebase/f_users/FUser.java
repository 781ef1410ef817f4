/*
 * Base of HPSUser; compare orders two ints, giving -1, 0 or 1.
 */
package io.ellefen.sdk.helpers.hpscloud.firebase.f_users;

public class FUser {
    public static int compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
