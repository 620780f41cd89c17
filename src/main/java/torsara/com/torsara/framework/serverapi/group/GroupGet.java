/*
 * Reads groups from the server on a background task: either one group by its id, or all groups
 * under a user id. Both parse the response body with GroupParser and hand the result, or the raw
 * failure message, to the callbacks.
 */
package torsara.com.torsara.framework.serverapi.group;

import android.content.Context;

import java.util.ArrayList;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.parsers.GroupParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class GroupGet extends AbstractServerApiConnector {

    public GroupGet(Context context) {
        super(context);
    }

    public synchronized void get(final long id, final TAction<MeetGroup> onSuccess,
                                 final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // The path is /groups/{id}/ and no parameters are sent.
                RemoteResponseString remoteResponseString = performHTTPGet("/groups/" + id + "/", params);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new GroupParser().parseToSingle(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    /**
     * Here id is a user's id, and the groups come from /users/{id}/groups/.
     */
    public synchronized void getAll(final long id, final TAction<ArrayList<MeetGroup>> onSuccess,
                                    final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                RemoteResponseString remoteResponseString = performHTTPGet("/users/" + id + "/groups/", params);
                if (remoteResponseString.isSuccess()) {
                    // parseToList returns a List, so it is copied into the ArrayList the callback
                    // expects. A body that is not a JSON array gives an empty list, not a failure.
                    onSuccess.execute(new ArrayList<MeetGroup>(new GroupParser().parseToList(remoteResponseString.getMessage())));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
