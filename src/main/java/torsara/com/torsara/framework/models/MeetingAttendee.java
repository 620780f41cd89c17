/*
 * Holds one user's part in a meeting: RSVP status, way of travel, last known coordinates, map
 * visibility, a check-in id and an ETA value. Status and travel are kept as the integer codes
 * declared below. Equality and hashing go by id, which Meeting.updateAttendee relies on to find
 * the entry to replace.
 */
package torsara.com.torsara.framework.models;

import java.util.Date;

import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class MeetingAttendee extends BaseModel<MeetingAttendee>{

    /**
     * RSVP codes stored in attendingStatus; a new attendee starts at RSVP_NOT_READ.
     */
    public  final static  int RSVP_NOT_READ = 0;
    public  final static  int RSVP_PENDING =  1;
    public  final static  int RSVP_ATTENDING = 2;
    public  final static  int RSVP_NOT_ATTENDING = 3;
    public  final static  int RSVP_MAYBE = 4;

    /**
     * Travel codes stored in arrivalMethod; a new attendee starts at TRANSPORT_UNDEFINED.
     */
    public  final static  int TRANSPORT_UNDEFINED = 0;
    public  final static  int TRANSPORT_DRIVING = 1;
    public  final static  int TRANSPORT_WALKING = 2;
    public  final static  int TRANSPORT_TRANSIT = 4;

	public Integer attendingStatus = RSVP_NOT_READ;

	public Integer arrivalMethod = TRANSPORT_UNDEFINED;
	
	private User user;

	private Meeting meet;

	private Double attendeeLat;

	private Double attendeeLng;

    /**
     * A new attendee is shown on the map until set otherwise.
     */
    private Boolean showOnMapStatus = true;

    private Long xmmpCheckInId;

    private Date etaInterval = null;
	
	public MeetingAttendee() {


	}

	public MeetingAttendee(User user) {

		this.user = user;
	}

	public Integer getAttendingStatus() {
		return attendingStatus;
	}

	public void setAttendingStatus(Integer attendingStatus) {
		this.attendingStatus = attendingStatus;
	}

    /**
     * A null arrivalMethod is reported as TRANSPORT_DRIVING, while a stored TRANSPORT_UNDEFINED is
     * returned as is.
     */
    public Integer getArrivalMethod() {

        return arrivalMethod == null? Integer.valueOf(TRANSPORT_DRIVING) : arrivalMethod;
    }

    public void setArrivalMethod(Integer arrivalMethod) {
		this.arrivalMethod = arrivalMethod;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Meeting getMeet() {
		return meet;
	}

	public void setMeet(Meeting meet) {
		this.meet = meet;
	}

	public Double getAttendeeLat() {
		return attendeeLat;
	}

	public void setAttendeeLat(Double attendeeLat) {
		this.attendeeLat = attendeeLat;
	}

	public Double getAttendeeLng() {
		return attendeeLng;
	}

	public void setAttendeeLng(Double attendeeLng) {
		this.attendeeLng = attendeeLng;
	}

    public Boolean getShowOnMapStatus() {
        return showOnMapStatus;
    }

    public void setShowOnMapStatus(Boolean showOnMapStatus) {
        this.showOnMapStatus = showOnMapStatus;
    }

    public Long getXmmpCheckInId() {
        return xmmpCheckInId;
    }

    public void setXmmpCheckInId(Long xmmpCheckInId) {
        this.xmmpCheckInId = xmmpCheckInId;
    }

    public Date getEtaInterval() {
        return etaInterval;
    }

    public void setEtaInterval(Date etaInterval) {
        this.etaInterval = etaInterval;
    }

    @Override
    public BaseCache getInstanceOfCache() {

        return  null;
    }

    /**
     * Hashes by id, with 0 for a null id, in line with equals.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || getClass() != obj.getClass()) {

            return false;
        }

        // Two attendees without ids compare equal, so list contains and indexOf treat them as the
        // same entry.
        if (id == null && ((MeetingAttendee) obj).id == null){
            return true;
        }

        if (getClass() != obj.getClass())
            return false;
        return id != null && id.equals(((MeetingAttendee) obj).getId());

    }
}
