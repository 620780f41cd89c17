/*
 * Shared push-messaging constants: the bundle keys read from incoming message extras, the project
 * id passed to registration and a server URL.
 */
package torsara.com.torsara.common.gcm;

public interface Config {

    public static final String NOTIFICATION_TYPE_KEY = "type";
    public static final String OBJECT_ID_KEY = "object_id";
    public static final String MESSAGE_KEY = "message";
    public static final String IMAGE_URL_KEY = "image_url";
    public static final String TITLE_KEY = "title";

    // Google project id.
    static final String GOOGLE_PROJECT_ID = "000000000000";

    public static final String APP_SERVER_URL = "http://localhost/gcm/gcm.php?shareRegId=1";
}
