/*
 * Builds the display data for one chat-list row from a user, a group, a meeting or a meeting
 * attendee. The constructors route to loadUser or loadGroup, directly or through loadMeet. These
 * set the name and image, collect the current meetings involving that party from MeetingManager
 * newest first, and derive the next active meeting with its time, place and photo. Each load also
 * starts an AsyncTask that looks up the party's ChatConversation in ChatConversationCache.
 * getUnreadCounter, getMessages and getLastMsgDate read that field and fall back to zero, empty or
 * other dates while it is null.
 */
package torsara.com.torsara.framework.models.temp_models;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Chat;
import torsara.com.torsara.framework.models.ChatConversation;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.User;

public class ChatPreview {

    /**
     * Values of objectType; loadUser sets USER and loadGroup sets GROUP, and USER is the default.
     */
    public final static String USER = "user";
    public final static String GROUP = "group";
    public final static String MEETING = "meeting";
    /**
     * Meetings involving the loaded user or group, newest first. Only loadMeetings assigns it, and
     * getNextActiveMeet and getNextFutureMeet iterate it, so a load must run before either is
     * called.
     */
    private ArrayList<Meeting> meetings;
    private String mainImageUrl;
    private String subImageUrl;
    private String itemName;
    private String placeName;
    /**
     * In loadUser and loadGroup, nextMeetDate is the time of nextMeeting and lastMeetDate is the
     * time of getNextFutureMeet, the head of the sorted list. lastUpdateDate is the value
     * getLastMsgDate last computed.
     */
    private Date nextMeetDate;
    private Date lastMeetDate;
    private Date lastUpdateDate;
    private String objectType = USER;
    private MeetGroup group;
    private ChatConversation chatConversation;
    private User user;
    private Meeting nextMeeting;

    public ArrayList<Meeting> getMeetings() {
        return meetings;
    }

    public ChatPreview(User user) {
        loadUser(user);
    }

    public ChatPreview() {

    }

    public ChatPreview(MeetGroup group) {
        loadGroup(group);
    }

    public ChatPreview(Meeting meet) {
        loadMeet(meet);
    }

    /**
     * The row shows the attendee's user, with that user's meetings and conversation.
     */
    public ChatPreview(MeetingAttendee meetingAttendee) {
        loadUser(meetingAttendee.getUser());
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getSubImageUrl() {
        return subImageUrl;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Three cases on nextMeeting: a regular meeting gives the prefix plus the time left until
     * nextMeetDate, a quick-expose meeting gives the share-location text, and no meeting gives the
     * no-meeting text. Example: a meeting two hours ahead passes 7,200,000 ms to
     * DateUtils.getLeftDisplayString.
     */
    public String getNextMeetTimeString() {
        Date now = new Date();
        if (nextMeeting != null && !nextMeeting.getIsQuickExpose())
            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_we_meet) + DateUtils.getLeftDisplayString(nextMeetDate.getTime() - new Date().getTime(), true);
        else if (nextMeeting != null && nextMeeting.getIsQuickExpose())
            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_share_location_today);
        else
            return TorsaraApplication.getContext().getString(R.string.hardcoded_string_no_meeting_scheduled);
    }

