/*
 * Builds TestActivity on a freshly opened database and a prepared phone. It then reads back
 * through the ORM the meeting with id 161, its creator and the device contacts.
 */
package torsara.com.torsara;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.db.SQLiteWorker;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.stub.device.Device;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void savesAndReadsBackItsUserAndMeeting() {
        // The static worker is closed and cleared so it is not reused from an earlier test in the
        // same JVM.
        if (SQLiteWorker.instance != null) {
            SQLiteWorker.instance.close();
        }
        SQLiteWorker.instance = null;
        // The phone is prepared before the activity is built, because the contacts the activity
        // lists come from it.
        Device.phone(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TestActivity.class).setup();

        // The ORM returns a plain object, hence the cast; 161 is the id under which the activity's
        // meeting is read.
        Meeting meeting = (Meeting) ORM.getById(Meeting.class, 161L);
        assertEquals("YO", meeting.getTitle());
        // a meeting never marked quick expose is titled as any other
        assertEquals("YO", meeting.getDisplayTitle());
        assertEquals("TESTER", meeting.getCreator().getServerName());
        // the device's four contacts, as the screen listed them
        assertEquals(4, ContactsManager.getAllContacts().size());
    }
}
