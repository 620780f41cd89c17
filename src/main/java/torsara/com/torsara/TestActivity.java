/*
 * Exercises the ORM at startup: logs the create-tables query and the declared field types of
 * Place, saves a User and a Meeting whose creator is that user, then reads the meeting back by id
 * and by its creator field and logs both. It then asks the contacts manager for all contacts.
 */
package torsara.com.torsara;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import java.lang.reflect.Field;

import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.models.User;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new Button(this));
        test();
        new ContactsManager().getAllContacts();

    }

    private void test() {
        Place tf = new Place();
        Place place = new Place();
        RLog.d("asdsad", ORM.buildCreateTablesQuery());
        Class<? extends Object> placeClass = place.getClass();
        Field[] fields = placeClass.getDeclaredFields();
        for (Field f : fields) {
            RLog.d("aaa", f.getType().toString());
        }

        User user = new User();
        user.setId(2L);
        user.setServerName("TESTER");
        user.save();

        Meeting meeting = new Meeting();
        meeting.setId(161L);
        meeting.setTitle("YO");
        meeting.setCreator(user);
        meeting.save();

        // Both lookups are cast to Meeting, and calling toString on each needs both to return a
        // meeting object.
        Meeting m  = (Meeting)ORM.getById(Meeting.class, 161L);
        Meeting n  = (Meeting)ORM.getByField(Meeting.class, "creator", user);
        RLog.d("AAA", "aaasdasd asd asd " + m.toString() + n.toString());

    }
}
