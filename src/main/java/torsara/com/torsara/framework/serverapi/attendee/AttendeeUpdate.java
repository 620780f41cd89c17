/*
 * Sends an attendee's status, transport type, ETA, position and map visibility to the server as a
 * POST on a background task. Success only runs the callback; the response body is not read.
 */
package torsara.com.torsara.framework.serverapi.attendee;

import android.content.Context;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class AttendeeUpdate extends AbstractServerApiConnector {
	public AttendeeUpdate(Context context) {
		super(context);
	}
	
	public synchronized void update(final MeetingAttendee meetingAttendee, final Action onSuccess , final TAction<String> onFail) {
		execute(new Runnable() {
			@Override
			public void run() {
				ParamBuilder params=new ParamBuilder();
				params.addInt("status", meetingAttendee.getAttendingStatus());
				params.addInt("transport_type", meetingAttendee.getArrivalMethod());
				// The eta field is sent only when an ETA is set, so the other fields are always
				// posted while eta may be absent.
				if(meetingAttendee.getEtaInterval()!=null) {
					params.addDate("eta", meetingAttendee.getEtaInterval());
				}
				params.addDouble("lat", meetingAttendee.getAttendeeLat());
				params.addDouble("lng", meetingAttendee.getAttendeeLng());
				params.addBoolean("is_visible", meetingAttendee.getShowOnMapStatus());
				// The attendee's own id selects the record, as in /attendees/{id}/.
				RemoteResponseString remoteResponseString=performHTTPPost("/attendees/"+meetingAttendee.getId()+"/", params);
				if(remoteResponseString.isSuccess()){
                    onSuccess.execute();
				}
				else{
                    onFail.execute(remoteResponseString.getMessage());
				}
			}
		});
	}
}
