/*
 * Carries a chat's hidden flag, optional group, recipient user and list of meetings as a BaseModel
 * subclass marked DBSyncableClass; these four values are read and written only through their plain
 * accessors.
 */
package torsara.com.torsara.framework.models;

import java.util.Date;
import java.util.List;

import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class Chat extends BaseModel<Chat> {

    /**
     * Boxed Boolean, so getIsHidden returns null until setIsHidden is called; callers that unbox
     * it must handle that case.
     */
    private Boolean isHidden;
    private MeetGroup group;
    private User recipient;
    private List<Meeting> meetings;

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public MeetGroup getGroup() {
        return group;
    }

    public void setGroup(MeetGroup group) {
        this.group = group;
    }

    public User getRecipient() {
        return recipient;
    }

    public void setRecipient(User recipient) {
        this.recipient = recipient;
    }

    public static Chat chatWithUser(User user) {
        return null;
    }

    public static Chat chatWithGroup(MeetGroup group) {
        return null;
    }

    public List<Message> getMessages() {
        return null;
    }

    public List<Message> getMessagesWithAttachments() {
        return null;
    }

    public List<Message> unreadMessgaes() {
        return null;
    }

    public String getName() {
        return null;
    }

    public List<Meeting> getMeetings() {
        return meetings;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getMeetings.
     */
    public void setMeetings(List<Meeting> meetings) {
        this.meetings = meetings;
    }

    public Meeting getNextMeeting() {
        return null;
    }

    public List<Meeting> getNextMeetings() {
        return null;
    }

    public Date getUpdateTime() {
        return null;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }
}
