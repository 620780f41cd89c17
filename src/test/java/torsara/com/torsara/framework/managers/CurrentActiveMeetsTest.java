package torsara.com.torsara.framework.managers;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.User;

/**
 * The rule the map's mode rests on: which meets are active, and which one is first.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentActiveMeetsTest {

    private static final long MINUTE = 60 * 1000;

    @Before
    public void signInMe() {
        User me = new User();
        me.setId(1001L);
        UserManager.getInstance().setCurrentUser(me);
    }

    @Test
    public void activeMeetsAreTheUnstoppedOnesWithinHalfAnHourTheMapMeetFirst() {
        long now = System.currentTimeMillis();
        Meeting soon = meeting(1, now + 20 * MINUTE, 2, false);
        Meeting later = meeting(2, now + 120 * MINUTE, 2, false);
        Meeting stopped = meeting(3, now - 10 * MINUTE, 3, false);
        Meeting unanswered = meeting(4, now - 25 * MINUTE, 0, false);
        Meeting expose = meeting(5, now, 2, true);
        MeetingManager.INSTANCE.setCurrentMeetings(new ArrayList<>(Arrays.asList(soon, later, stopped, unanswered, expose)));

        assertEquals(new HashSet<>(Arrays.asList(soon, unanswered, expose)),
                new HashSet<>(MeetingManager.INSTANCE.getCurrentActiveMeets()));
        MeetingManager.INSTANCE.setCurrentMapMeeting(expose);
        assertEquals(expose, MeetingManager.INSTANCE.getCurrentActiveMeets().get(0));
        MeetingManager.INSTANCE.setCurrentMapMeeting(unanswered);
        assertEquals(unanswered, MeetingManager.INSTANCE.getCurrentActiveMeets().get(0));
    }

    @Test
    public void aMeetWithoutMyStatusOrTimeIsSkippedWhenFindingTheUnreadAndClosestMeets() {
        long now = System.currentTimeMillis();
        Meeting unanswered = meeting(11, now + 10 * MINUTE, 0, false);
        Meeting accepted = meeting(12, now + 20 * MINUTE, 1, false);
        Meeting noStatus = meeting(13, now + 25 * MINUTE, null, false);
        Meeting noTime = meeting(14, now, 1, false);
        noTime.setTime(null);
        MeetingManager.INSTANCE.resetActiveMeetings();
        MeetingManager.INSTANCE.setCurrentMeetings(new ArrayList<>(Arrays.asList(unanswered, accepted, noStatus, noTime)));

        assertEquals(Collections.singletonList(unanswered), MeetingManager.INSTANCE.getCurrentUnreadMeetings());
        assertEquals(accepted, MeetingManager.INSTANCE.getClosestMeet());
    }

    private static Meeting meeting(long id, long time, Integer myStatus, boolean quickExpose) {
        Meeting meeting = new Meeting();
        meeting.setId(id);
        meeting.setTime(new Date(time));
        meeting.setIsQuickExpose(quickExpose);
        MeetingAttendee mine = new MeetingAttendee(UserManager.getInstance().getCurrentUser());
        mine.setAttendingStatus(myStatus);
        meeting.setAttendees(new ArrayList<>(Collections.singletonList(mine)));
        return meeting;
    }
}
