/*
 * Models a meeting with a title, time, group, place, creator and attendees, and builds display
 * text from them. Attendee helpers split the list by whether each attendee's user is the signed-in
 * user. getDisplayTitle and getAttendeesString read both the raw list and getOtherAttendees.
 * refresh and updateAttendee merge attendees from another Meeting, matching entries through
 * MeetingAttendee.equals, which compares ids.
 */
package torsara.com.torsara.framework.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class Meeting extends BaseModel<Meeting> {

	private String title;
    private Date time;
	private MeetGroup group;
    private Boolean isQuickExpose;
    private String photoUrl;

    /**
     * Starts empty so updateAttendee can add to it directly.
     */
    private ArrayList<MeetingAttendee> attendees = new ArrayList<MeetingAttendee>();

    /**
     * Newly built meetings are visible until set otherwise.
     */
    private Boolean visible = true;

	private User creator;

    private Place locationPlace;

	public String getTitle() {
		return title;
	}

    /**
     * Takes the first label that applies: the quick-expose string when isQuickExpose is true, then
     * a non-empty title, then the meeting-with prefix plus the group name, then the prefix plus
     * the name of the single other attendee, and otherwise the generic date string. For example,
     * with no title, no group and exactly one other attendee, the result is the meeting-with
     * string followed by that attendee's name.
     */
    public String getDisplayTitle() {

        if (isQuickExpose != null && isQuickExpose){

            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_sharing_location_now);

        } else         if (title != null && !title.isEmpty()) {


            return title;
        } else if (group != null && group.getName() != null && !group.getName().isEmpty()) {

            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_meeting_with) + group.getName();

        } else if (getOtherAttendees() != null && getOtherAttendees().size() == 1 && getOtherAttendees().get(0).getUser() != null && getOtherAttendees().get(0).getUser().getName() != null && !getOtherAttendees().get(0).getUser().getName().isEmpty()) {

            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_meeting_with) + getOtherAttendees().get(0).getUser().getName();

        } else
            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_date);

    }

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getTime() {
		return time;
	}

    public void setTime(Date time) {
		this.time = time;
	}

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public Boolean getIsQuickExpose() {
        return isQuickExpose;
    }

    public void setIsQuickExpose(Boolean isQuickExpose) {
        this.isQuickExpose = isQuickExpose;
    }

    public User getCreator() {
		return creator;
	}

    public void setCreator(User creator) {
		this.creator = creator;
	}
	
	/**
	 * Returns null, not an empty list, when attendees is null or empty; otherwise a new list of
	 * attendees whose user exists and is not the current user, so attendees without a user appear
	 * neither here nor in getMyAttendee.
	 */
	public List<MeetingAttendee> getOtherAttendees(){

		List<MeetingAttendee> resultList = null;
		if (attendees != null && !attendees.isEmpty()){
			resultList = new ArrayList<MeetingAttendee>();
			for(MeetingAttendee meetingAttendee : attendees){
				
				if (meetingAttendee.getUser() != null && !meetingAttendee.getUser().isCurrentUser()){
					resultList.add(meetingAttendee);
				}				
			}
		}
		
		return resultList;
	}
	
	/**
	 * An empty list is swapped for a fresh one stored back in the field, so adding to the returned
	 * list changes this meeting.
	 */
	public List<MeetingAttendee> getAttendees(){

		if (attendees == null || attendees.isEmpty())
			attendees = new ArrayList<MeetingAttendee>();
		
		return attendees;
	}	
	
	/**
	 * Stores a copy, so later changes to the caller's list do not reach this meeting.
	 */
	public void setAttendees(List<MeetingAttendee> attendees){
        this.attendees = new ArrayList<MeetingAttendee>(attendees);	
	}

    public MeetGroup getGroup() {
        return group;
    }

    public void setGroup(MeetGroup group) {
        this.group = group;
    }

    public String getTimeString(){
		
		return null;
	}

	/**
	 * Returns the first attendee whose user is the current user, or null when none matches.
	 */
	public MeetingAttendee getMyAttendee(){

		if (attendees == null || attendees.size() == 0){
			return null;			
		}

		for(MeetingAttendee attendee : attendees){
			
			if (attendee.getUser() != null && attendee.getUser().isCurrentUser()){
				return attendee;
			}
		}		
		return null;
	}

	public Chat getChat() {
		return null;
	}
	
	public List<Meeting> fetchActiveMeetings(){		
		return null;	
	}
	
	public List<Meeting> fetchNextMeetings() {
		return null;
	}

    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }

    public Place getLocationPlace() {
        return locationPlace;
    }

    public void setLocationPlace(Place locationPlace) {
        this.locationPlace = locationPlace;
    }

    /**
     * Appends the server name of each other attendee that has one, each followed by a comma and
     * space, then cuts the last two characters. For example, names Ann and Bob give the prefix
     * plus "Ann, Bob". If no name was added the text still equals the bare prefix and the result
     * is empty.
     */
    public String getAttendeesString(){

        String attendeesString = "";

        // Because attendees is non-empty here, getOtherAttendees returns a list rather than null.
        if (attendees != null && attendees.size() != 0){
            String returnValue = TorsaraApplication.getContext().getString(R.string.hardcoded_string_with);
            for(MeetingAttendee attendee : getOtherAttendees()){
                if (attendee.getUser() != null && attendee.getUser().getServerName() != null && !attendee.getUser().getServerName().isEmpty()){
                    returnValue = returnValue + attendee.getUser().getServerName() + ", ";

                }
            }

            if (returnValue.equals(TorsaraApplication.getContext().getString(R.string.hardcoded_string_with))){
                returnValue = "";
            } else {
                returnValue = returnValue.substring(0, returnValue.length() - 2);
            }

            attendeesString = returnValue;

        }

        return attendeesString;


    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || getClass() != obj.getClass()){

            return false;
        }

        // Two meetings without ids count as equal, matching the hash of 0.
        if (id == null && ((Meeting)obj).id == null){
            return true;
        }

        if (getClass() != obj.getClass())
            return false;
        return id != null && id.equals(((Meeting)obj).getId());

    }

    /**
     * Passes each attendee of newMeeting that has a user other than the current user to
     * updateAttendee, so the local current-user entry is kept and attendees missing from
     * newMeeting stay. Nothing happens when newMeeting is null or has no attendees.
     */
    public void refresh(Meeting newMeeting){

        if (newMeeting != null && newMeeting.attendees != null && !newMeeting.attendees.isEmpty()) {

            List<MeetingAttendee> resultList = new ArrayList<MeetingAttendee>();
            for (MeetingAttendee meetingAttendee : newMeeting.attendees) {

                if (meetingAttendee.getUser() != null && !meetingAttendee.getUser().isCurrent()) {
                    updateAttendee(meetingAttendee);
                }
            }
        }
    }

    /**
     * Replaces the equal attendee at its position, or appends when none is equal. Since equality
     * goes by id, an attendee without an id replaces the first existing one that also lacks an id.
     * A null argument is ignored.
     */
    public void updateAttendee(MeetingAttendee newMeetingAttendee){

            if (newMeetingAttendee != null){

                if (attendees.contains(newMeetingAttendee)){

                    attendees.set(attendees.indexOf(newMeetingAttendee), newMeetingAttendee);

                } else {

                    attendees.add(newMeetingAttendee);
                }
            }
    }
}
