/*
 * Fetches the list of meeting icon URLs from the app's own server on the shared background
 * executor and hands it to one of two callbacks.
 */
package torsara.com.torsara.framework.serverapi.meeting;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceGetMeetingIcons extends AbstractServerApiConnector {

    public ServiceGetMeetingIcons(Context context) {
        super(context);
    }

    /**
     * The server answers with a JSON array of icon URLs. A body that is not such an array goes to
     * onFail with the JSONException message.
     */
    public synchronized void getIcons(final TAction<List<String>> onSuccess, final TAction<String> onFail) {
        // The request and whichever callback runs both execute on the connector's single
        // background thread, not on the caller's thread.
        execute(new Runnable() {
            @Override
            public void run() {
                // A null ParamBuilder sends the path with no query string.
                RemoteResponseString remoteResponseString = performHTTPGet("/meeting_icons/", null);
                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONArray ja = new JSONArray(remoteResponseString.getMessage());
                        List<String> icons = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            // Elements are read in array order, so the icons keep the server's
                            // order.
                            icons.add(ja.getString(i));
                        }
                        onSuccess.execute(icons);
                    } catch (JSONException e) {
                        onFail.execute(e.getMessage());
                    }
                } else {
                    // An HTTP error or an I/O failure passes the response body or error text to
                    // onFail unchanged.
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
