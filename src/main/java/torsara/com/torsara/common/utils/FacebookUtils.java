/*
 * Builds the Graph API URL of a 200 by 200 profile picture.
 */
package torsara.com.torsara.common.utils;

public class FacebookUtils {

    public static String getPicUrlById(final String facebookId) {
        return "http://graph.facebook.com/"+facebookId+"/picture?width=200&height=200";
    }
}
