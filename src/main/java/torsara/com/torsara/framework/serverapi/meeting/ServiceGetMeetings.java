/*
 * Fetches meetings from the server: one meeting by id, a paged list for a user, and a user's
 * unread list. Each public call queues a runnable through the base connector's execute. The
 * runnable sends an HTTP GET, turns the body into Meeting objects with MeetingParser and passes
 * them to the success callback, or passes the response message to the failure callback. Paging
 * state lives in one static counter shared by every instance, and callers advance or reset it with
 * the isNext flag.
 */
package torsara.com.torsara.framework.serverapi.meeting;

import android.content.Context;

import java.util.ArrayList;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.parsers.MeetingParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class ServiceGetMeetings extends AbstractServerApiConnector {

    /**
     * Holds the next page number for getAll. It is static, so all instances share it, while the
     * synchronized instance methods only lock their own instance and not this counter.
     */
    private static int currentPage = 0;

    public ServiceGetMeetings(Context context) {
        super(context);
    }

    public synchronized void get(final long id, final TAction<Meeting> onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                RemoteResponseString remoteResponseString = performHTTPGet("/meetings/" + id + "/", params);
                if (remoteResponseString.isSuccess()) {
                    Meeting meeting = new MeetingParser().parseToSingle(remoteResponseString.getMessage());
                    onSuccess.execute(meeting);
                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    /**
     * Uses the current user's id. When the UserManager instance or its current user is null, it
     * calls OnFail with "error" at once on the calling thread and queues nothing.
     */
    public synchronized void getAll(final boolean isNext, final TAction<ArrayList<Meeting>> onSuccess, final TAction<String> OnFail) {
        if(UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null) {
            getAll(UserManager.getInstance().getCurrentUser().getId(),isNext,onSuccess,OnFail);
        }
        else {
            OnFail.execute("error");
        }
    }

    public synchronized void getAll(final long id, final boolean isNext, final TAction<ArrayList<Meeting>> onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // For example, getAll(false) sends page_num 0 and, on success, leaves the counter
                // at 1; a following getAll(true) then sends page 1.
                if(!isNext) {
                    currentPage = 0;
                }
                params.addInt("page_num",currentPage);
                RemoteResponseString remoteResponseString = performHTTPGet("/users/" + id + "/meetings/",params);
                if (remoteResponseString.isSuccess()) {
                    // The counter moves only on success, so after a failure the next isNext call
                    // asks for the same page again.
                    currentPage++;
                    ArrayList<Meeting> meetings = new ArrayList<Meeting>(new MeetingParser().parseToList(remoteResponseString.getMessage()));
                    onSuccess.execute(meetings);

                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    public synchronized void getAllUnread(final long id, final TAction<ArrayList<Meeting>> onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Sends no paging parameter and leaves the getAll page cursor alone.
                ParamBuilder params = new ParamBuilder();
                RemoteResponseString remoteResponseString = performHTTPGet("/users/" + id + "/meetings/unread",params);
                if (remoteResponseString.isSuccess()) {
                    ArrayList<Meeting> meetings = new ArrayList<Meeting>(new MeetingParser().parseToList(remoteResponseString.getMessage()));
                    onSuccess.execute(meetings);

                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
