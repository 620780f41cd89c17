/*
 * Holds the draft of the meeting being composed (time, place, invitees, group, name, image,
 * transport mode, quick-expose message) and the set of meetings known to the app, in an enum-based
 * singleton. insertCurrentTorsara turns the draft into a new Meeting and hands it to a callback,
 * and clearManager resets the draft but not the known meetings. Known meetings live in a HashSet,
 * so Meeting equality decides duplicates, and setCurrentMeetings refreshes entries already held.
 * getCurrentActiveMeets filters them to meetings near the present with the map meeting first, and
 * hasCurrentMeet, isVisibleOnMap and setVisibleOnMap read index 0 of that list.
 */
package torsara.com.torsara.framework.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;

public enum MeetingManager {
	INSTANCE;
	/**
	 * Transport mode values; transportType starts out equal to CAR.
	 */
	public static final String WALK = "walking";
	public static final String CAR = "driving";
	public static final String BUS = "transit";

	private Date when;
	private Place where;
	private List<User> who;

	/**
	 * Decides which draft builder insertCurrentTorsara uses; reset to false by clearManager.
	 */
	private boolean isQuickExpose = false;
	private String quickExposeMsg = "";


	private MeetGroup group;

	/**
	 * Read from resources when the enum is first initialised, so TorsaraApplication.getContext()
	 * must already work before INSTANCE is first touched.
	 */
	private String meetName = TorsaraApplication.getContext().getString(R.string.hardcoded_string_date);
	private String meetImageUrl = "";

	private String transportType = "driving";

	private boolean isShowingMeetings = true;

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public Place getWhere() {
		return where;
	}

	public void setWhere(Place where) {
		this.where = where;
	}

	public List<User> getWho() {
		return who;
	}

	public void setWho(List<User> who) {
		this.who = who;
	}

	public void clearManager() {
		when = null;
		where = null;
		who = null;
		isQuickExpose = false;
		quickExposeMsg = "";

		group = null;
	}

	public String getMeetName() {
		return meetName;
	}

	public void setMeetName(String meetName) {
		this.meetName = meetName;
	}

	public String getMeetImageUrl() {
		return meetImageUrl;
	}

