/*
 * Builds a user's photo URL from a reassignable static base address, the uid and a fixed type of
 * 100.
 */
package braderix.utils;

public class FriendUtil {

    public static String sUrlWithCountryTaiWan = "http://api2.app-service.example";

    public static String getPhotoUrl(int uid) {
        return sUrlWithCountryTaiWan + "/user/getimg.php?uid=" + uid + "&type=100";
    }
}