    /**
     * Regular meetings show placeName, which may still be null. Quick-expose meetings show a
     * prefix plus the meeting's clock time, such as 14:05. With no meeting the result is the empty
     * string.
     */
    public String getPlaceName() {
        String place = "";
        if (nextMeeting != null && !nextMeeting.getIsQuickExpose())
            place = placeName;
        else if (nextMeeting != null && nextMeeting.getIsQuickExpose()) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            place = TorsaraApplication.getContext().getString(R.string.date_util_max_in_time_txt) + df.format(nextMeetDate);
        }
        return place;
    }

    public Date getLastMeetTime() {
        return lastMeetDate;
    }


    /**
     * Returns the later of the conversation's update time and lastMeetDate and caches it in
     * lastUpdateDate; when neither exists, the earlier cached value is returned. The entry test
     * also admits a set nextMeetDate, though that date never becomes the result. Example: last
     * message at 10:00 and lastMeetDate at 12:00 give 12:00.
     */
    public Date getLastMsgDate() {
        Date returnValue = null;
        if (lastUpdateDate != null || (chatConversation != null && chatConversation.getUpdateTime() != null) || nextMeetDate != null) {
            Date lastMessageDate = null;
            // A null chatConversation throws here and is caught, leaving lastMessageDate null
            // instead of failing the call.
            try {
                lastMessageDate = chatConversation.getUpdateTime();
            } catch (Exception e) {

            }
            Date lastMeetingDate = null;
            try {
                lastMeetingDate = getLastMeetTime();
            } catch (Exception e) {

            }
            if (lastMeetingDate == null && lastMessageDate == null)
                returnValue = lastUpdateDate;
            else {
                if (lastMeetingDate == null) {
                    lastUpdateDate = lastMessageDate;
                } else {
                    if (lastMessageDate == null) {
                        lastUpdateDate = lastMeetingDate;
                    } else {
                        // Equal times pick the meeting date, since before() is false for equal
                        // dates.
                        if (lastMeetingDate.before(lastMessageDate)) {
                            lastUpdateDate = lastMessageDate;
                        } else {
                            lastUpdateDate = lastMeetingDate;
                        }
                    }
                }
            }
            returnValue = lastUpdateDate;
        }
        return returnValue;
    }

    /**
     * Zero while no conversation is attached, for instance before the background lookup in
     * loadUser or loadGroup finishes.
     */
    public int getUnreadCounter() {
        return (chatConversation != null && chatConversation.unreadMessgaes() != null) ? chatConversation.unreadMessgaes().size() : 0;
    }

    private boolean notNullOrEmpty(String text) {
        return !(text == null || text.isEmpty());
    }


    /**
     * Picks a label from the recipient's name, else the group's name, else its member list, and
     * returns false when none exists. Meeting fields change only when the next meeting supplies
     * them, so nextMeetDate and placeName can keep older values. With a next meeting, subImageUrl
     * is reset to null when there is no photo.
     */
    private boolean loadChat(Chat chat) {
        if (chat == null) {
            return false;
        }
        if (chat.getRecipient() != null && notNullOrEmpty(chat.getRecipient().getName())) {
            itemName = chat.getRecipient().getName();
            if (notNullOrEmpty(chat.getRecipient().getPicUrl()))
                mainImageUrl = chat.getRecipient().getPicUrl();
            else mainImageUrl = null;
        } else if (chat.getGroup() != null) {
            if (notNullOrEmpty(chat.getGroup().getName())) {
                itemName = chat.getGroup().getName();
            } else if (notNullOrEmpty(chat.getGroup().getGroupMembersString(false))) {
                itemName = chat.getGroup().getGroupMembersString(false);
            } else {
                return false;
            }
            if (notNullOrEmpty(chat.getGroup().getPicUrl()))
                mainImageUrl = chat.getGroup().getPicUrl();
            else mainImageUrl = null;
        } else {
            return false;
        }

        if (chat.getNextMeeting() != null) {
            if (chat.getNextMeeting().getTime() != null)
                nextMeetDate = chat.getNextMeeting().getTime();
            if (chat.getNextMeeting().getLocationPlace() != null && notNullOrEmpty(chat.getNextMeeting().getLocationPlace().getName()))
                placeName = chat.getNextMeeting().getLocationPlace().getName();
            if (notNullOrEmpty(chat.getNextMeeting().getPhotoUrl()))
                subImageUrl = chat.getNextMeeting().getPhotoUrl();
            else subImageUrl = null;
        }
        return true;
    }

    /**
     * A group meeting becomes a group row, otherwise the first other attendee's user row. A
     * meeting with neither still returns true, though no fields are filled.
     */
    private boolean loadMeet(Meeting meet) {
        if (meet == null) {
            return false;
        }
        if (meet.getGroup() != null) {
            loadGroup(meet.getGroup());
        } else {
            if (meet.getOtherAttendees().size() > 0) {
                loadUser(meet.getOtherAttendees().get(0).getUser());
            }
        }
        return true;
    }

    /**
     * loadMeetings must run first, because getNextActiveMeet and getNextFutureMeet read the list
     * it builds. Without a user the display fields stay unset, but objectType and the user field
     * are still written and the background task returns at once.
     */
    private void loadUser(User user) {
        objectType = USER;
        this.user = user;
        if (user != null) {
            if (notNullOrEmpty(user.getName()))
                itemName = user.getName();
            if (notNullOrEmpty(user.getPicUrl()))
                mainImageUrl = user.getPicUrl();
            else mainImageUrl = null;
            loadMeetings(user);

            if (getNextActiveMeet() != null) {

                nextMeeting = getNextActiveMeet();

                if (nextMeeting.getTime() != null)
                    nextMeetDate = nextMeeting.getTime();

                if (nextMeeting.getLocationPlace() != null && notNullOrEmpty(nextMeeting.getLocationPlace().getName()))
                    placeName = nextMeeting.getLocationPlace().getName();

                if (notNullOrEmpty(nextMeeting.getPhotoUrl()))
                    subImageUrl = nextMeeting.getPhotoUrl();
                else subImageUrl = null;

            }
            if (getNextFutureMeet() != null && getNextFutureMeet().getTime() != null)
                lastMeetDate = getNextFutureMeet().getTime();
        }

        // Looks up the conversation keyed by user.generateChatId() off the main thread and writes
        // chatConversation from that thread. When none exists, a new one is added to the cache and
        // saved, but chatConversation stays null here. This instance then keeps reporting no
        // messages and zero unread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (user == null) {
                    return null;
                }
                chatConversation = ChatConversationCache.getInstance().getByOpponentId(user.generateChatId());
                if (chatConversation == null && user != null) {
                    Long uid = user.generateChatId();
                    ChatConversation cc = new ChatConversation(uid, user);
                    ChatConversationCache.getInstance().addObject(cc);
                    cc.save();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
            }
        }.execute(null, null, null);

    }

    /**
     * Keeps current meetings where some other attendee has this user's id, compared with equals on
     * the ids. The LinkedHashSet drops a meeting listed twice while keeping first-seen order. A
     * null user, a user without an id, or no current meetings give an empty list.
     */
    private void loadMeetings(User user) {
        ArrayList<Meeting> original = new ArrayList<>(MeetingManager.INSTANCE.getCurrentMeetings());
        LinkedHashSet<Meeting> matchingMeetings = new LinkedHashSet<>();
        if (user == null || user.getId() == null || original == null || original.isEmpty()) {
            meetings = new ArrayList<>(matchingMeetings);
            return;
        }
        //Remove all meetings that the user is not attending

        ArrayList<MeetingAttendee> attendees;
        boolean shouldContue;
        for (Meeting currentMeet : original) {

            if (currentMeet.getOtherAttendees() == null || currentMeet.getOtherAttendees().size() == 0)
                continue;
            attendees = new ArrayList<>(currentMeet.getOtherAttendees());

            // shouldContue stays true when no attendee matched. Example: attendees with ids 4 and
            // 9 and user id 9 clear the flag, so the meeting is kept.
            shouldContue = true;
            for (MeetingAttendee meetingAttendee : attendees) {
                if (meetingAttendee != null && meetingAttendee.getUser() != null && meetingAttendee.getUser().getId() != null && meetingAttendee.getUser().getId().equals(user.getId())) {
                    shouldContue = false;
                    break;
                }
            }
            if (shouldContue) {
                continue;
            }
            matchingMeetings.add(currentMeet);
        }
        meetings = new ArrayList<>(matchingMeetings);
        // Latest time first, and a meeting without a time sorts ahead of timed ones. Example:
        // meetings at 09:00, 15:00 and 11:00 end up as 15:00, 11:00, 09:00.
        Collections.sort(meetings, new Comparator<Meeting>() {
            @Override
            public int compare(Meeting lhs, Meeting rhs) {

                if (rhs.getTime() == null)
                    return 1;

                if (lhs.getTime() == null)
                    return -1;

                return rhs.getTime().compareTo(lhs.getTime());
            }
        });
    }

    /**
     * Matches on group id with equals, so a different MeetGroup object with the same id still
     * matches. A null group or group id gives an empty list.
     */
    private void loadMeetings(MeetGroup group) {
        LinkedHashSet<Meeting> matchingMeetings = new LinkedHashSet<>();
        ArrayList<Meeting> original = new ArrayList<>(MeetingManager.INSTANCE.getCurrentMeetings());
        if (group == null || group.getId() == null || MeetingManager.INSTANCE == null || MeetingManager.INSTANCE.getCurrentMeetings() == null) {
            meetings = new ArrayList<>(matchingMeetings);
            return;
        }
        //Keep only the meetings of this group

        for (Meeting currentMeet : original) {

            if (currentMeet.getGroup() == null || currentMeet.getGroup().getId() == null || !currentMeet.getGroup().getId().equals(group.getId()))
                continue;

            matchingMeetings.add(currentMeet);
        }

        meetings = new ArrayList<>(matchingMeetings);
        // Newest first, like the user list, as getNextActiveMeet reads it. Meetings with no time go
        // to the front.
        Collections.sort(meetings, new Comparator<Meeting>() {
            @Override
            public int compare(Meeting lhs, Meeting rhs) {
                // Two meetings without a time compare as equal, and the stable sort keeps their
                // relative order.
                if (lhs.getTime() == null)
                    return rhs.getTime() == null ? 0 : -1;

                if (rhs.getTime() == null)
                    return 1;

                return rhs.getTime().compareTo(lhs.getTime());
            }
        });
    }

    /**
     * With neither a name nor a member list the method returns at once, so no image, meetings or
     * conversation lookup are loaded. objectType and the group field are already set by then.
     */
    private void loadGroup(final MeetGroup group) {
        if (group != null) {
            objectType = GROUP;
            this.group = group;
            if (notNullOrEmpty(group.getName())) {
                itemName = group.getName();
            } else if (notNullOrEmpty(group.getGroupMembersString(false))) {
                itemName = group.getGroupMembersString(false);
            } else {
                return;
            }
            if (notNullOrEmpty(group.getPicUrl()))
                mainImageUrl = group.getPicUrl();
            else mainImageUrl = null;
            loadMeetings(group);
            if (getNextActiveMeet() != null) {
                nextMeeting = getNextActiveMeet();
                if (nextMeeting.getTime() != null)
                    nextMeetDate = nextMeeting.getTime();

                if (nextMeeting.getLocationPlace() != null && notNullOrEmpty(nextMeeting.getLocationPlace().getName()))
                    placeName = nextMeeting.getLocationPlace().getName();

                if (notNullOrEmpty(nextMeeting.getPhotoUrl()))
                    subImageUrl = nextMeeting.getPhotoUrl();
                else subImageUrl = null;
            }
            if (getNextFutureMeet() != null && getNextFutureMeet().getTime() != null)
                lastMeetDate = getNextFutureMeet().getTime();
        }
        // Same lookup as for a user, keyed by group.generateChatId(). A missing conversation is
        // created with a null user and saved, without the cache addObject call the user path
        // makes, and chatConversation stays null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (group == null) {
                    return null;
                }
                chatConversation = ChatConversationCache.getInstance().getByOpponentId(group.generateChatId());
                if (chatConversation == null) {
                    Long uid = group.generateChatId();
                    ChatConversation cc = new ChatConversation(uid, null, group);
                    cc.save();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
            }
        }.execute(null, null, null);
    }

    /**
     * Resets the display strings and nextMeetDate only; lastMeetDate, nextMeeting and the meeting
     * list keep their values.
     */
    private void clearAllFields() {
        mainImageUrl = null;
        subImageUrl = null;
        itemName = null;
        placeName = null;
        nextMeetDate = null;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public MeetGroup getGroup() {
        return group;
    }

    public User getUser() {
        return user;
    }

    public Meeting getNextActiveMeet() {
        Meeting meet = null;
        Date now = new Date();
        // For a newest-first list, this keeps the soonest meeting that started at most 30 minutes
        // (MEET_TIME_IN_RANGE) ago. Example: at 12:00, with 15:00, 13:00, 11:45 and 10:00, it picks
        // 11:45 and stops at 10:00.
        for (Meeting currentMeeting : meetings) {
            if (currentMeeting != null && currentMeeting.getTime() != null && currentMeeting.getTime().getTime() >= (new Date().getTime() - TorsaraApplication.MEET_TIME_IN_RANGE)) {
                meet = currentMeeting;
            }
            // Stopping here relies on the newest-first order: after the first meeting older than
            // the window, every later entry is older too. Untimed meetings at the front match
            // neither test and are skipped.
            if (currentMeeting != null && currentMeeting.getTime() != null && currentMeeting.getTime().getTime() < (new Date().getTime() - TorsaraApplication.MEET_TIME_IN_RANGE)) {
                break;
            }

        }
        return meet;
    }


    /**
     * No time check is done, so the result may lie in the past. Example: with only yesterday's
     * meeting in the list, that meeting is returned and its time becomes lastMeetDate.
     */
    public Meeting getNextFutureMeet() {
        Meeting meet = null;
        Date now = new Date();


        /**
         * The actual filter currently occurs @loadMeetings(user)
         * the result is already sorted accordingly
         */

        if (!meetings.isEmpty() && meetings.get(0) != null) {
            // Returns the head of the newest-first list: the latest-timed meeting.
            meet = meetings.get(0);
        }

        return meet;
    }


    /**
     * Rebuilds only the meeting list; nextMeeting, nextMeetDate, placeName, subImageUrl and
     * lastMeetDate keep the values from the first load. A user takes precedence over a group.
     */
    public void refreshMeeting() {
        if (user != null)
            loadMeetings(user);
        else if (group != null)
            loadMeetings(group);
    }

    /**
     * Returns a fresh list on each call, so callers may change it without altering the
     * conversation's own list. It is empty while no conversation is attached.
     */
    public ArrayList<ChatMessage> getMessages() {
        if (chatConversation == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(chatConversation.getChatMessages());
        }
    }


}