	public void setMeetImageUrl(String meetImageUrl) {
		this.meetImageUrl = meetImageUrl;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public String getTransportType() {
		return transportType;
	}

	/**
	 * Created lazily by most readers and writers; resetActiveMeetings sets it back to null.
	 */
	private HashSet <Meeting> currentMeetings;

	/**
	 * Returns a new list, so callers can change it without touching the set; the order follows
	 * HashSet iteration.
	 */
	public ArrayList<Meeting> getCurrentMeetings() {
		if (currentMeetings == null)
			currentMeetings = new HashSet <Meeting>();

		return new ArrayList<Meeting>(currentMeetings);

	}

	/**
	 * Unread means my attendee status is 0. Meetings without my attendee or its status are left out.
	 */
	public ArrayList<Meeting> getCurrentUnreadMeetings() {
		if (currentMeetings == null) {
			currentMeetings = new HashSet<Meeting>();
		}
		ArrayList<Meeting> resultArray = new ArrayList<>();
		for(Meeting meeting: currentMeetings) {
			if(meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() != null){
				if(meeting.getMyAttendee().getAttendingStatus() == MeetingAttendee.RSVP_NOT_READ){
					resultArray.add(meeting);
				}
			}

		}

		return resultArray;

	}

	public void setCurrentMeetings(ArrayList<Meeting> newCurrentMeetings) {
		if (currentMeetings == null)
			currentMeetings = new HashSet<Meeting>();

		// Only merges: meetings missing from the update stay in the set, and a null or empty
		// update changes nothing.
		if (newCurrentMeetings == null || newCurrentMeetings.size() == 0)
			return;

		for (Meeting meeting : newCurrentMeetings) {
			// don't add null meets
			if (meeting == null)
				continue;

			// already known meeting: refresh the stored instance instead
			if (!currentMeetings.add(meeting)) {
				// The set cannot hand back its stored element, so a copy is searched by equals to
				// find the held instance and refresh it; the incoming object itself is not stored.
				ArrayList<Meeting> tempList = new ArrayList<>(currentMeetings);
				if (tempList.indexOf(meeting) != -1) {
					tempList.get(tempList.indexOf(meeting)).refresh(meeting);
				}
			}

		}
	}

	/**
	 * The built Meeting goes only to the callback; nothing is added to currentMeetings here and
	 * the draft is not cleared.
	 */
	public void insertCurrentTorsara(TAction<Meeting> onFinishAction) {
		if (isQuickExpose)
			insertQuickExpose(onFinishAction);

		else
			insertCurrentMeet(onFinishAction);

	}

	private void insertQuickExpose(TAction<Meeting> onFinishAction) {
		Meeting meeting = new Meeting();
		meeting.setIsQuickExpose(isQuickExpose);
		// Quick meetings use the bundled drawable and the current time, ignoring meetImageUrl,
		// when, where and meetName.
		meeting.setPhotoUrl("drawable://" + R.drawable.img_quick_meeting_picture);

		// A group with a non-zero id wins; otherwise attendees are set only when exactly one user
		// is chosen, so two or more users without a group give no attendee list.
		if (group != null && group.getId()!= 0)
			meeting.setGroup(group);
		// a single pal becomes the only attendee
		else if (who != null && who.size() == 1) {
			meeting.setAttendees(new ArrayList<MeetingAttendee>());
			meeting.getAttendees().add(new MeetingAttendee(who.get(0)));
		}

		
		meeting.setTitle(getQuickExposeMsg());
		meeting.setTime(new Date());
		
		onFinishAction.execute(meeting);
	}

	private void insertCurrentMeet(TAction<Meeting> onFinishAction) {
		Meeting meeting = new Meeting();
		meeting.setIsQuickExpose(isQuickExpose);
		// when and where are copied as they are and may be null if the draft was never filled.
		meeting.setTime(when);
		meeting.setLocationPlace(where);

		// Same group-or-single-user rule as insertQuickExpose.
		if (group != null && group.getId()!= 0)
			meeting.setGroup(group);
		// a single pal becomes the only attendee
		else if (who != null && who.size() == 1) {
			meeting.setAttendees(new ArrayList<MeetingAttendee>());
			meeting.getAttendees().add(new MeetingAttendee(who.get(0)));
		}


		meeting.setTitle(meetName);
		meeting.setPhotoUrl(meetImageUrl);

		
		onFinishAction.execute(meeting);
	}

	/**
	 * Adds three sample meetings that share the draft's time, place, image and full invitee list;
	 * only their titles differ.
	 */
	private void addTestMeets() {
		Meeting meeting = new Meeting();
		meeting.setTime(when);
		meeting.setLocationPlace(where);

		if (who != null && who.size() > 0) {
			meeting.setAttendees(new ArrayList<MeetingAttendee>());
			for (User user : who)
				meeting.getAttendees().add(new MeetingAttendee(user));
		}

		meeting.setTitle("ניסיון 1");
		meeting.setPhotoUrl(meetImageUrl);

		if (currentMeetings == null)
			currentMeetings = new HashSet <Meeting>();

		currentMeetings.add(meeting);

		meeting = new Meeting();
		meeting.setTime(when);
		meeting.setLocationPlace(where);

		if (who != null && who.size() > 0) {
			meeting.setAttendees(new ArrayList<MeetingAttendee>());
			for (User user : who)
				meeting.getAttendees().add(new MeetingAttendee(user));
		}

		meeting.setTitle("ניסיון 2");
		meeting.setPhotoUrl(meetImageUrl);

		if (currentMeetings == null)
			currentMeetings = new HashSet <Meeting>();

		currentMeetings.add(meeting);

		meeting = new Meeting();
		meeting.setTime(when);
		meeting.setLocationPlace(where);

		if (who != null && who.size() > 0) {
			meeting.setAttendees(new ArrayList<MeetingAttendee>());
			for (User user : who)
				meeting.getAttendees().add(new MeetingAttendee(user));
		}

		meeting.setTitle("ניסיון 3");
		meeting.setPhotoUrl(meetImageUrl);

		if (currentMeetings == null)
			currentMeetings = new HashSet <Meeting>();

		currentMeetings.add(meeting);
	}

	public void removeMeet(Meeting meeting) {
		currentMeetings.remove(meeting);
	}

	public boolean hasCurrentMeet() {
		// Each call to getCurrentActiveMeets rebuilds the filtered list against the current clock,
		// and this line may make up to three of them.
		return getCurrentActiveMeets() != null && getCurrentActiveMeets().size() != 0 && getCurrentActiveMeets().get(0) != null;
	}

	public boolean isQuickExpose() {
		return isQuickExpose;
	}

	public void setQuickExpose(boolean isQuickExpose) {
		this.isQuickExpose = isQuickExpose;
	}

	public String getQuickExposeMsg() {
		return quickExposeMsg;
	}

	public void setQuickExposeMsg(String quickExposeMsg) {
		this.quickExposeMsg = quickExposeMsg;
	}

	public boolean isVisibleOnMap() {
		// With no active meeting the user counts as visible; getMyAttendee is non-null here
		// because getCurrentActiveMeets keeps only meetings that have one.
		return hasCurrentMeet() ? getCurrentActiveMeets().get(0).getMyAttendee().getShowOnMapStatus() : true;
	}

	public void setVisibleOnMap(boolean isVisible) {
		
		// The local attendee is changed before the update is sent, and both the success and error
		// callbacks take no action.
		if (hasCurrentMeet()) {
			getCurrentActiveMeets().get(0).getMyAttendee().setShowOnMapStatus(isVisible);
			new AttendeeUpdate(TorsaraApplication.getContext()).update(getCurrentActiveMeets().get(0).getMyAttendee(), new Action() {
				
				@Override
				public void execute() {
					
				}
			}, new TAction<String>() {
				
				@Override
				public void execute(String error) {
					
				}
			});
		}
	}

	public void setShowingMeetings(boolean isShowingMeetings) {
		this.isShowingMeetings = isShowingMeetings;
	}

	public boolean isShowingMeetings() {
		return this.isShowingMeetings;
	}

	/**
	 * Unlike setCurrentMeetings, an equal meeting already present is kept as it is and the new one
	 * is dropped.
	 */
	public void addMeeting(Meeting meeting) {
		if (currentMeetings == null)
			currentMeetings = new HashSet <Meeting>();

		currentMeetings.add(meeting);
	}

	public void setGroup(MeetGroup group) {
		this.group = group;
	}

	public MeetGroup getGroup() {
		return group;
	}

	public Meeting getClosestMeet() {
		 if (currentMeetings != null) {
			 Date now = new Date();

			 ArrayList<Meeting> currentSortedMeetings = new ArrayList<>(currentMeetings);
			 // latest time first, meetings without a time go last
			 Collections.sort(currentSortedMeetings, new Comparator<Meeting>() {
				 @Override
				 public int compare(Meeting meeting1, Meeting meeting2) {
					 // Timed meetings are compared in reverse, so 18:00 precedes 17:00; untimed
					 // meetings are skipped by the loop below, so where they land does not change
					 // the result.
					 return meeting2.getTime() == null ? 1 : meeting1.getTime() == null ? -1 : meeting2.getTime().compareTo(meeting1.getTime());
				 }

			 });

			 // first meeting with status 1 within half an hour of now
			 for (Meeting meeting : currentSortedMeetings) {
				 // MEET_TIME_IN_RANGE, i.e. 30 minutes before or after now, inclusive.
				 // getCurrentActiveMeets uses a strict bound.
				 if (meeting.getMyAttendee() != null && Integer.valueOf(MeetingAttendee.RSVP_PENDING).equals(meeting.getMyAttendee().getAttendingStatus())
						 && meeting.getTime() != null && Math.abs(meeting.getTime().getTime() - now.getTime()) <= TorsaraApplication.MEET_TIME_IN_RANGE) {

					 // Example: at 12:00 with pending meetings at 11:50 and 12:20, both are in
					 // range and the sort puts 12:20 first, so that one is returned.
					 return meeting;
				 }
			 }
		 }
			 // Reached when the set was never created or no pending meeting is in range.
			 return null;

	}

	public ArrayList<Meeting> getCurrentActiveMeets()
	{
		ArrayList <Meeting> resultArray;
		if (currentMeetings == null)
			resultArray = new ArrayList<Meeting>();
		else {
			Date now = new Date();

			resultArray = new ArrayList<Meeting>();
			ArrayList<Meeting> tempArray = new ArrayList<>(currentMeetings);
			if (tempArray != null && !tempArray.isEmpty()) {
				for (Meeting meeting : tempArray) {

					if (meeting == null)
						continue;

					// An exception from one meeting's getters is logged and that meeting skipped,
					// so the rest are still checked.
					try {
						// status 3 is excluded; only meetings within half an hour of now
						if (meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() != null &&
								meeting.getTime() != null &&
								!meeting.getMyAttendee().getAttendingStatus().equals(MeetingAttendee.RSVP_NOT_ATTENDING) &&
								Math.abs(meeting.getTime().getTime() - now.getTime()) < TorsaraApplication.MEET_TIME_IN_RANGE) {

							resultArray.add(meeting);
						}
					} catch (Exception e) {
						RLog.d("error", "error");
					}
				}

			}

			// currentMapMeet is set only while null, so it stays on its meeting after that meeting
			// drops out of the list; the swap below is then skipped.
			if (currentMapMeet == null && resultArray != null && !resultArray.isEmpty())
				currentMapMeet = resultArray.get(0);
			
			// keep the map meeting at the front
			if(currentMapMeet != null && !resultArray.isEmpty()) {
				// swap exchanges two slots, so [A, B, C] with map meeting C becomes [C, B, A].
				int index = resultArray.indexOf(currentMapMeet);
				if(index != -1)
					Collections.swap(resultArray, index, 0);
			}
		}

		return resultArray;
	}

	/**
	 * Drops all known meetings; currentMapMeet and the draft are left as they are.
	 */
	public void resetActiveMeetings() {
		currentMeetings = null;
	}

	private Meeting currentMapMeet;

	public Meeting getCurrentMapMeet() {
		return currentMapMeet;
	}
	
	public void setCurrentMapMeeting(Meeting currentMapMeet) {
		this.currentMapMeet = currentMapMeet;
	}
	
	/**
	 * With no map meeting chosen, the first active one is adopted; newMeeting is applied only when
	 * it equals the map meeting, otherwise nothing changes.
	 */
	public void refreshCurrentMapMeet(Meeting newMeeting) {
		if (currentMapMeet == null)
		{
			if (getCurrentActiveMeets() == null || getCurrentActiveMeets().isEmpty())
				return;
			else
				currentMapMeet = getCurrentActiveMeets().get(0);
		}
		if (currentMapMeet.equals(newMeeting))
			currentMapMeet.refresh(newMeeting);
	}


	/**
	 * Set by callers; the enum keeps it until it is replaced or set to null.
	 */
	private TorsaraActivity currentActivity;

	public void setCurrentActivity(TorsaraActivity activity) {
		currentActivity = activity;
	}

	public TorsaraActivity getCurrentActivity() {
		return currentActivity;
	}

}
