package torsara.com.torsara.framework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.User;

@RunWith(RobolectricTestRunner.class)
public class ORMTest {

    @Before
    public void freshDatabase() {
        // The singleton keeps the previous test's application and database.
        if (SQLiteWorker.instance != null) {
            SQLiteWorker.instance.close();
        }
        SQLiteWorker.instance = null;
    }

    private static User user(long id) {
        User user = new User();
        user.setId(id);
        return user;
    }

    @Test
    public void tablesExistAfterOpening() {
        List<String> tables = new ArrayList<>();
        Cursor cursor = SQLiteWorker.getInstance().getWrappedWritableDB()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("User", "Meeting", "MeetGroup",
                "MeetingAttendee", "Place", "Chat", "ChatConversation", "ChatMessage",
                "MeetGroup_User_members", "Meeting_MeetingAttendee_attendees", "Chat_Meeting_meetings")));
    }

    @Test
    public void modelWithReferenceRoundTrips() {
        User creator = user(7);
        creator.setServerName("O'Brien");
        creator.setPhone("0501234567");
        creator.setCountryCode("+44");
        creator.setXmppId(1234);
        creator.setLocalContactId(9007199254740993L);
        creator.setIsActive(true);
        creator.setIsCachedToHistory(false);
        creator.setLastChosenDate(new Date(1500000000123L));
        MeetGroup group = new MeetGroup();
        // ids are per table: a group may share its creator's id
        group.setId(7L);
        group.setName("Friday's");
        group.setCreator(creator);
        group.setCreationDate(new Date(1400000000000L));
        // the creator is saved with the group, not on its own
        group.save();

        MeetGroup loaded = (MeetGroup) ORM.getById(MeetGroup.class, 7L);
        assertEquals("Friday's", loaded.getName());
        assertEquals(new Date(1400000000000L), loaded.getCreationDate());
        assertNull(loaded.getLastChooseDate());
        User loadedCreator = loaded.getCreator();
        assertEquals(Long.valueOf(7), loadedCreator.getId());
        assertEquals("O'Brien", loadedCreator.getServerName());
        assertEquals("0501234567", loadedCreator.getPhone());
        assertEquals("+44", loadedCreator.getCountryCode());
        assertEquals(Integer.valueOf(1234), loadedCreator.getXmppId());
        assertEquals(Long.valueOf(9007199254740993L), loadedCreator.getLocalContactId());
        assertEquals(true, loadedCreator.getIsActive());
        assertEquals(false, loadedCreator.isCachedToHistory());
        assertEquals(new Date(1500000000123L), loadedCreator.getLastChosenDate());
    }

    @Test
    public void nullColumnsReadBackAsNull() {
        user(5).save();

        User loaded = (User) ORM.getById(User.class, 5L);
        assertNull(loaded.getXmppId());
        assertNull(loaded.getIsActive());
        assertNull(loaded.getLastChosenDate());
    }

    @Test
    public void findersWithoutMatchGiveNull() {
        user(1).save();

        assertNull(ORM.getById(User.class, 2L));
        assertNull(ORM.getAllByField(User.class, "isCachedToHistory", true));
    }

    @Test
    public void listFieldRoundTrips() {
        User first = user(11);
        User second = user(12);
        first.save();
        second.save();
        MeetGroup group = new MeetGroup();
        group.setId(4L);
        group.setMembers(new ArrayList<>(Arrays.asList(second, first)));
        group.save();

        List<User> members = ((MeetGroup) ORM.getById(MeetGroup.class, 4L)).getMembers();
        assertEquals(2, members.size());
        assertTrue(members.containsAll(Arrays.asList(first, second)));

        group.getMembers().remove(second);
        group.save();
        assertEquals(Arrays.asList(first), ((MeetGroup) ORM.getById(MeetGroup.class, 4L)).getMembers());
    }

    @Test
    public void modelsReferencingEachOtherLoad() {
        Meeting meeting = new Meeting();
        meeting.setId(3L);
        MeetingAttendee attendee = new MeetingAttendee(user(8));
        attendee.setId(9L);
        attendee.setMeet(meeting);
        meeting.setAttendees(Arrays.asList(attendee));
        attendee.save();

        Meeting loaded = (Meeting) ORM.getById(Meeting.class, 3L);
        assertEquals(1, loaded.getAttendees().size());
        assertEquals(Long.valueOf(8), loaded.getAttendees().get(0).getUser().getId());
        assertSame(loaded, loaded.getAttendees().get(0).getMeet());
    }

    @Test
    public void anUpgradeCreatesTheTablesAnewInTheOpenDatabase() {
        user(1).save();
        SQLiteWorker.getInstance().onUpgrade(SQLiteWorker.getInstance().getWrappedWritableDB(), 1, 2);
        assertNull(ORM.getById(User.class, 1L));
        user(2).save();

        // the next start opens the same file
        freshDatabase();
        assertNotNull(ORM.getById(User.class, 2L));
    }
}
