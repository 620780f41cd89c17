/*
 * Deletes one meeting on the server: delete queues a runnable through the base connector's
 * execute, which sends an HTTP DELETE and then calls exactly one of the two callbacks.
 */
package torsara.com.torsara.framework.serverapi.meeting;

import android.content.Context;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;

public class ServiceDeleteMeeting extends AbstractServerApiConnector {

    public ServiceDeleteMeeting(Context context) {
        super(context);
    }

    public synchronized void delete(final long id,final  Action onSuccess, final TAction<String> onFail){
        execute(new Runnable() {
            @Override
            public void run() {
                // The path keeps its trailing slash, so for id 42 the request goes to
                // /meetings/42/.
                RemoteResponseString remoteResponseString = performHTTPDelete("/meetings/"+id+"/");
                if(remoteResponseString.isSuccess()){
                    onSuccess.execute();
                }
                else {
                    // The failure callback gets the response message text unchanged.
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
