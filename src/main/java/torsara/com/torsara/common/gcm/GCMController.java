/*
 * Registers the device for push messaging off the main thread. The background task gets a client,
 * registers under the project id, stores the returned registration id as the user's device token
 * and, when a current user exists, sends a user update whose callbacks do nothing. Only
 * IOException is caught, and it is only logged. The result string goes to an empty onPostExecute.
 */
package torsara.com.torsara.common.gcm;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.serverapi.user.UserUpdate;

public class GCMController {

    /**
     * Register with GCM in the background
     */
    public static void registerInBackground(final Activity activity) {
        // One-element arrays let the anonymous task assign values to captured final locals.
        final GoogleCloudMessaging[] gcm = new GoogleCloudMessaging[1];
        final String[] regId = new String[1];
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {
                    if (gcm[0] == null) {
                        gcm[0] = GoogleCloudMessaging.getInstance(activity);
                    }
                    // register blocks until an id comes back or an IOException is thrown, which is
                    // why it runs in doInBackground.
                    regId[0] = gcm[0].register(Config.GOOGLE_PROJECT_ID);

                    RLog.d("RegisterActivity",
                            "registerInBackground - regId: "
                                    + regId[0]);
                    msg = "Device registered, registration ID=" + regId[0];

                    // store the device token for the user
                    UserManager.getInstance().setDeviceToken(regId[0]);

                    if (UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null) {
                        // Passes null for the first two arguments and ignores both the success and
                        // the error callback, so the outcome of the update is not acted on.
                        new UserUpdate(activity).request(null,null, new Action() {
                            @Override
                            public void execute() {

                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String item) {
                            }
                        });
                    }

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    RLog.d("RegisterActivity", "Error: " + msg);
                }

                RLog.d("RegisterActivity", "AsyncTask completed: " + msg);
                return msg;

            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }
}
