/*
 * Fetches one meeting attendee by id from the server on a background task and reports back through
 * callbacks.
 */
package torsara.com.torsara.framework.serverapi.attendee;

import android.content.Context;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.parsers.MeetingAttendeeParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class AttendeeGet extends AbstractServerApiConnector {
    public AttendeeGet(Context context) {
        super(context);
    }

    /**
     * onSuccess or onFail runs on the worker that execute uses, not on the calling thread.
     */
    public synchronized void get(final String id, final TAction<MeetingAttendee> onSuccess,
                                 final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // The id is placed directly into the path, as in /attendees/{id}/, with no query
                // parameters.
                RemoteResponseString remoteResponseString = performHTTPGet("/attendees/" + id + "/", params);
                if (remoteResponseString.isSuccess()) {
                    // If the body does not parse, the parser returns null and onSuccess receives
                    // null.
                    MeetingAttendee meetingAttendee = new MeetingAttendeeParser().parseToSingle(
                            remoteResponseString.getMessage());
                    onSuccess.execute(meetingAttendee);
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
